/*
 * Static tables that the bass app reads its content from: instrument names and blurbs, pack ids,
 * articulations, play modes, tunings for each string count, scale interval sets, FX rack presets,
 * the groove library and the lesson catalogue. Many tables are parallel arrays that share one
 * index, so INSTRUMENTS[i] goes with INSTRUMENT_BLURB[i] and SCALE_NAMES[i] goes with SCALES[i].
 * Pitches are MIDI numbers throughout, and noteName prints them with middle C (60) as C4, so 28 is
 * E1. Instruments are marked premium by their position, while presets and grooves carry their own
 * premium flag. All data is built once at class load, and nothing in this class changes it
 * afterwards.
 */
package dev.pages.slgrace_bass_guitar.twa;

/**
 * The bass content: instruments, tunings, scales, FX presets, a groove library with
 * built-in drum patterns, and the lesson catalogue - four levels from first notes to styles
 * and mastery. Grooves are expressed as a 16-step bar (four beats of four sixteenth notes).
 */
public final class BassData {

    /**
     * Pack identifiers. PACK_NAMES lists them in the same order as PACK_TITLES and PACK_BLURBS, so
     * the subsynth id is at index 0 and the master pack id is at index 1.
     */
    public static final String PACK_SUBSYNTH = "subsynth";
    /**
     * Going by its blurb, this is the pack that holds the six premium FX presets and the eight
     * premium grooves.
     */
    public static final String PACK_MASTER = "masterpack";

    /**
     * Ten instrument names. They share their index with INSTRUMENT_BLURB and with the threshold in
     * instrumentPremium, and the last two entries, at 8 and 9, are the premium ones.
     */
    public static final String[] INSTRUMENTS = {
            "Electric Bass", "Acoustic Bass", "Precision Bass", "Jazz Bass", "Modern Active",
            "Vintage Warm", "Clean Studio", "Fretless Bass", "Deep Sub Bass", "Synth Bass"};

    /**
     * Blurb i describes INSTRUMENTS[i]. When an instrument is added or moved, both arrays must
     * keep the same order and the same length.
     */
    public static final String[] INSTRUMENT_BLURB = {
            "The all-round electric: round, present, works for everything.",
            "Woody and open, with the body of an acoustic instrument.",
            "The classic thump: deep low-mids, short and fat.",
            "Bright and growling, with long sustain and bite.",
            "Hi-fi and tight: extended top, scooped mids, studio sheen.",
            "Dark, soft and round - the old-school soul sound.",
            "Neutral and even: the clean direct sound of the studio.",
            "Smooth and singing, with the fretless mwah on slow notes.",
            "Premium pack: a sine-deep sub that you feel as much as hear.",
            "Premium pack: an electronic saw bass with a filter bite."};

    /** Instruments from index 8 on belong to the premium pack. */
    public static boolean instrumentPremium(int instrument) {
        // This is a plain threshold on the index. It returns true for 8 and 9 (Deep Sub Bass,
        // Synth Bass) and for any larger number, and false for 0 to 7 and for negatives. Inserting
        // a new entry before index 8 moves the instrument that was at index 7 into the premium
        // range.
        return instrument >= 8;
    }

    /**
     * Parallel arrays indexed by pack. Index 0 is the subsynth pack, whose blurb names the two
     * premium instruments. Index 1 is the master pack, whose blurb counts six presets and eight
     * grooves, which matches the premium entries in FX_PRESETS and GROOVES.
     */
    public static final String[] PACK_NAMES = {PACK_SUBSYNTH, PACK_MASTER};
    /**
     * Display titles, in PACK_NAMES order.
     */
    public static final String[] PACK_TITLES = {"Sub & Synth Bass Pack", "Master Presets & Grooves Pack"};
    /**
     * One description per pack, in PACK_NAMES order.
     */
    public static final String[] PACK_BLURBS = {
            "Two extra bass characters: Deep Sub Bass and Synth Bass.",
            "Six extra FX presets and eight extra grooves from the Slgrace studio."};

    /**
     * Articulation names in index order; the ART_ constants below are positions in this array.
     */
    public static final String[] ARTICULATIONS = {
            "Fingerstyle", "Pick", "Slap & Pop", "Muted", "Harmonics"};
    /**
     * Each constant equals the position of its name in ARTICULATIONS, so ART_SLAP = 2 selects
     * "Slap & Pop". Reordering ARTICULATIONS changes what every constant refers to.
     */
    public static final int ART_FINGER = 0;
    public static final int ART_PICK = 1;
    public static final int ART_SLAP = 2;
    public static final int ART_MUTED = 3;
    public static final int ART_HARMONIC = 4;

    /**
     * These play mode names share some labels with ARTICULATIONS, but in a different order: here
     * "Slap & Pop" is index 1 and "Pick" is index 2. So an ART_ constant does not pick the
     * matching entry in this array.
     */
    public static final String[] PLAY_MODES = {
            "Fingerstyle", "Slap & Pop", "Pick", "Practice", "Performance",
            "Fretboard Learn", "Bassline Creator"};

