package dev.pages.slgrace_bass_guitar.twa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes 16-bit PCM WAV files: a 44-byte RIFF header, then little-endian samples. */
public final class WavFile {

    private WavFile() {}

    /** Puts a WAV header before raw 16-bit little-endian PCM, as BassEngine's tap writes it. */
    public static void wrapPcm(File pcm, File wav, int sampleRate, int channels) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(wav));
             FileInputStream in = new FileInputStream(pcm)) {
            header(out, pcm.length(), sampleRate, channels);
            byte[] buf = new byte[65536];
            int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** Writes interleaved samples as a WAV file. */
    public static void write(File wav, short[] interleaved, int sampleRate, int channels) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(wav))) {
            header(out, interleaved.length * 2L, sampleRate, channels);
            for (short s : interleaved) { out.write(s & 0xff); out.write((s >> 8) & 0xff); }
        }
    }

    private static void header(OutputStream o, long dataBytes, int sampleRate, int channels) throws IOException {
        o.write(new byte[]{'R', 'I', 'F', 'F'}); le32(o, 36 + dataBytes);
        o.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}); le32(o, 16);
        le16(o, 1); le16(o, channels);                         // PCM
        le32(o, sampleRate); le32(o, (long) sampleRate * channels * 2);
        le16(o, channels * 2); le16(o, 16);                    // block align, bits
        o.write(new byte[]{'d', 'a', 't', 'a'}); le32(o, dataBytes);
    }

    private static void le16(OutputStream o, int v) throws IOException { o.write(v & 0xff); o.write((v >> 8) & 0xff); }
    private static void le32(OutputStream o, long v) throws IOException { le16(o, (int) (v & 0xffff)); le16(o, (int) ((v >> 16) & 0xffff)); }
}
