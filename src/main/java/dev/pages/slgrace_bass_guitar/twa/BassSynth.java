package dev.pages.slgrace_bass_guitar.twa;

import java.util.Random;

/** Bass synthesis: each voice is a Karplus-Strong string mixed with a
 *  body/pickup partial stack, a sub-octave sine and a click transient.
 *  Articulations reshape the pluck excitation, the string damping and the
 *  partial weights. */
public final class BassSynth {

    // -----------------------------------------------------------------
    // Instrument recipes.
    // -----------------------------------------------------------------
    public static final class Recipe {
        public final String name;
        public final double dampBase;     // string loop gain (higher = longer sustain)
        public final double exciteBright; // pluck noise lowpass coefficient 0..1
        public final double bodyLevel;    // amount of partial stack mixed in
        public final double h2, h3, h4;   // body partial weights
        public final double subLevel;     // sub-bass sine one octave down
        public final double click;        // fret/pick noise transient level
        public final double sustain;      // raises the string loop gain (longer ring)
        public final double warmth;       // not read by the voice model
        public final double glideCents;   // depth in cents of the pitch glide up into the note
        public final double synthSweep;   // filter-env sweep for synth bass (0 = none)

        public Recipe(String name, double dampBase, double exciteBright, double bodyLevel,
                      double h2, double h3, double h4, double subLevel, double click,
                      double sustain, double warmth, double glideCents, double synthSweep) {
            this.name = name; this.dampBase = dampBase; this.exciteBright = exciteBright;
            this.bodyLevel = bodyLevel; this.h2 = h2; this.h3 = h3; this.h4 = h4;
            this.subLevel = subLevel; this.click = click; this.sustain = sustain;
            this.warmth = warmth; this.glideCents = glideCents; this.synthSweep = synthSweep;
        }
    }

    // name                        damp  bright body   h2    h3    h4   sub  click sus  warmth glideC sweep
    public static final Recipe[] RECIPES = {
        new Recipe("Electric Bass",     0.996, 0.62, 0.50, 0.42, 0.27, 0.11, 0.10, 0.36, 1.00, 0.0,   0.0,  0.0),
        new Recipe("Acoustic Bass",     0.992, 0.42, 0.72, 0.50, 0.26, 0.10, 0.06, 0.18, 0.82, 0.25,  0.0,  0.0),
        new Recipe("Precision Bass",    0.990, 0.30, 0.66, 0.36, 0.12, 0.04, 0.16, 0.22, 0.74, 0.45,  0.0,  0.0),
        new Recipe("Jazz Bass",         0.997, 0.72, 0.46, 0.48, 0.30, 0.16, 0.06, 0.38, 1.12, -0.10, 0.0,  0.0),
        new Recipe("Modern Active",     0.997, 0.78, 0.44, 0.40, 0.22, 0.12, 0.14, 0.30, 1.08, -0.2,  0.0,  0.0),
        new Recipe("Vintage Warm",      0.994, 0.24, 0.58, 0.34, 0.14, 0.05, 0.12, 0.14, 0.92, 0.60,  0.0,  0.0),
        new Recipe("Clean Studio",      0.997, 0.42, 0.55, 0.30, 0.08, 0.03, 0.05, 0.10, 1.15, 0.0,   0.0,  0.0),
        new Recipe("Fretless Bass",     0.997, 0.40, 0.56, 0.44, 0.22, 0.09, 0.05, 0.26, 1.10, 0.15,  55.0, 0.0),
        new Recipe("Deep Sub Bass",     0.995, 0.20, 0.85, 0.20, 0.06, 0.02, 0.85, 0.10, 1.05, 0.50,  0.0,  0.0),
        new Recipe("Synth Bass",        0.994, 0.65, 0.60, 0.55, 0.38, 0.24, 0.25, 0.22, 0.95, -0.1,  0.0,  0.80),
    };

    /**
     * MIDI 69 is 440 Hz and each 12 semitones doubles it, so 33 is 55 Hz.
     */
    public static double freqOf(int midi) { return 440.0 * Math.pow(2.0, (midi - 69) / 12.0); }

    /** One rendered note into a float buffer. */
    public static float[] renderNote(int recipe, int midi, float vel, int articulation,
                                     int sampleRate, double seconds, long seed) {
        Voice v = new Voice(RECIPES[recipe], midi, vel, articulation, sampleRate, seed);
        // Length is truncated to whole samples. The voice is never released, so it rings until the
        // silence check or the 9 s ceiling, then outputs zeros.
        int n = (int) (sampleRate * seconds);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = v.next();
        return out;
    }

