package dev.pages.slgrace_bass_guitar.twa;

import static dev.pages.slgrace_bass_guitar.twa.Rig.peak;
import static dev.pages.slgrace_bass_guitar.twa.Rig.record;
import static dev.pages.slgrace_bass_guitar.twa.Rig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's groove sequencer, metronome, hits and sustain pedal. */
@RunWith(RobolectricTestRunner.class)
public class BassEngineTest {

    private BassEngine engine;
    /** Note events as +midi for on, -midi for off, and the count-in steps left at each. */
    private final List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> countInAtNote = Collections.synchronizedList(new ArrayList<>());
    private final BassEngine.NoteListener ear = (midi, on, vel) -> {
        heard.add(on ? midi : -midi);
        countInAtNote.add(engine.countInSteps);
    };

    @Before public void setUp() throws Exception {
        engine = Rig.quietEngine(RuntimeEnvironment.getApplication());
        engine.addListener(ear);
    }

    @After public void tearDown() { engine.removeListener(ear); engine.stopGroove(); }

    @Test public void aGroovePlaysItsTransposedLineInOrderAfterTheCountIn() throws Exception {
        BassData.Groove g = BassData.GROOVES[0];
        List<Integer> want = new ArrayList<>();
        for (int bar = 0; bar < 4; bar++)
            for (int step = 0; step < 16; step++)
                if (g.bass[step] != -99) want.add(g.rootMidi + g.roots[bar] + g.bass[step] + 2);
        engine.grooveTranspose = 2;
        engine.startGroove(g, true);
        waitFor(() -> heard.size() >= want.size());
        engine.stopGroove();
        assertEquals(want, new ArrayList<>(heard.subList(0, want.size())));
        assertEquals("no note during the count-in bar", Collections.singleton(0), new HashSet<>(countInAtNote));
        assertEquals(6000, GrooveMath.stepSamples(120, 48000));
    }

    @Test public void theCountInClicksAndMutedBassLeavesTheDrums() throws Exception {
        BassData.Groove g = BassData.GROOVES[0];
        engine.muteBass = true; engine.muteDrums = true;
        assertTrue("count-in clicks", peak(record(engine, 0.5, () -> engine.startGroove(g, true))) > 0.05f);
        engine.muteDrums = false;
        float[] drums = record(engine, 3, () -> engine.startGroove(g, false));
        assertTrue("drums", peak(drums) > 0.05f);
        assertTrue("no bass notes", heard.isEmpty());
        engine.stopGroove();
        Thread.sleep(100);
        assertEquals("stopped", 0f, peak(record(engine, 1, null)), 0f);
    }

    @Test public void metronomeClicksAndDrumHitsSound() throws Exception {
        engine.setMetronome(true, 120);
        assertTrue(peak(record(engine, 1, null)) > 0.05f);
        engine.setMetronome(false, 120);
        Thread.sleep(100);
        assertEquals(0f, peak(record(engine, 1, null)), 0f);
        assertTrue(peak(record(engine, 0.1, () -> engine.click(true))) > 0.05f);
        for (int kind = 0; kind < 3; kind++) {
            final int k = kind;
            assertTrue("drum " + k, peak(record(engine, 0.3, () -> engine.drumHit(k))) > 0.05f);
        }
    }

    @Test public void theSustainPedalHoldsNotesUntilItLifts() throws Exception {
        int from = engine.sampleRate / 2, to = engine.sampleRate * 6 / 10;   // 0.5 s to 0.6 s in
        float held = peak(record(engine, 0.6, () -> { engine.noteOn(33, 1f); engine.setSustain(true); engine.noteOff(33); }), from, to);
        assertEquals("no note-off while the pedal is down", List.of(33), heard);
        engine.setSustain(false);
        assertEquals("the note-off comes as the pedal lifts", List.of(33, -33), heard);
        Thread.sleep(100);
        float lifted = peak(record(engine, 0.6, () -> {
            engine.noteOn(33, 1f); engine.setSustain(true); engine.noteOff(33); engine.setSustain(false); }), from, to);
        assertTrue("held " + held + ", lifted " + lifted, held > 0.1f && lifted < held / 5);
    }

    @Test public void aShorterBackingSwappedInWhilePlayingKeepsTheEngineRunning() throws Exception {
        float[] longer = new float[100000], shorter = new float[10];
        Arrays.fill(shorter, 0.5f);
        for (int i = 0; i < 20000; i++) {
            engine.setBacking(longer);
            for (long until = System.nanoTime() + 20000; System.nanoTime() < until; ) Thread.onSpinWait();
            engine.setBacking(shorter);
        }
        assertTrue(peak(record(engine, 0.1, null)) > 0.1f);
        engine.clearBacking();
    }
}