    /** Open-string MIDI pitches, low to high, per string count. */
    public static final Tuning[] TUNINGS_4 = {
            new Tuning("Standard E A D G", 28, 33, 38, 43),
            new Tuning("Drop D", 26, 33, 38, 43),
            new Tuning("Half Step Down", 27, 32, 37, 42),
            new Tuning("Full Step Down", 26, 31, 36, 41),
            new Tuning("Drop C", 24, 31, 36, 41)};
    /**
     * As in the four-string list above, neighbouring strings sit five semitones apart, except
     * where the lowest string is dropped. Drop A puts 21 under 28, a gap of seven, just as Drop D
     * puts 26 under 33. Five-string tunings add either a low B (23) under the four-string set or,
     * in the high C tuning, a C (48) above it.
     */
    public static final Tuning[] TUNINGS_5 = {
            new Tuning("Standard B E A D G", 23, 28, 33, 38, 43),
            new Tuning("High C E A D G C", 28, 33, 38, 43, 48),
            new Tuning("Half Step Down", 22, 27, 32, 37, 42),
            new Tuning("Drop A", 21, 28, 33, 38, 43)};
    /**
     * Six-string tunings have both extensions, low B (23) through high C (48). The half step and
     * full step versions lower all six strings by 1 and 2 semitones, so Standard's 23 becomes 22
     * and 21.
     */
    public static final Tuning[] TUNINGS_6 = {
            new Tuning("Standard B E A D G C", 23, 28, 33, 38, 43, 48),
            new Tuning("Half Step Down", 22, 27, 32, 37, 42, 47),
            new Tuning("Full Step Down", 21, 26, 31, 36, 41, 46)};

    /**
     * Chooses the tuning list by string count. Only 5 and 6 have their own lists; every other
     * value, including 4, 0 or 7, falls back to TUNINGS_4, so the result is never null.
     */
    public static Tuning[] tuningsFor(int strings) {
        return strings == 5 ? TUNINGS_5 : strings == 6 ? TUNINGS_6 : TUNINGS_4;
    }

    /**
     * Sharp spellings only, indexed by pitch class from 0 (C) to 11 (B); flat names are never
     * produced.
     */
    public static final String[] NOTE_NAMES =
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * Builds scientific pitch names. floorMod gives the pitch class, and floorDiv by 12 minus one
     * gives the octave. So 28 gives index 4, "E", and octave 2 - 1 = 1, which is "E1"; 60 gives
     * "C4". floorMod and floorDiv keep negative input in range, so -1 gives "B" with octave -1 - 1
     * = -2, not an index error.
     */
    public static String noteName(int midi) {
        // String concatenation turns the int octave into text, so a negative octave prints with
        // its minus sign: midi 0 gives "C-1".
        return NOTE_NAMES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
    }

    /**
     * Returns the pitch class only, so pitches an octave apart share a name: 28 and 40 both give
     * "E". The "name" drill of lesson f3 stores plain pitch classes 4, 9, 2, 7, which this maps to
     * E, A, D, G.
     */
    public static String noteNameNoOctave(int midi) {
        return NOTE_NAMES[Math.floorMod(midi, 12)];
    }