    // -----------------------------------------------------------------
    // Voice: one note, rendered sample by sample. A Karplus-Strong delay
    // line (neighbouring samples averaged and scaled by the loop gain) is
    // mixed with a partial stack, a sub-octave sine and a click transient.
    // Articulations: 0 plain pluck, 1 brighter with boosted upper partials,
    // 2 adds a pop burst, 3 damped short note, 4 sounds an octave up.
    // -----------------------------------------------------------------
    public static final class Voice {
        private final Recipe recipe;
        public int midi;
        private final float velocity;
        private final int articulation;
        private final int sr;

        private float[] line;           // the Karplus-Strong delay line
        private int linePos;
        private double damp;            // per-sample string loop gain
        private double freq;
        private long samples;
        private double phase;           // osc phase (partials / body)
        private double phaseSub;
        private double level;           // flat velocity offset
        public boolean released;
        public boolean finished;
        private double releaseGain = 1.0;
        private int quietRun;           // samples in a row below the silence level
        private Random rng;

        // articulation params
        private final double artBody, artH2, artH3, artH4;

        /**
         * Articulation values outside 1..4 behave as 0 in every switch.
         */
        public Voice(Recipe r, int midi, float velocity, int articulation, int sampleRate, long seed) {
            this.recipe = r;
            this.midi = midi;
            this.velocity = velocity;
            this.articulation = articulation;
            this.sr = sampleRate;
            this.rng = new Random(seed);

            freq = freqOf(midi);
            if (articulation == BassData.ART_HARMONIC) freq *= 2;   // sounds one octave up

            // Delay line length = sr / freq.  (this is the string pitch)
            int len = Math.max(2, (int) Math.round(sr / freq));
            line = new float[len];

            // Pluck EXCITATION: filtered noise burst whose brightness is the
            // recipe knob, stepped by velocity and shaped per-articulation.
            double velBright = velocity < 0.4 ? 0.55 : velocity < 0.75 ? 0.8 : 1.0;
            double brightCoef = 0.25 + recipe.exciteBright * 0.75;   // noise lowpass
            // For example, Electric Bass at full velocity with articulation 2 gives 0.715 × 1.6 =
            // 1.14, clamped to 1.0.
            brightCoef = brightCoef * velBright * articulationBright(articulation);
            brightCoef = clamp01(brightCoef);
            // A random 0.97–1.03 gain makes repeated notes differ slightly in level.
            double gain = 0.97 + 0.06 * rng.nextDouble();
            double nLP = 0;
            for (int i = 0; i < len; i++) {
                double src = rng.nextDouble() * 2 - 1;
                nLP += (src - nLP) * brightCoef;
                line[i] = (float) (nLP * gain);
            }

            // pop: a decaying 68 Hz thump added to the start of the line
            if (articulation == BassData.ART_SLAP) {
                // The pop lasts up to sr/60 samples, about 17 ms, but never runs past the line
                // end. Short high-note lines get a truncated pop.
                int burst = Math.min(len, sr / 60);
                for (int i = 0; i < burst; i++) {
                    double t = i / (double) sr;
                    line[i] += 0.9 * (Math.sin(2 * Math.PI * 68 * t) * Math.exp(-t * 55));
                }
            }

            // Damping: string material from the recipe, scaled per-articulation.
            double base = recipe.dampBase * articulationDamp(articulation);
            // lower notes ring longer
            damp = Math.pow(base, Math.pow(110.0 / freq, 0.35));
            // The cap keeps the loop below unity so every string decays. Sustain 1.0 leaves the
            // gain as is, while 1.15 raises it by 1.2%.
            damp = Math.min(0.9995, damp * (0.92 + recipe.sustain * 0.08));

            // Velocity 0.05..1 maps to a level of about 0.38..1.0.
            level = 0.35 + velocity * 0.65;    // velocity scales excitation level
            if (articulation == BassData.ART_HARMONIC) level *= 0.55;
            switch (articulation) {
                case BassData.ART_PICK:     artBody = 1.0; artH2 = 1.15; artH3 = 1.8; artH4 = 1.7; break;
                case BassData.ART_SLAP:     artBody = 1.05; artH2 = 1.55; artH3 = 1.5; artH4 = 1.3; break;
                case BassData.ART_MUTED:    artBody = 0.55; artH2 = 0.6; artH3 = 0.45; artH4 = 0.4; break;
                case BassData.ART_HARMONIC: artBody = 0.80; artH2 = 1.3; artH3 = 1.45; artH4 = 1.1; break;
                default: artBody = 1.0; artH2 = 1.0; artH3 = 1.0; artH4 = 1.0;
            }
        }

