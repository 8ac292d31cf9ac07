/*
 * Renders all app sound through one stereo AudioTrack from a single background thread, held in one
 * lazily created instance. Public calls from other threads only change volatile fields or
 * lock-guarded lists: voices under voiceLock, hits under their own list, listeners under theirs.
 * For each output frame the render loop advances the groove and metronome counters, which can
 * start voices or drum hits. It then sums voices, hits and the looped backing track, passes the
 * mix through fx and the master volume, and clamps it to 16-bit. Every 512 frames the chunk goes
 * to the AudioTrack and, while capture is on, to the tap file. Nothing is heard until start()
 * succeeds.
 */
package dev.pages.slgrace_bass_guitar.twa;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Real-time bass engine: polyphonic voices, articulations, groove sequencer,
 *  metronome, looped backing-track mixing, and raw PCM tap recording.
 *  Renders into one AudioTrack stream; a listener receives note on/off so the
 *  UI (and anything else) can react. */
public final class BassEngine {

    public static final String SOUND_NOTICE = "Sound could not start on this phone";

    /**
     * Called while the listeners lock is held, on the thread that triggered the note; groove notes
     * arrive on the render thread, so a slow listener stalls audio.
     */
    public interface NoteListener { void onNote(int midi, boolean on, float vel); }

    private static BassEngine inst;
    /**
     * Synchronized, so two first callers share one instance; only the application context is kept.
     */
    public static synchronized BassEngine get(Context c) {
        if (inst == null) inst = new BassEngine(c.getApplicationContext());
        return inst;
    }

    public int sampleRate;

    private final Context ctx;
    private AudioTrack track;
    private Thread thread;
    private volatile boolean running;

    // Voices
    private final List<BassSynth.Voice> voices = new ArrayList<>();
    /**
     * Guards voices, which UI calls change and the render thread iterates and prunes every sample.
     */
    private final Object voiceLock = new Object();
    /**
     * Grows by 977 per note, so each voice gets a different but repeatable noise seed.
     */
    private long seedCounter = 12345L;
    /**
     * Must be a valid index into BassSynth.RECIPES (0..9).
     */
    public volatile int instrument = 0;   // index into RECIPES
    public volatile int articulation = 0;
    private final List<NoteListener> listeners = new ArrayList<>();

    // Sequencer
    public volatile BassData.Groove groove;
    public volatile int grooveBpm = 92;
    public volatile boolean grooveOn;
    public volatile int grooveTranspose = 0;   // semitones
    public volatile boolean muteBass, muteDrums;
    public volatile int countInSteps = 0;      // count-in steps left before the groove plays
    /**
     * Counts down once per output sample; at zero or below the next step fires and the counter
     * reloads.
     */
    private long samplesToNextStep = 0;
    private int step = 0;
    private int bar = 0;
    private final Random drumRng = new Random(777);

    // Metronome
    public volatile boolean metronomeOn;
    public volatile int metronomeBpm = 80;
    private long samplesToNextClick = 0;
    private int clickBeat = 0;
    /**
     * Guarded by synchronizing on the list itself; kick, snare, hat and clicks all live here.
     */
    private final List<Hit> hits = new ArrayList<>();   // shared drum/click hits

    // Backing track (looped)
    private volatile float[] backing;
    private volatile int backingPos;
    public volatile float backingGain = 0.8f;
    public final FxChain fx;

    private volatile FileOutputStream tap;   // 16-bit stereo PCM capture

    private final Set<Integer> sustainHeld = new HashSet<>();

