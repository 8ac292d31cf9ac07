package dev.pages.slgrace_bass_guitar.twa;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The folder of recorded takes and reading their WAV files. The same folder is served by
 * ShareProvider as "takes" and holds the creator's bassline.mid.
 */
public final class Takes {

    private Takes() {}

    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "takes");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** The .wav takes, newest first. */
    public static List<File> list(Context c) {
        List<File> out = new ArrayList<>();
        File[] fs = dir(c).listFiles((d, n) -> n.endsWith(".wav"));
        if (fs != null) for (File f : fs) out.add(f);
        out.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return out;
    }

    /** {channels, sampleRate, bits, dataOffset, dataBytes} of a PCM WAV, or null. */
    private static long[] header(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[12];
            r.readFully(h);
            if (!new String(h, 0, 4, "US-ASCII").equals("RIFF") || !new String(h, 8, 4, "US-ASCII").equals("WAVE")) return null;
            long channels = 0, rate = 0, bits = 0, format = 0;
            byte[] ch = new byte[8];
            while (r.getFilePointer() + 8 <= r.length()) {
                r.readFully(ch);
                String id = new String(ch, 0, 4, "US-ASCII");
                long size = le(ch, 4, 4);
                long body = r.getFilePointer();
                if (id.equals("fmt ")) {
                    byte[] fm = new byte[16];
                    r.readFully(fm);
                    format = le(fm, 0, 2); channels = le(fm, 2, 2); rate = le(fm, 4, 4); bits = le(fm, 14, 2);
                } else if (id.equals("data")) {
                    if (format != 1 || bits != 16 || channels < 1 || rate < 1) return null;
                    return new long[]{channels, rate, bits, body, Math.min(size, r.length() - body)};
                }
                r.seek(body + size + (size & 1));
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }

    /** The samples as mono floats in -1..1, channels averaged; empty if not a 16-bit PCM WAV. */
    public static float[] readMono(File f) {
        long[] h = header(f);
        if (h == null) return new float[0];
        int channels = (int) h[0];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] data = new byte[(int) h[4]];
            r.seek(h[3]);
            r.readFully(data);
            int frames = data.length / (2 * channels);
            float[] out = new float[frames];
            for (int i = 0; i < frames; i++) {
                float sum = 0;
                for (int c = 0; c < channels; c++) {
                    int p = (i * channels + c) * 2;
                    sum += (short) ((data[p] & 0xff) | (data[p + 1] << 8));
                }
                out[i] = sum / channels / 32768f;
            }
            return out;
        } catch (Exception e) {
            return new float[0];
        }
    }

    public static int sampleRateOf(File f) {
        long[] h = header(f);
        return h == null ? 0 : (int) h[1];
    }

    public static double secondsOf(File f) {
        long[] h = header(f);
        return h == null ? 0 : h[4] / (double) (h[0] * 2 * h[1]);
    }
}
