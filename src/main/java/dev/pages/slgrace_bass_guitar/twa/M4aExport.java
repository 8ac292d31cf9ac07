package dev.pages.slgrace_bass_guitar.twa;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Encodes mono samples as AAC-LC in an MPEG-4 (.m4a) file with the phone's MediaCodec. */
public final class M4aExport {

    private M4aExport() {}

    /** True when the file was written; false on any failure. */
    public static boolean encode(File out, float[] mono, int sampleRate) {
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxing = false;
        try {
            MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1, fed = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(in);
                        buf.clear(); buf.order(ByteOrder.LITTLE_ENDIAN);
                        int n = Math.min(mono.length - fed, buf.remaining() / 2);
                        for (int i = 0; i < n; i++)
                            buf.putShort((short) (Math.max(-1f, Math.min(1f, mono[fed + i])) * 32767f));
                        long timeUs = fed * 1000000L / sampleRate;
                        fed += n;
                        inputDone = fed >= mono.length;
                        codec.queueInputBuffer(in, 0, n * 2, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int o = codec.dequeueOutputBuffer(info, 10000);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start(); muxing = true;
                } else if (o >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(o);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxing) {
                        data.position(info.offset); data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    codec.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            return muxing;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Throwable ignored) {}
            try { if (muxer != null) { if (muxing) muxer.stop(); muxer.release(); } } catch (Throwable ignored) {}
        }
    }
}
