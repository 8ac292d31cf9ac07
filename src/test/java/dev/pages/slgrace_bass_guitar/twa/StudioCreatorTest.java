/*
 * Exercises the Bassline Creator in StudioActivity through its buttons. Each step button is
 * labelled with its number, a newline and its note or '-'. The tests cover Play looping the line
 * over drums, the tempo, root and drum controls, saving and loading named lines, and MIDI export.
 * Each test starts from Rig's quiet engine with a listener that records every note-on and its
 * wall-clock time, opens the creator, and destroys the screen afterwards. Beat timings come from
 * those timestamps, and drum sound comes from taps of the engine's output.
 */
package dev.pages.slgrace_bass_guitar.twa;

import static dev.pages.slgrace_bass_guitar.twa.Rig.click;
import static dev.pages.slgrace_bass_guitar.twa.Rig.text;
import static dev.pages.slgrace_bass_guitar.twa.Rig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Bassline Creator. */
@RunWith(RobolectricTestRunner.class)
public class StudioCreatorTest {

    private Application app;
    private BassEngine engine;
    /**
     * The controller is kept so the screen can be destroyed after each test.
     */
    private ActivityController<StudioActivity> screen;
    private StudioActivity a;
    /** Note-ons the engine plays, with the wall time of each. */
    private final List<long[]> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only note-ons are kept, each with the wall time used later to measure beat lengths.
     */
    private final BassEngine.NoteListener ear = (midi, on, vel) -> { if (on) heard.add(new long[]{midi, System.currentTimeMillis()}); };

    @Before public void openCreator() throws Exception {
        app = RuntimeEnvironment.getApplication();
        engine = Rig.quietEngine(app);
        engine.addListener(ear);
        screen = Robolectric.buildActivity(StudioActivity.class).setup();
        a = screen.get();
        click(a, "Open the Bassline Creator");
    }

    @After public void close() {
        screen.destroy();
        engine.removeListener(ear);
    }

    private List<Integer> notes() {
        List<Integer> out = new ArrayList<>();
        // Iterating a synchronized list needs its lock; the copy lets callers read without holding
        // it.
        synchronized (heard) { for (long[] h : heard) out.add((int) h[0]); }
        return out;
    }

    @Test public void tappingAStepCyclesItsNoteAndAuditionsIt() {
        String shown = "2\n-";
        // Each tap moves step 2 one label on, from '-' through E, G, G#, B, D and E and back to
        // '-'.
        for (String label : new String[]{"2\nE", "2\nG", "2\nG#", "2\nB", "2\nD", "2\nE", "2\n-"}) {
            text(a, shown).performClick();
            assertNotNull(label, text(a, label));
            shown = label;
        }
        // Seven taps give six auditions: the tap back to '-' sounds nothing.
        assertEquals(Arrays.asList(28, 31, 32, 35, 38, 40), notes());

        click(a, "Clear");
        for (int i = 1; i <= 16; i++) assertNotNull(text(a, i + "\n-"));
    }