    /**
     * Scale names, parallel to SCALES by index.
     */
    public static final String[] SCALE_NAMES = {
            "Major", "Natural Minor", "Major Pentatonic", "Minor Pentatonic",
            "Blues", "Dorian", "Mixolydian", "Chromatic"};
    /**
     * Each row holds ascending semitone offsets from the scale root, all within 0..11, so a scale
     * pitch is root plus offset. Major from E (28) gives 28, 30, 32, 33, 35, 37, 39, which are the
     * notes that lesson t3 climbs before reaching the octave 40. Rows differ in length, from five
     * entries for the pentatonics to twelve for Chromatic.
     */
    public static final int[][] SCALES = {
            {0, 2, 4, 5, 7, 9, 11},      // Major
            {0, 2, 3, 5, 7, 8, 10},      // Natural Minor
            {0, 2, 4, 7, 9},             // Major Pentatonic
            {0, 3, 5, 7, 10},            // Minor Pentatonic
            {0, 3, 5, 6, 7, 10},         // Blues
            {0, 2, 3, 5, 7, 9, 10},      // Dorian
            {0, 2, 4, 5, 7, 9, 10},      // Mixolydian
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}}; // Chromatic

    /** An open tuning: a name and the open-string MIDI pitches, low to high. */
    public static final class Tuning {
        /**
         * Display label. The same label, such as "Half Step Down", appears in more than one list,
         * so a label is unique only within one string count.
         */
        public final String name;
        /**
         * One pitch per string, lowest string first, so open.length is the string count. The
         * constructor keeps the array it is given, and each varargs call site creates its own
         * array.
         */
        public final int[] open;

        public Tuning(String name, int... open) {
            this.name = name;
            this.open = open;
        }
    }

    /** A saved FX rack: a name, whether it is premium, and its parameter values. */
    public static final class FxPreset {
        /**
         * Display name. "Jazz Bass" is used both here, as a preset, and separately in INSTRUMENTS,
         * as an instrument.
         */
        public final String name;
        /**
         * True for the six presets at the end of FX_PRESETS.
         */
        public final boolean premium;
        /**
         * Rack parameter values identified only by position; this class gives the slots no names,
         * so their order must be kept. Every preset in FX_PRESETS holds fourteen values, and they
         * are not all fractions: slot 4 runs from 0 to 7, and slots 5 and 6 take negative values
         * down to -4.
         */
        public final float[] v;

        public FxPreset(String name, boolean premium, float... v) {
            this.name = name;
            this.premium = premium;
            this.v = v;
        }
    }

    /**
     * Ten free presets come first and six premium ones last. It is each preset's premium flag, not
     * its position, that marks it as premium.
     */
    public static final FxPreset[] FX_PRESETS = {
            new FxPreset("Gospel Bass", false, 0.25f, 0.45f, 0.08f, 0f, 4f, 1f, 0f, 0.1f, 0f, 0.55f, 0.55f, 0.7f, 0.22f, 0.95f),
            new FxPreset("Afrobeat Bass", false, 0.25f, 0.4f, 0.05f, 0f, 3f, 2f, 1f, 0f, 0f, 0.5f, 0.6f, 0.7f, 0.1f, 0.95f),
            new FxPreset("Amapiano Bass", false, 0.3f, 0.5f, 0.1f, 0f, 5f, -1f, 0f, 0f, 0.35f, 0.55f, 0.45f, 0.8f, 0.16f, 1f),
            new FxPreset("Highlife Bass", false, 0.25f, 0.35f, 0.04f, 0f, 2f, 2f, 2f, 0.14f, 0f, 0.48f, 0.62f, 0.6f, 0.18f, 0.95f),
            new FxPreset("Reggae Bass", false, 0.25f, 0.45f, 0.02f, 0f, 6f, 0f, -3f, 0f, 0.2f, 0.45f, 0.35f, 0.9f, 0.28f, 1f),
            new FxPreset("Jazz Bass", false, 0.2f, 0.3f, 0.03f, 0f, 1f, 1f, 1f, 0.08f, 0f, 0.45f, 0.58f, 0.5f, 0.2f, 0.9f),
            new FxPreset("Funk Bass", false, 0.3f, 0.55f, 0.16f, 0f, 2f, 3f, 2f, 0.18f, 0f, 0.6f, 0.65f, 0.7f, 0.12f, 0.95f),
            new FxPreset("Rock Bass", false, 0.25f, 0.5f, 0.38f, 0.18f, 3f, 1f, 1f, 0f, 0.1f, 0.68f, 0.55f, 0.8f, 0.08f, 1f),
            new FxPreset("Worship Bass", false, 0.25f, 0.4f, 0.05f, 0f, 4f, 0f, 0f, 0.22f, 0f, 0.5f, 0.52f, 0.7f, 0.3f, 0.95f),
            new FxPreset("Pop Bass", false, 0.25f, 0.45f, 0.06f, 0f, 3f, 0f, 1f, 0.06f, 0f, 0.52f, 0.58f, 0.7f, 0.14f, 0.95f),
            // Premium presets
            new FxPreset("Studio Direct", true, 0.15f, 0.35f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.4f, 0.5f, 0.3f, 0.06f, 0.9f),
            new FxPreset("Dub Deep", true, 0.3f, 0.5f, 0.06f, 0f, 7f, -2f, -4f, 0f, 0.45f, 0.5f, 0.3f, 1f, 0.34f, 1f),
            new FxPreset("Slap Arena", true, 0.3f, 0.6f, 0.2f, 0f, 2f, 4f, 3f, 0.1f, 0f, 0.62f, 0.7f, 0.7f, 0.16f, 1f),
            new FxPreset("Warm Tape", true, 0.2f, 0.4f, 0.14f, 0.04f, 3f, 1f, -2f, 0.05f, 0f, 0.55f, 0.42f, 0.9f, 0.18f, 0.95f),
            new FxPreset("Modern Gospel", true, 0.25f, 0.5f, 0.1f, 0f, 4f, 2f, 1f, 0.16f, 0.12f, 0.58f, 0.56f, 0.7f, 0.26f, 1f),
            new FxPreset("Cathedral", true, 0.2f, 0.35f, 0.04f, 0f, 3f, 0f, 0f, 0.28f, 0f, 0.48f, 0.5f, 0.6f, 0.48f, 0.95f)};

    /** A groove: a chord loop (semitones from its root) over 4 bars, a bass motif,
     *  and a built-in drum pattern in 16 sixteenth-note steps. */
    public static final class Groove {
        public final String name;
        /**
         * Several grooves share a style label, such as the two free Gospel grooves, Sunday Pocket
         * and Choir Walk.
         */
        public final String style;
        /**
         * True for the last eight entries of GROOVES.
         */
        public final boolean premium;
        /**
         * Tempo in beats per minute, with four steps per beat. At 92 bpm a beat lasts 60/92 ≈ 0.65
         * s and each step about 0.16 s.
         */
        public final int bpm;
        /**
         * The grooves here use roots from 25 to 33; noteName(28) gives the E1 named in the comment
         * below.
         */
        public final int rootMidi;     // bass register root (e.g. E1 = 28)
        /**
         * Bar i of the four-bar loop uses roots[i]. For Sunday Pocket, rootMidi 28 with roots {0,
         * 0, -4, -2} puts bar 3 on 24 (C1) and bar 4 on 26 (D1).
         */
        public final int[] roots;      // one chord root per bar, semitones from rootMidi
        /**
         * Step 0 is beat 1, step 4 is beat 2, and so on. A note's pitch is rootMidi plus the bar's
         * root plus this offset, so Sunday Pocket's step 15 (offset 12) gives 28 + 0 + 12 = 40
         * (E2) in bar 1 and 24 + 12 = 36 in bar 3. The offsets used here run from 0 to 14, far
         * from the -99 rest marker.
         */
        public final int[] bass;       // 16 steps: semitone offset from bar root, or -99 = rest
        /**
         * Per-step hit flags that bits builds from the 'x'/'.' strings. Sunday Pocket's kick
         * "x..x....x..x...." is true at steps 0, 3, 8 and 11.
         */
        public final boolean[] kick;
        /**
         * Most grooves put the snare on steps 4 and 12, which are beats 2 and 4. The reggae
         * grooves instead hit steps 6 and 14, the same steps as their kick.
         */
        public final boolean[] snare;
        /**
         * Hi-hat steps. For example, "x.x.x.x.x.x.x.x." sets every even step, which gives straight
         * eighth notes.
         */
        public final boolean[] hat;

        /**
         * The drum strings are converted once, here. The bass and roots arrays are stored as
         * given, with no check that bass has 16 entries or roots has 4.
         */
        public Groove(String name, String style, boolean premium, int bpm, int rootMidi,
                      int[] roots, int[] bass, String kick, String snare, String hat) {
            this.name = name;
            this.style = style;
            this.premium = premium;
            this.bpm = bpm;
            this.rootMidi = rootMidi;
            this.roots = roots;
            this.bass = bass;
            this.kick = bits(kick);
            this.snare = bits(snare);
            this.hat = bits(hat);
        }

        // 'x' marks a hit; anything else, or a missing step, is silent.
        private static boolean[] bits(String s) {
            // The result is always 16 long, whatever the string length, to match the 16-step bar.
            boolean[] out = new boolean[16];
            // Stops at 16 or at the end of the string. A short string leaves its remaining steps
            // false, and characters past 16 are ignored, so "x..." gives a hit on step 0 only.
            for (int i = 0; i < 16 && i < s.length(); i++) {
                // Only a lowercase 'x' counts; '.', 'X' or a space all read as silent.
                out[i] = s.charAt(i) == 'x';
            }
            return out;
        }
    }

    /**
     * Twelve free grooves are followed by eight premium ones. Each entry passes name, style,
     * premium flag, bpm, rootMidi, four bar roots, sixteen bass steps, then the kick, snare and
     * hat strings, in that order.
     */
    public static final Groove[] GROOVES = {
            // --- Free grooves ---
            new Groove("Sunday Pocket", "Gospel", false, 92, 28,
                    new int[]{0, 0, -4, -2},
                    new int[]{0, -99, -99, 0, -99, -99, 7, -99, 0, -99, -99, 0, -99, 10, -99, 12},
                    "x..x....x..x....", "....x.......x...", "x.x.x.x.x.x.x.x."),
            new Groove("Choir Walk", "Gospel", false, 84, 31,
                    new int[]{0, -4, -7, -5},
                    new int[]{0, -99, 4, -99, 7, -99, 4, -99, 0, -99, 4, -99, 7, -99, 9, -99},
                    "x.....x.x.......", "....x.......x...", "x...x...x...x..."),
            new Groove("Lagos Bounce", "Afrobeat", false, 104, 28,
                    new int[]{0, 0, 0, -4},
                    new int[]{0, -99, 0, 12, -99, 0, -99, -99, 0, -99, 0, 12, -99, 7, -99, -99},
                    "x..x..x...x..x..", "....x.......x...", "x.x.x.xxx.x.x.x."),
            new Groove("Highlife Sunshine", "Highlife", false, 112, 33,
                    new int[]{0, 0, -7, -5},
                    new int[]{0, -99, 7, -99, 12, -99, 7, -99, 0, -99, 7, -99, 12, -99, 9, -99},
                    "x..x..x..x..x...", "....x.......x...", "x.x.x.x.x.x.x.x."),
            new Groove("Yaba Nights", "Amapiano", false, 112, 26,
                    new int[]{0, 0, -3, -5},
                    new int[]{-99, -99, 0, -99, -99, -99, 0, -99, -99, -99, 0, -99, 3, -99, 0, -99},
                    "x.....x.x.......", "....x.......x...", "..x...x...x...x."),
            new Groove("One Drop", "Reggae", false, 68, 28,
                    new int[]{0, 0, -4, -7},
                    new int[]{-99, -99, -99, 0, -99, -99, -99, -99, -99, -99, -99, 0, -99, -99, 7, -99},
                    "......x.......x.", "......x.......x.", "x...x...x...x..."),
            new Groove("Blue Room", "Jazz", false, 96, 29,
                    new int[]{0, -4, -7, -5},
                    new int[]{0, -99, 4, -99, 7, -99, 9, -99, 0, -99, 4, -99, 7, -99, 11, -99},
                    "x.......x.......", "....x.......x...", "x...x...x...x..."),
            new Groove("Funk Kitchen", "Funk", false, 100, 28,
                    new int[]{0, 0, 0, 0},
                    new int[]{0, -99, 0, -99, 12, -99, 0, 10, -99, 0, -99, 0, -99, 12, -99, 7},
                    "x..x....x...x...", "....x.......x.x.", "x.xxx.xxx.xxx.xx"),
            new Groove("Highway", "Rock", false, 128, 28,
                    new int[]{0, 0, -7, -5},
                    new int[]{0, 0, -99, 0, 0, 0, -99, 0, 0, 0, -99, 0, 0, -99, 7, -99},
                    "x...x...x...x...", "....x.......x...", "x.x.x.x.x.x.x.x."),
            new Groove("Open Hands", "Worship", false, 72, 26,
                    new int[]{0, -3, 5, 7},
                    new int[]{0, -99, -99, -99, -99, -99, -99, -99, 0, -99, -99, -99, 7, -99, -99, -99},
                    "x...............", "....x.......x...", "x.......x......."),
            new Groove("Radio Pop", "Pop", false, 104, 29,
                    new int[]{0, -4, -7, -5},
                    new int[]{0, -99, -99, 0, -99, -99, -99, -99, 0, -99, -99, 0, -99, -99, 7, -99},
                    "x...x...x...x...", "....x.......x...", "x.x.x.x.x.x.x.x."),
            new Groove("Midnight Walk", "Jazz", false, 76, 31,
                    new int[]{0, -2, -4, -7},
                    new int[]{0, -99, -99, 4, -99, -99, 7, -99, -99, 9, -99, -99, 7, -99, 4, -99},
                    "x.......x.......", "....x.......x...", "x.......x......."),

            // --- Premium grooves ---
            new Groove("Aso Rock", "Afrobeat", true, 108, 30,
                    new int[]{0, -4, 0, -2},
                    new int[]{0, 12, -99, 0, -99, 0, 12, -99, 0, 12, -99, 0, 7, -99, 10, -99},
                    "x..x..x.x..x..x.", "....x.......x...", "x.x.xxx.x.x.xxx."),
            new Groove("Gidi Log", "Amapiano", true, 113, 25,
                    new int[]{0, -3, -5, -3},
                    new int[]{-99, -99, 0, -99, -99, 0, -99, -99, -99, 0, -99, -99, 0, -99, 10, -99},
                    "x.....x...x.....", "....x.......x...", "..x...x...x...x."),
            new Groove("Hallelujah Run", "Gospel", true, 118, 28,
                    new int[]{0, -4, -7, -5},
                    new int[]{0, -99, 7, -99, 12, -99, 7, -99, 0, -99, 7, -99, 12, -99, 14, -99},
                    "x..x....x..x....", "....x.......x...", "x.x.x.x.x.x.x.x."),
            new Groove("Palm Wine", "Highlife", true, 116, 31,
                    new int[]{0, 0, -5, -7},
                    new int[]{0, -99, 12, -99, 7, -99, 12, -99, 0, -99, 12, -99, 9, -99, 7, -99},
                    "x..x..x..x..x...", "....x.......x...", "x.x.x.x.x.x.x.x."),
            new Groove("Zion Train", "Reggae", true, 70, 29,
                    new int[]{0, -5, -4, 0},
                    new int[]{-99, -99, -99, 0, -99, -99, 7, -99, -99, -99, -99, 0, -99, -99, -99, -99},
                    "......x.......x.", "......x.......x.", "x...x...x...x..."),
            new Groove("Velvet Room", "Jazz", true, 88, 28,
                    new int[]{0, -7, -4, -2},
                    new int[]{0, -99, 4, 7, -99, 9, -99, 7, 4, -99, 0, -99, 4, -99, 7, -99},
                    "x.......x.......", "....x.......x...", "x...x...x...x..."),
            new Groove("Chicken Scratch", "Funk", true, 106, 27,
                    new int[]{0, 0, -2, 0},
                    new int[]{0, -99, 12, 0, -99, 0, -99, 12, 0, -99, 10, -99, 0, -99, 12, -99},
                    "x..x....x...x...", "....x.......x.x.", "x.xxx.xxx.xxx.xx"),
            new Groove("Stadium", "Rock", true, 132, 26,
                    new int[]{0, 0, 7, 5},
                    new int[]{0, 0, 0, -99, 0, 0, -99, 0, 0, 0, 0, -99, 7, -99, 9, -99},
                    "x...x...x...x...", "....x.......x...", "x.x.x.x.x.x.x.x.")
    };

    /** A lesson: short teaching text plus an interactive drill. */
    public static final class Lesson {
        /**
         * A short code whose letter follows the level: f for 1, t for 2, g for 3 and s for 4,
         * numbered 1 to 6 within each level.
         */
        public final String id;
        /**
         * A level from 1 to 4; levelName turns this number into a heading.
         */
        public final int level;
        public final String title;
        public final String topic;
        public final String body;
        public final String drillKind; // "notes", "name", "pattern"
        /**
         * In this catalogue every "notes" and "name" lesson has bpm 0, and every "pattern" lesson
         * has a positive tempo, from 60 to 108.
         */
        public final int bpm;
        /**
         * What these numbers mean depends on drillKind. For "notes" and "pattern" drills they are
         * MIDI pitches: f1's 28, 33, 38, 43 are the four open strings of TUNINGS_4[0]. For the
         * "name" drill f3 they are pitch classes 0..11.
         */
        public final int[] drillNotes;

        /**
         * Stores every argument as given; drillNotes is the varargs array created at each call
         * site.
         */
        public Lesson(String id, int level, String title, String topic, String body,
                      String drillKind, int bpm, int... drillNotes) {
            this.id = id;
            this.level = level;
            this.title = title;
            this.topic = topic;
            this.body = body;
            this.drillKind = drillKind;
            this.bpm = bpm;
            this.drillNotes = drillNotes;
        }
    }

    /**
     * Headings for the four lesson levels.
     */
    public static String levelName(int level) {
        switch (level) {
            case 1: return "Level 1 - Foundations";
            case 2: return "Level 2 - Technique & Theory";
            case 3: return "Level 3 - Groove Craft";
            // Any level other than 1, 2 or 3, including 0, negatives and 5 or more, gets the Level
            // 4 heading.
            default: return "Level 4 - Styles & Mastery";
        }
    }

    /**
     * Private constant equal to the -99 rest marker in Groove.bass; the groove table in this class
     * writes -99 as a literal instead.
     */
    private static final int REST = -99;

    /**
     * Twenty-four lessons, six per level, ordered by level. The drill numbers match what each body
     * text describes. For example, t4's text says F becomes F#, which is 41 in its A minor run (33
     * plus the Natural Minor offsets) and 42 in its Dorian run. Likewise, f4's first note, 33, is
     * E-string fret 5 (28 + 5), the open A.
     */
    public static final Lesson[] LESSONS = {
            // ---- Level 1: Foundations -------------------------------------------------
            new Lesson("f1", 1, "Your First Notes", "Bass fundamentals",
                    "Welcome to the bass. The bass guitar holds the floor of the music: it plays "
                            + "the deep notes that everyone else stands on. On this board, each row "
                            + "is a string and each column is a fret. Tap any square to hear the "
                            + "note. Start by tapping the four open strings - the squares at the "
                            + "far left - and listen to how deep they are. Low notes first: E, A, "
                            + "D, G.",
                    "notes", 0, 28, 33, 38, 43),
            new Lesson("f2", 1, "Holding & Plucking", "Holding the instrument",
                    "Hold the bass so the neck points slightly up and your thumb rests behind the "
                            + "neck, not over it. Pluck with your index and middle fingers, "
                            + "walking them one after the other like little legs - rest your thumb "
                            + "on a pickup or the low string. In this app, your tap is the pluck: "
                            + "a firm tap near the string gives a full note. Practise alternating: "
                            + "play the open E string four times, evenly.",
                    "pattern", 60,
                    28, 28, 28, 28),
            new Lesson("f3", 1, "String Names & Tuning", "String names and tuning",
                    "A four-string bass is tuned E - A - D - G, from the thickest string to the "
                            + "thinnest. Remember it with: Every Aunt Dances Gracefully. Each "
                            + "string is a perfect fourth above the one below it. The Tuner in "
                            + "this app plays reference tones and listens to your real bass "
                            + "through the microphone, so you can tune a physical bass too. Now "
                            + "find each open string by name.",
                    "name", 0, 4, 9, 2, 7),
            new Lesson("f4", 1, "Finding Notes on the Board", "Fretboard navigation",
                    "Every fret raises the note by one semitone. Fret 12 is the octave - the same "
                            + "note, one octave higher. The dots on a real neck sit at frets 3, 5, "
                            + "7, 9 and 12. A fast way to learn: the note at fret 5 of any string "
                            + "is the open note of the next string up. Play E-string fret 5: that "
                            + "is A. Now follow the drill across the board.",
                    "notes", 0, 33, 38, 43, 36, 41),
            new Lesson("f5", 1, "Fingerstyle Basics", "Fingerstyle technique",
                    "Fingerstyle is the heartbeat technique of bass: index and middle fingers "
                            + "alternate, pulling the string slightly up and letting it snap back. "
                            + "Keep the motion small and the rhythm even. Louder is not better - "
                            + "even is better. Play the drill slowly: four notes, one per beat, "
                            + "all the same volume in your mind.",
                    "pattern", 66,
                    28, 33, 28, 33, 28, 33, 38, 33),
            new Lesson("f6", 1, "Rhythm & the Beat", "Timing and rhythm",
                    "Bass is a rhythm instrument first. A bar of 4/4 has four beats; bass players "
                            + "often play on beat 1 and let the music breathe. Eighth notes split "
                            + "each beat in two. In the drill, notes come on every beat at a gentle "
                            + "tempo - land each note with the click, not before it, not after it. "
                            + "Timing within a small window counts as a hit.",
                    "pattern", 72,
                    28, 28, 33, 33, 38, 38, 33, 33),

            // ---- Level 2: Technique & Theory ------------------------------------------
            new Lesson("t1", 2, "Slap & Pop Introduction", "Slap and pop technique",
                    "Slap: bounce the side of your thumb off the low strings so the string "
                            + "strikes the fretboard - a percussive thump. Pop: hook a finger "
                            + "under a high string and pull it away so it snaps back. Funk was "
                            + "built on these two sounds. Switch the articulation to Slap & Pop "
                            + "and feel the difference: the drill mixes low thumps and high pops.",
                    "notes", 0, 28, 28, 43, 28, 28, 45, 40),
            new Lesson("t2", 2, "Playing With a Pick", "Fingerstyle technique",
                    "A pick gives attack and edge - rock and punk live on it. Hold the pick "
                            + "between thumb and index, strike through the string, and alternate "
                            + "down and up strokes. In the app, the Pick articulation sharpens the "
                            + "start of every note. Play the driving eighth-note drill with Pick "
                            + "selected and hear how the line tightens up.",
                    "pattern", 84,
                    28, 28, 28, 28, 31, 31, 31, 31),
            new Lesson("t3", 2, "The Major Scale", "Scales and modes",
                    "The major scale is the map most songs are drawn on: whole, whole, half, "
                            + "whole, whole, whole, half steps. On one string from E: E F# G# A B "
                            + "C# D# E. Across the board, learn the shape: root, then 2 and 4 on "
                            + "the next strings. The drill walks the E major scale up and back "
                            + "down. In Fretboard Learn mode you can light this scale anywhere.",
                    "notes", 0, 28, 30, 32, 33, 35, 37, 39, 40, 39, 37, 35, 33, 32, 30, 28),
            new Lesson("t4", 2, "Minor Scales & Modes", "Scales and modes",
                    "The natural minor scale darkens the major: from A - A B C D E F G A. Modes "
                            + "are scales started from different steps: Dorian (minor with a raised "
                            + "6th) is the sound of funk and soul; Mixolydian (major with a flat "
                            + "7th) is rock and gospel's favourite. The drill plays A minor up, "
                            + "then A Dorian - hear the one note that changes (F becomes F#).",
                    "notes", 0, 33, 35, 36, 38, 40, 41, 43, 45, 33, 35, 36, 38, 40, 42, 43, 45),
            new Lesson("t5", 2, "Chord Tones: Root, Third, Fifth", "Chord tones",
                    "Under every chord, the bass player's safest notes are the chord tones: the "
                            + "root (the chord's name), the third (major or minor colour) and the "
                            + "fifth (power and stability). For E major: E, G#, B. For A minor: A, "
                            + "C, E. A bassline built from chord tones can never sound lost. Play "
                            + "the chord tones of E major, then A minor.",
                    "notes", 0, 28, 32, 35, 33, 36, 40, 28, 32, 35),
            new Lesson("t6", 2, "Octaves & Fifths Across the Board", "Fretboard navigation",
                    "Two shapes unlock the whole board. The octave: same note, two strings up "
                            + "and two frets up (E string fret 2 to D string fret 4). The fifth: "
                            + "one string up, two frets up from the root. Disco and gospel basslines "
                            + "bounce between root and octave all day. Drill: root-octave-root-"
                            + "octave, then root-fifth.",
                    "notes", 0, 28, 40, 28, 40, 33, 45, 33, 45, 28, 35, 33, 40),

            // ---- Level 3: Groove Craft ------------------------------------------------
            new Lesson("g1", 3, "Building Your First Bassline", "Bassline construction",
                    "A bassline is a small composition: choose the chord roots, add rhythm, then "
                            + "decorate with fifths and octaves. Rule one: play the root on beat 1 "
                            + "of every chord change. Rule two: repeat your rhythm - repetition is "
                            + "what makes it a groove. Use the Bassline Creator after this lesson "
                            + "and build the drill pattern yourself.",
                    "pattern", 80,
                    28, 28, 35, 28, 33, 33, 40, 33),
            new Lesson("g2", 3, "Groove & the Pocket", "Groove development",
                    "The pocket is the space where the bass and drums agree completely. Playing "
                            + "exactly with the kick drum makes a band feel ten feet tall. In this "
                            + "drill the notes land where a kick drum would: beat 1, the and-of-2, "
                            + "and beat 4. Open the Groove Library and mute the bass part of "
                            + "Sunday Pocket - then play this pattern over the drums.",
                    "pattern", 92,
                    28, 28, 31, 28, 28, 35, 33, 31),
            new Lesson("g3", 3, "Walking Bass", "Walking bass",
                    "Walking bass moves in quarter notes, one per beat, connecting chords with "
                            + "scale steps and chord tones: root, then a step toward the next "
                            + "chord, landing on its root as it changes. Jazz and blues walk all "
                            + "night. The drill walks E to A to E to B with simple steps - keep it "
                            + "smooth, no gaps between notes.",
                    "pattern", 84,
                    28, 30, 32, 33, 35, 33, 32, 30, 28, 30, 32, 35),
            new Lesson("g4", 3, "Passing Notes", "Passing notes",
                    "Passing notes are the steps between chord tones - they turn a static line "
                            + "into a journey. Chromatic passing notes (one fret at a time) add "
                            + "soul: root, then slide up through the frets into the next root. The "
                            + "drill moves from E up to A using every fret between. Use them on "
                            + "weak beats, land chord tones on strong beats.",
                    "notes", 0, 28, 29, 30, 31, 32, 33, 32, 31, 30, 29, 28),
            new Lesson("g5", 3, "Gospel Bass Patterns", "Gospel bass patterns",
                    "Gospel bass is joyful and busy: roots on the strong beats, runs between "
                            + "chords, and the famous walk-up into the chorus. The chord movement "
                            + "1-6-2-5 carries countless songs. Keep your time strict - the runs "
                            + "decorate, the pocket leads. Try the drill, then open the Gospel Bass "
                            + "preset and the Sunday Pocket groove.",
                    "pattern", 92,
                    28, 35, 40, 33, 38, 45, 31, 38, 43, 35, 40, 47),
            new Lesson("g6", 3, "Afrobeat Bass Patterns", "Afrobeat bass patterns",
                    "Afrobeat bass is a conversation: short, syncopated phrases that answer the "
                            + "drums and leave space for the guitars. Fela's bassists played "
                            + "simple roots with relentless repetition - the hypnotic engine of the "
                            + "music. The drill uses the Lagos Bounce rhythm: root, root-octave, "
                            + "and rests where the drums speak.",
                    "pattern", 104,
                    28, 28, 40, 28, 28, 40, 35, 28),

            // ---- Level 4: Styles & Mastery --------------------------------------------
            new Lesson("s1", 4, "Amapiano Log Bass", "Amapiano bass patterns",
                    "The Amapiano log drum is a bass that sings: a deep, round note with a "
                            + "sliding, vocal character, playing sparse syncopated patterns in "
                            + "minor keys. Space is everything - two or three notes per bar, "
                            + "placed off the beat. Choose the Amapiano Bass preset, open Yaba "
                            + "Nights in the Groove Library, and play the drill slowly first.",
                    "pattern", 100,
                    26, 26, 29, 26, 31, 26, 29, 34),
            new Lesson("s2", 4, "Highlife Bass", "Highlife bass patterns",
                    "Highlife bass is sunshine: melodic, dancing lines that move with the guitar "
                            + "patterns of West African dance music. The bass often plays the "
                            + "melody's shadow, using octaves and fifths with a light touch. Keep "
                            + "your notes short and your rhythm bouncing. The drill follows the "
                            + "Highlife Sunshine groove.",
                    "pattern", 108,
                    33, 40, 45, 40, 33, 40, 43, 40),
            new Lesson("s3", 4, "Reggae & the One Drop", "Groove development",
                    "In reggae, the bass IS the melody. The one-drop rhythm leaves beat 1 empty "
                            + "and lands the emphasis on beat 3, where kick and rimshot fall "
                            + "together. Deep tone, lots of space, family-man feel. Turn the "
                            + "Reggae Bass preset on: heavy lows, soft top. The drill drops on "
                            + "beat 3 - feel the emptiness of beat 1.",
                    "pattern", 68,
                    28, 28, 35, 28, 33, 33, 40, 33),
            new Lesson("s4", 4, "Funk & Ghost Notes", "Advanced techniques",
                    "Ghost notes are muted, percussive clicks between the real notes - they turn "
                            + "a line into a drum kit. Use the Muted articulation for the clicks "
                            + "in this drill: the quiet notes marked by short taps matter as much "
                            + "as the loud ones. Funk rule: the groove lives in the sixteenth "
                            + "notes you almost do not hear.",
                    "pattern", 100,
                    28, 28, 40, 28, 31, 28, 40, 35),
            new Lesson("s5", 4, "Harmonics & Tapping", "Advanced techniques",
                    "Touch a string lightly at fret 12, 7 or 5 and pluck: a bell-like harmonic "
                            + "rings. Bassists use harmonics for intros, chords and sparkle. "
                            + "Select the Harmonics articulation and play the drill - the app "
                            + "voices the harmonic for you at pitch. Tapping - hammering notes "
                            + "with both hands - extends the same idea; explore it in free play.",
                    "notes", 0, 40, 43, 47, 45, 43, 40, 47),
            new Lesson("s6", 4, "Worship Bass", "Gospel bass patterns",
                    "Worship bass is restraint with heart: long roots under the verses, gentle "
                            + "movement in the choruses, nothing that pulls attention from the "
                            + "words. Whole notes and half notes, warm tone, space for the piano. "
                            + "The Worship Bass preset softens your top end; the drill is eight "
                            + "slow roots - make each one sing.",
                    "pattern", 64,
                    26, 26, 33, 31, 29, 29, 36, 34)
    };

    /**
     * Private constructor: BassData only holds static tables and helpers, so no instance of it is
     * created.
     */
    private BassData() {}
}
