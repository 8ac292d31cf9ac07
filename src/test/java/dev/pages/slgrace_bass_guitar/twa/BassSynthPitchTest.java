/*
 * Renders notes with BassSynth.renderNote and checks that the output is finite and loud enough for
 * every recipe and articulation, and that a 3 s note still sounds near its end. A helper takes a
 * window from a rendered note and passes it to PitchDetect.detect. The tests then compare the
 * found frequency with MIDI numbers through nearestMidi, centsOff and freqOfMidi, including
 * silence, which yields 0 Hz and MIDI -1.
 */
package dev.pages.slgrace_bass_guitar.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** BassSynth.renderNote and PitchDetect. */
public class BassSynthPitchTest {

    @Test public void everyInstrumentAndArticulationRendersASoundingNote() {
        for (int r = 0; r < BassSynth.RECIPES.length; r++)
            for (int art = 0; art < BassData.ARTICULATIONS.length; art++) {
                float[] s = BassSynth.renderNote(r, 33, 0.9f, art, 44100, 0.5, 7);
                // Half a second at 44100 Hz is 0.5 * 44100 = 22050 samples, so the length follows
                // the requested duration.
                assertEquals(22050, s.length);
                float peak = 0;
                for (float v : s) { assertTrue(Float.isFinite(v)); peak = Math.max(peak, Math.abs(v)); }
                assertTrue(BassSynth.RECIPES[r].name + " / " + BassData.ARTICULATIONS[art] + ": " + peak, peak > 0.05f);
            }
    }

    @Test public void aNoteStillRingingAfterTwoAndAHalfSecondsIsNotCutOff() {
        float[] s = BassSynth.renderNote(0, 33, 0.9f, BassData.ART_FINGER, 44100, 3, 7);
        // The window starts at 44100 * 29 / 10 = 127890 samples, 2.9 s into a 3 s render, so the
        // tail must still pass 0.05.
        assertTrue(Rig.peak(s, 44100 * 29 / 10, s.length) > 0.05f);
    }

    private static PitchDetect.Result detect(int recipe, int midi, int articulation) {
        float[] s = BassSynth.renderNote(recipe, midi, 0.9f, articulation, 44100, 0.5, 3);
        // Skipping 4410 samples (0.1 s) keeps the attack out of the 8192-sample window, which ends
        // well inside the 22050 rendered.
        return PitchDetect.detect(Arrays.copyOfRange(s, 4410, 4410 + 8192), 44100);
    }

    @Test public void detectFindsARenderedNotesPitch() {
        for (int midi : new int[]{28, 33, 45}) {
            PitchDetect.Result r = detect(0, midi, BassData.ART_FINGER);
            assertEquals(midi, PitchDetect.nearestMidi(r.freq, 440));
            assertEquals(0, PitchDetect.centsOff(r.freq, PitchDetect.freqOfMidi(midi, 440)), 30);
        }
        assertEquals("harmonics sound an octave up", 45,
                PitchDetect.nearestMidi(detect(0, 33, BassData.ART_HARMONIC).freq, 440));
        assertEquals(440, PitchDetect.freqOfMidi(69, 440), 1e-9);
        // An octave is 1200 cents: 110 Hz measured against 55 Hz.
        assertEquals(1200, PitchDetect.centsOff(110, 55), 1e-9);
    }

    @Test public void silenceHasNoPitch() {
        PitchDetect.Result r = PitchDetect.detect(new float[8192], 44100);
        assertEquals(0, r.freq, 0);
        assertEquals(-1, PitchDetect.nearestMidi(r.freq, 440));
    }
}