        private static double articulationBright(int a) {
            switch (a) { case BassData.ART_PICK: return 1.35; case BassData.ART_SLAP: return 1.6;
                         case BassData.ART_MUTED: return 0.45; case BassData.ART_HARMONIC: return 0.8;
                         default: return 1.0; }
        }
        private static double articulationDamp(int a) {
            switch (a) { case BassData.ART_PICK: return 0.997; case BassData.ART_SLAP: return 0.994;
                         case BassData.ART_MUTED: return 0.965; case BassData.ART_HARMONIC: return 0.998;
                         default: return 1.0; }
        }
        /**
         * The 0.02 floor keeps the noise lowpass from freezing at zero and leaving a silent
         * string.
         */
        private static double clamp01(double x) { return Math.max(0.02, Math.min(1.0, x)); }

        public void release() { released = true; }

        /** One audio sample. */
        public float next() {
            // Once finished, the voice returns silence and the line no longer advances.
            if (finished) return 0;
            samples++;
            double t = samples / (double) sr;
            float cur = line[linePos];
            int nextPos = (linePos + 1) % line.length;
            float nxt = line[nextPos];
            // a released string damps faster
            double loop = released ? Math.min(damp, 0.986) : damp;
            double ksSample = loop * 0.5 * (nxt + cur);
            // synth bass: envelope the loop gain with a filter-sweep feel
            if (recipe.synthSweep > 0) {
                double e = Math.exp(-t * 2.2) * recipe.synthSweep;
                // e starts at synthSweep and fades with a time constant of 1/2.2 s. With sweep
                // 0.8, about 28% of the averaged sample is first replaced by the unaveraged one,
                // which is brighter.
                ksSample = ksSample * (1.0 - e * 0.35) + cur * 0.35 * e * loop;
            }
            line[linePos] = (float) ksSample;
            linePos = nextPos;
            // The string output is the sample read before the line was updated.
            double stringOut = cur;

            // pitch glide up from below (recipe glideCents)
            double pitchMul;
            // The glide bends only the partial stack and sub; the string's pitch is fixed by the
            // line length. It starts glideCents flat and closes quadratically to pitch at 0.28 s,
            // so Fretless starts 55 cents low.
            if (recipe.glideCents > 0 && t < 0.28) {
                double k = 1.0 - (t / 0.28);
                pitchMul = Math.pow(2.0, (-recipe.glideCents * k * k) / 1200.0);
            } else pitchMul = 1.0;
            double f = freq * pitchMul;
            phase += 2 * Math.PI * f / sr;
            phaseSub += 2 * Math.PI * (f * 0.5) / sr;

            // body / pickup partial stack
            double env = Math.exp(-t * (articulation == BassData.ART_MUTED ? 3.4 : 0.85));
            double body = ( Math.sin(phase)
                    + recipe.h2 * artH2 * Math.sin(phase * 2) * Math.exp(-t * 1.4)
                    + recipe.h3 * artH3 * Math.sin(phase * 3) * Math.exp(-t * 2.2)
                    + recipe.h4 * artH4 * Math.sin(phase * 4) * Math.exp(-t * 3.1) )
                    * recipe.bodyLevel * artBody * env;
            double sub = Math.sin(phaseSub) * recipe.subLevel * Math.exp(-t * 0.7);

            // fret / pick click transient
            double click = 0;
            // The click lasts sr/80 samples, 12.5 ms.
            if (recipe.click > 0 && samples < sr / 80) {
                double noise = (rng.nextDouble() * 2 - 1) * recipe.click * Math.exp(-t * 260);
                click = noise * (articulation == BassData.ART_PICK ? 1.5
                        : articulation == BassData.ART_SLAP ? 1.8 : 1.0);
            }

            // release envelope: per-sample decay until silent
            if (released) {
                // At 0.9992 per sample the gain reaches 0.001 after about 8600 samples, roughly
                // 0.18 s at 48 kHz.
                releaseGain *= 0.9992;
                if (releaseGain < 0.001) finished = true;
            }

            double out = (stringOut * 0.85 + body * 0.55 + sub * 0.50 + click * 0.4) * level
                         * releaseGain;
            // The silence check applies only before release and after 2.5 s, once two string
            // periods in a row (a whole sub-octave cycle) stay below the level.
            quietRun = Math.abs(out) < 0.0004 ? quietRun + 1 : 0;
            if (!released && quietRun > 2 * line.length && t > 2.5) finished = true; // fully-rung-out
            // Every voice ends by 9 s, released or not.
            if (t > 9.0) finished = true; // hard safety ceiling
            return (float) out;
        }
    }

    private BassSynth() {}
}