    private BassEngine(Context c) {
        ctx = c;
        // Prefer the device's native output rate to avoid resampling.
        int sr = 44100;
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            String prop = am != null
                    ? am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) : null;
            if (prop != null) sr = Integer.parseInt(prop);
        } catch (Throwable ignored) {}
        // Covers a missing, absurd or unparseable property; a parse failure lands in the catch and
        // keeps 44100.
        if (sr < 8000 || sr > 192000) sr = 44100;
        sampleRate = sr;
        fx = new FxChain(sampleRate);
    }

    /**
     * Idempotent; returns false and leaves the engine stopped if the track fails to initialize or
     * anything throws.
     */
    public synchronized boolean start() {
        if (running) return true;
        try {
            int outCh = AudioFormat.CHANNEL_OUT_STEREO;
            int minBuf = AudioTrack.getMinBufferSize(sampleRate, outCh, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is twice the minimum in bytes but at least 8192; e.g. a minimum of 3840
            // gives 8192.
            if (minBuf <= 0) minBuf = sampleRate / 2;
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(outCh).build())
                    .setBufferSizeInBytes(Math.max(minBuf * 2, 8192))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release(); track = null; return false;
            }
            // Set before the thread starts, otherwise renderLoop would see false and exit at once.
            running = true;
            track.play();
            thread = new Thread(this::renderLoop, "bass-engine");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            return true;
        } catch (Throwable t) {
            running = false;
            return false;
        }
    }

    public boolean isRunning() { return running; }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(NoteListener l) { synchronized (listeners) { if (!listeners.contains(l)) listeners.add(l); } }
    public void removeListener(NoteListener l) { synchronized (listeners) { listeners.remove(l); } }

    // ---- live input ----
    public void noteOn(int midi, float vel) {
        noteOn(midi, vel, instrument, articulation);
    }

    /**
     * The voice gets the velocity clamped to 0.05..1, but listeners receive the raw value.
     */
    public void noteOn(int midi, float vel, int instr, int art) {
        synchronized (voiceLock) {
            // retrigger same note: release the old one
            for (BassSynth.Voice v : voices) if (v.midi == midi && !v.finished) v.release();
            voices.add(new BassSynth.Voice(BassSynth.RECIPES[instr], midi, Math.max(0.05f, Math.min(1.0f, vel)), art,
                    sampleRate, seedCounter += 977));
            // The oldest voice is removed outright, not released, so it stops mid-sample; the 29th
            // note drops the first.
            if (voices.size() > 28) voices.remove(0);   // cap polyphony
        }
        synchronized (listeners) { for (NoteListener l : listeners) l.onNote(midi, true, vel); }
    }

    /**
     * Pedal-down only sets the flag; the held pitches are recorded later by noteOff.
     */
    public void setSustain(boolean on) {
        sustainPedal = on;
        if (!on) {
            // Pedal-up releases every voice whose pitch was recorded, including a voice
            // retriggered at that pitch after the noteOff, and sends the off events held back.
            synchronized (voiceLock) { for (BassSynth.Voice v : voices) if (sustainHeld.contains(v.midi)) v.release(); }
            synchronized (listeners) { for (int m : sustainHeld) for (NoteListener l : listeners) l.onNote(m, false, 0); }
            sustainHeld.clear();
        }
    }
    private volatile boolean sustainPedal;

    /**
     * sustainHeld is a set, so repeated noteOffs for one pitch send a single off event on
     * pedal-up.
     */
    public void noteOff(int midi) {
        // While the pedal is down, noteOff only records the pitch. The voice keeps sounding and its
        // off event is sent when the pedal lifts.
        if (sustainPedal) { sustainHeld.add(midi); return; }
        synchronized (voiceLock) {
            for (BassSynth.Voice v : voices) if (v.midi == midi) v.release();
        }
        synchronized (listeners) { for (NoteListener l : listeners) l.onNote(midi, false, 0); }
    }

    /**
     * Sends no off events to listeners and leaves sustainHeld untouched.
     */
    public void allNotesOff() {
        synchronized (voiceLock) { for (BassSynth.Voice v : voices) v.release(); }
    }

    // ---- sequencer ----
    public void startGroove(BassData.Groove g, boolean withCount) {
        groove = g;
        grooveBpm = g.bpm;
        step = 0; bar = 0; samplesToNextStep = 0;
        countInSteps = withCount ? 16 : 0;   // one bar of count
        grooveOn = true;
    }
    public void stopGroove() { grooveOn = false; allNotesOff(); }

    public void setMetronome(boolean on, int bpm) {
        metronomeOn = on; metronomeBpm = bpm; samplesToNextClick = 0; clickBeat = 0;
    }

    // ---- record ----
    public synchronized boolean startTap(File out) {
        try {
            stopTap();
            tap = new FileOutputStream(out);
            return true;
        } catch (Throwable t) { return false; }
    }
    public synchronized void stopTap() {
        try { if (tap != null) tap.close(); } catch (Throwable ignored) {}
        tap = null;
    }
    public boolean isTapping() { return tap != null; }

    // ---- backing ----
    public void setBacking(float[] mono) { backing = mono; backingPos = 0; }
    public void clearBacking() { backing = null; }

    // ---- the render loop ----
    private void renderLoop() {
        // 512 frames per pass: buf holds 1024 interleaved stereo shorts, tapBuf 4 bytes per frame.
        final int CHUNK = 512;
        short[] buf = new short[CHUNK * 2];
        byte[] tapBuf = new byte[CHUNK * 4];
        while (running) {
            for (int i = 0; i < CHUNK; i++) {
                // sequencer advances per output sample
                scheduleStep();
                float m = 0f;
                // bass voices
                synchronized (voiceLock) {
                    for (Iterator<BassSynth.Voice> it = voices.iterator(); it.hasNext(); ) {
                        BassSynth.Voice v = it.next();
                        m += v.next();
                        // A voice is removed only after it has returned its final sample.
                        if (v.finished) it.remove();
                    }
                }
                // drum / click hits
                synchronized (hits) {
                    for (Iterator<Hit> it = hits.iterator(); it.hasNext(); ) {
                        Hit h = it.next();
                        m += renderHit(h);
                        h.age++;
                        // Hits last exactly len samples from their first rendered sample.
                        if (h.age >= h.len) it.remove();
                    }
                }
                // backing track
                float[] b = backing;
                if (b != null && b.length > 0) {
                    // setBacking may swap in a shorter track between these reads.
                    if (backingPos >= b.length) backingPos = 0;
                    m += b[backingPos] * backingGain;
                    backingPos++;
                    // Wraps so the index is already valid for the next frame.
                    if (backingPos >= b.length) backingPos = 0;
                }
                // fx + master + clamp
                m = fx.process(m);
                // Read per sample, so volume changes take effect within one frame.
                float master = Prefs.masterVolume();
                float v = Math.max(-1f, Math.min(1f, m * master));
                // Scaled to 16-bit; 0.5 becomes 16383, and the clamp keeps the extremes at ±32767.
                short s = (short) (v * 32767f);
                buf[i * 2] = s; buf[i * 2 + 1] = s;
                // Little-endian 16-bit with the same sample in left and right, 4 bytes per
                // frame. Filled for every sample, so a tap that starts mid-chunk gets no stale
                // frames from an earlier capture.
                int t = s & 0xffff;
                tapBuf[i * 4] = (byte) t; tapBuf[i * 4 + 1] = (byte) (t >> 8);
                tapBuf[i * 4 + 2] = (byte) t; tapBuf[i * 4 + 3] = (byte) (t >> 8); // mono->stereo body
            }
            // Read once per chunk; if stopTap closes the stream during the write, the exception is
            // ignored.
            FileOutputStream o = tap;
            if (o != null) {
                try { o.write(tapBuf); } catch (Throwable ignored) {}
            }
            if (track != null) {
                // A streaming write blocks until the track has room, which paces the loop to real
                // time; a negative result is an error code, and the short sleep keeps the loop
                // from spinning.
                int w = track.write(buf, 0, buf.length);
                if (w < 0) {
                    try { Thread.sleep(4); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Called once per output sample, so step timing is sample-accurate.
     */
    private void scheduleStep() {
        if (grooveOn && groove != null) {
            // Post-decrement: with the counter at zero the step fires on this sample, then the
            // counter is reloaded.
            if (samplesToNextStep-- <= 0) {
                samplesToNextStep = GrooveMath.stepSamples(grooveBpm, sampleRate);
                boolean counting = countInSteps > 0;
                if (counting) {
                    // Step 0 of the count-in bar gets the accented click, steps 4, 8 and 12 the
                    // plain one.
                    if (step % 4 == 0) addHit(step % 16 == 0 ? DRUM_CLICK_ACC : DRUM_CLICK);
                    countInSteps--;
                } else {
                    BassData.Groove g = groove;
                    if (!muteDrums) {
                        if (GrooveMath.kick(g, step)) addHit(DRUM_KICK);
                        if (GrooveMath.snare(g, step)) addHit(DRUM_SNARE);
                        if (GrooveMath.hat(g, step)) addHit(DRUM_HAT);
                    }
                    if (!muteBass) {
                        // A result of zero or below means no bass note on this step.
                        int midi = GrooveMath.bassNote(g, bar, step, grooveTranspose);
                        if (midi > 0) {
                            // not released here: the note rings out, or is
                            // released when the same pitch is triggered again
                            noteOn(midi, 0.82f, instrument, articulation);
                        }
                    }
                }
                step++;
                // 16 steps per bar, and bars cycle 0..3; the count-in bar is not one of them, so
                // the groove starts on its first bar.
                if (step >= 16) { step = 0; if (!counting) bar = (bar + 1) & 3; }
            }
        }
        if (metronomeOn) {
            if (samplesToNextClick-- <= 0) {
                // One click per beat; at 48000 Hz and 80 bpm that is 36000 samples. Tempo is
                // floored at 30, and every fourth click is accented.
                samplesToNextClick = sampleRate * 60L / Math.max(30, metronomeBpm);
                addHit(clickBeat % 4 == 0 ? DRUM_CLICK_ACC : DRUM_CLICK);
                clickBeat++;
            }
        }
    }

    /**
     * These values are also what drumHit accepts as kind.
     */
    private static final int DRUM_KICK = 0, DRUM_SNARE = 1, DRUM_HAT = 2,
                             DRUM_CLICK_ACC = 3, DRUM_CLICK = 4;
    /** Short synthesized percussion hit. kind: 0 kick 1 snare 2 hat 3 click-accent 4 click */
    private static final class Hit {
        int kind, age, len; double phase;
        /**
         * At 48000 Hz: kick 12000 samples, snare 9600, hat 2181, click 1600.
         */
        Hit(int kind, int sr) {
            this.kind = kind;
            if (kind == DRUM_KICK) len = sr / 4;
            else if (kind == DRUM_SNARE) len = sr / 5;
            else if (kind == DRUM_HAT) len = sr / 22;
            else len = sr / 30;   // click
        }
    }
    private void addHit(int kind) { synchronized (hits) { hits.add(new Hit(kind, sampleRate)); } }

    /** Public one-shot click. */
    public void click(boolean accent) { addHit(accent ? DRUM_CLICK_ACC : DRUM_CLICK); }
    /**
     * Any kind outside 0..3, including 4, takes the click length and renders as the plain 1400 Hz
     * click.
     */
    public void drumHit(int kind) { addHit(kind); }

    /**
     * Advances h.phase as state, so each hit must be rendered once per sample, in order.
     */
    private float renderHit(Hit h) {
        double t = h.age / (double) sampleRate;
        switch (h.kind) {
            case DRUM_KICK: {
                // sine sweep 130->44 Hz + short noise click
                double f = 44 + 86 * Math.exp(-t * 60);
                h.phase += 2 * Math.PI * f / sampleRate;
                double env = Math.exp(-t * 11);
                // Noise fades linearly to nothing over the first 90 samples.
                double noise = (h.age < 90) ? (drumRng.nextDouble() * 2 - 1) * 0.25 * (1 - h.age / 90.0) : 0;
                return (float) (Math.sin(h.phase) * env * 0.95 + noise);
            }
            case DRUM_SNARE: {
                // A fixed 190 Hz tone under decaying noise; the noise decays slightly faster.
                h.phase += 2 * Math.PI * 190 / sampleRate;
                double noise = (drumRng.nextDouble() * 2 - 1) * Math.exp(-t * 26);
                double tone = Math.sin(h.phase) * Math.exp(-t * 30);
                return (float) (noise * 0.5 + tone * 0.35);
            }
            case DRUM_HAT: {
                double n = drumRng.nextDouble() * 2 - 1;
                double hp = n - h.phase;   // crude high-pass; phase holds the previous noise sample
                h.phase = n;
                return (float) (hp * Math.exp(-t * 90) * 0.3);
            }
            default: {   // click
                // The accent differs only in pitch, 2000 Hz against 1400 Hz, with the same fast
                // decay.
                double f = h.kind == DRUM_CLICK_ACC ? 2000 : 1400;
                h.phase += 2 * Math.PI * f / sampleRate;
                return (float) (Math.sin(h.phase) * Math.exp(-t * 160) * 0.5);
            }
        }
    }
}