    @Test public void playLoopsTheLineOverDrumsAndHearsEveryControl() throws Exception {
        click(a, "Play");
        waitFor(() -> notes().size() >= 4);
        // The line's first four note-ons are E1 (28) three times, then B (35).
        assertEquals(Arrays.asList(28, 28, 28, 35), notes().subList(0, 4));

        click(a, "Clear");
        // The export test shows 600 ms per quarter (100 BPM), and one press gives 104 in the save
        // test, so 25 presses would pass 200; the 180 label shows the upper limit.
        for (int i = 0; i < 25; i++) click(a, "Tempo +");
        assertNotNull(text(a, "Root E1 - 180 BPM - drums on"));
        // The line was cleared, so any sound in this 40 s tap comes from the drums.
        assertTrue("drums heard", Rig.peak(Rig.record(engine, 40, null)) > 0.05f);
        click(a, "Drums on/off");
        assertNotNull(text(a, "Root E1 - 180 BPM - drums off"));
        // The short wait gives the toggle time to take effect before the silent tap starts.
        Thread.sleep(50);
        assertEquals("no drums", 0f, Rig.peak(Rig.record(engine, 40, null)), 0f);

        // Steps 1, 5, 9 and 13 put one note on each quarter, so two note-ons are a beat apart: 333
        // ms at 180 BPM, 1200 ms at 50.
        for (String step : new String[]{"1\n-", "5\n-", "9\n-", "13\n-"}) text(a, step).performClick();
        heard.clear();
        waitFor(() -> notes().size() >= 3);
        // The first note after clearing can fall at any point, so the gap is taken between the
        // second and third.
        long fast = heard.get(2)[1] - heard.get(1)[1];
        for (int i = 0; i < 40; i++) click(a, "Tempo -");
        // Forty presses from 180 would go far below 50; the label shows the lower limit holds.
        assertNotNull(text(a, "Root E1 - 50 BPM - drums off"));
        heard.clear();
        waitFor(() -> notes().size() >= 3);
        long slow = heard.get(2)[1] - heard.get(1)[1];
        assertTrue("quarter notes at 180 and at 50 BPM: " + fast + " ms, " + slow + " ms", fast < 600 && slow > 900);

        click(a, "Root: E");
        heard.clear();
        waitFor(() -> !notes().isEmpty());
        // One press moves the root from E (28) to F (29), and the playing line follows.
        assertEquals(29, (int) notes().get(0));
        // Each press uses the root button's current label; eleven presses take 29 up to 40 (E),
        // and the twelfth wraps 40 to 24, shown as C.
        for (int i = 0; i < 12; i++) click(a, text(a, "Root: " + BassData.noteNameNoOctave(29 + i)).getText().toString());
        assertNotNull("root wraps from 40 to 24", text(a, "Root: C"));
        assertNotNull(text(a, "Root C1 - 50 BPM - drums off"));

        click(a, "Stop");
        assertNotNull(text(a, "Play"));
        heard.clear();
        Thread.sleep(1300);
        // 1.3 s is longer than one beat at 50 BPM (1.2 s), so a running loop would have played a
        // note.
        assertTrue("the loop has stopped", notes().isEmpty());
    }

    private void saveAs(String name) {
        click(a, "Save line");
        Rig.answer(name);
    }

    @Test public void saveALineAndLoadItBackFromMyLines() {
        click(a, "Root: E");
        click(a, "Tempo +");
        text(a, "2\n-").performClick();
        // With the root on F the cycle gives F, then G#, root plus 3, as E to G above.
        text(a, "2\nF").performClick();
        saveAs("   ");
        assertTrue("a blank name saves nothing", Prefs.basslineNames().isEmpty());
        saveAs("Walk");
        // Saving the same name twice keeps a single entry.
        saveAs("Walk");
        assertEquals(Collections.singletonList("Walk"), Prefs.basslineNames());

        click(a, "Clear");
        click(a, "Tempo -");
        click(a, "Root: F");
        click(a, "My lines");
        Rig.choose(0);
        // Loading restores the saved root and tempo over the changed ones: 104 BPM is the one
        // press of Tempo + before saving.
        assertNotNull(text(a, "Root F1 - 104 BPM - drums on"));
        assertNotNull(text(a, "Root: F"));
        assertNotNull(text(a, "2\nG#"));
        // Step 13 holds root plus 7 (B, 35, over E in the export), which over F is C (36).
        assertNotNull(text(a, "13\nC"));
    }

    @Test public void exportMidiWritesTheTwoBarLineAndSharesIt() throws Exception {
        click(a, "Export MIDI");
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is wrapped in a chooser and shared through ShareProvider's URI for
        // takes/bassline.mid.
        assertEquals(ShareProvider.uriFor(app, "takes", "bassline.mid"), stream);
        assertEquals("audio/midi", send.getType());

        List<Long> times = new ArrayList<>();
        List<Integer> pitches = new ArrayList<>();
        for (MidiFile.Ev e : MidiFile.read(new File(Takes.dir(app), "bassline.mid")))
            if (e.on) { times.add(e.tMs); pitches.add(e.midi); }
        assertEquals(Arrays.asList(28, 28, 28, 35, 28, 28, 28, 35), pitches);
        // Two bars of four quarters, 600 ms apart (100 BPM), give eight note-ons from 0 to 4200
        // ms.
        assertEquals(Arrays.asList(0L, 600L, 1200L, 1800L, 2400L, 3000L, 3600L, 4200L), times);
    }
}
