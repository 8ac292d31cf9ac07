package dev.pages.slgrace_bass_guitar.twa;

/** The groove sequencer's arithmetic: step length, drum hits and bass notes of a 16-step bar. */
public final class GrooveMath {

    private GrooveMath() {}

    /** Samples in one sixteenth-note step: at 120 BPM and 48000 Hz, 6000. */
    public static long stepSamples(int bpm, int sampleRate) {
        return Math.round(sampleRate * 60.0 / bpm / 4.0);
    }

    public static boolean kick(BassData.Groove g, int step) { return g.kick[step]; }
    public static boolean snare(BassData.Groove g, int step) { return g.snare[step]; }
    public static boolean hat(BassData.Groove g, int step) { return g.hat[step]; }

    /** rootMidi + roots[bar] + bass[step] + transpose, or 0 for a rest (-99). */
    public static int bassNote(BassData.Groove g, int bar, int step, int transpose) {
        int off = g.bass[step];
        if (off == -99) return 0;
        return g.rootMidi + g.roots[bar] + off + transpose;
    }
}
