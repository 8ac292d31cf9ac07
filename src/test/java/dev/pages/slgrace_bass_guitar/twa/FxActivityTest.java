/*
 * Drives FxActivity's fourteen SeekBar knobs and its preset dialogs under Robolectric, and checks
 * what reaches the shared BassEngine's FxChain and Prefs. Each test starts from Rig's quiet
 * engine, so measurements begin from the default chain with nothing sounding. The knob test first
 * hears the low EQ knob through the live engine by comparing a low E's RMS. It then checks each
 * knob's value mapping, its storage under KEYS and its restored position on a freshly opened
 * screen. The other tests cover built-in presets, a pack-locked preset and user presets saved by
 * name.
 */
package dev.pages.slgrace_bass_guitar.twa;

import static dev.pages.slgrace_bass_guitar.twa.Rig.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The effects rig. */
@RunWith(RobolectricTestRunner.class)
public class FxActivityTest {

    /**
     * Pref keys in knob order: index i names the i-th SeekBar in the screen's tree order, as the
     * checks at the end of the first test pair them.
     */
    private static final String[] KEYS = {"gate", "comp", "drive", "dist", "eqlow", "eqmid", "eqhigh",
            "chorus", "octaver", "amp", "tone", "cab", "reverb", "vol"};
    private Application app;
    private BassEngine engine;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        engine = Rig.quietEngine(app);
    }

    private static List<SeekBar> knobs(FxActivity a) { return Rig.all(a.getWindow().getDecorView(), SeekBar.class); }

    /** RMS of a low E through the rig. */
    private float lowNoteLevel() throws Exception {
        // Takes 0.5 s of output around noteOn(28), a low E, then releases every note and waits 100
        // ms so the next measurement starts quiet.
        float[] s = Rig.record(engine, 0.5, () -> engine.noteOn(28, 1f));
        engine.allNotesOff();
        Thread.sleep(100);
        double sum = 0;
        for (float v : s) sum += v * v;
        return (float) Math.sqrt(sum / s.length);
    }

    @Test public void everyKnobIsStoredAppliedAndStandsAtItsPlaceAgain() throws Exception {
        FxActivity a = Rig.open(FxActivity.class);
        List<SeekBar> k = knobs(a);
        assertEquals(14, k.size());
        // Knob 4 is the low shelf: progress 0 gives -12 and 100 gives +12 by the mapping below, so
        // the boosted note must be over 1.5 times louder.
        k.get(4).setProgress(0);
        float cut = lowNoteLevel();
        k.get(4).setProgress(100);
        assertTrue("the low shelf is heard: " + cut + " then " + lowNoteLevel(), lowNoteLevel() > cut * 1.5f);

        int[] moves = {10, 20, 30, 40, 75, 25, 60, 50, 35, 45, 65, 60, 40, 50};
        float[] want = new float[14];
        for (int i = 0; i < 14; i++) {
            k.get(i).setProgress(moves[i]);
            // Knobs 4 to 6 map 0..100 to -12..+12 (75 gives 6), knob 13 to 0..1.2 (50 gives 0.6),
            // and the rest to 0..1 (10 gives 0.1).
            want[i] = i >= 4 && i <= 6 ? moves[i] / 100f * 24f - 12f : i == 13 ? moves[i] / 100f * 1.2f : moves[i] / 100f;
        }
        assertArrayEquals(want, engine.fx.snapshot(), 1e-5f);
        // The -99 default makes a missing key fail the comparison, not pass by chance.
        for (int i = 0; i < 14; i++) assertEquals(KEYS[i], want[i], Prefs.fxFloat(KEYS[i], -99f), 1e-5f);

        List<SeekBar> again = knobs(Rig.open(FxActivity.class));
        // A reopened screen shows the raw progress values, not the mapped ones.
        for (int i = 0; i < 14; i++) assertEquals(KEYS[i], moves[i], again.get(i).getProgress());
    }

    @Test public void houseAndPremiumPresetsLoadOnlyWhenOwned() {
        click(Rig.open(FxActivity.class), "Choose a preset");
        Rig.choose(2);
        BassData.FxPreset amapiano = BassData.FX_PRESETS[2];
        assertArrayEquals(amapiano.v, engine.fx.snapshot(), 0f);
        assertEquals(0.35f, Prefs.fxFloat("octaver", -1f), 0f);
        // Preset 2's octaver value 0.35 shows as progress 35 on knob 8 of a reopened screen.
        assertEquals(35, knobs(Rig.open(FxActivity.class)).get(8).getProgress());

        FxActivity a = Rig.open(FxActivity.class);
        click(a, "Choose a preset");
        assertEquals("Studio Direct (Master pack)", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(10));
        Rig.choose(10);
        // Item 10 belongs to the master pack; while the pack is not owned, the choice opens
        // PremiumActivity and the chain keeps preset 2's values.
        assertEquals(PremiumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(amapiano.v, engine.fx.snapshot(), 0f);

        Prefs.setPackOwned(BassData.PACK_MASTER, true);
        click(Rig.open(FxActivity.class), "Choose a preset");
        Rig.choose(10);
        assertArrayEquals(BassData.FX_PRESETS[10].v, engine.fx.snapshot(), 0f);
    }

    private void saveAs(FxActivity a, String name) {
        click(a, "Save my preset");
        Rig.answer(name);
    }

    @Test public void saveMyPresetsAndLoadOneBack() {
        FxActivity a = Rig.open(FxActivity.class);
        // A name of only spaces counts as blank.
        saveAs(a, "  ");
        assertTrue("a blank name saves nothing", Prefs.userPresets().isEmpty());
        knobs(a).get(12).setProgress(80);
        saveAs(a, "Big room");
        knobs(a).get(12).setProgress(5);
        saveAs(a, "Dry");
        knobs(a).get(12).setProgress(50);

        a = Rig.open(FxActivity.class);
        click(a, "My presets");
        Rig.choose(0);
        assertEquals(0.8f, engine.fx.reverb, 1e-6f);
        assertEquals(0.8f, Prefs.fxFloat("reverb", -1f), 1e-6f);
        click(Rig.open(FxActivity.class), "My presets");
        Rig.choose(1);
        assertEquals(0.05f, engine.fx.reverb, 1e-6f);
        // The reverb knob maps 0..100 to 0..1, so item 1, saved at 0.05, reads back as 80 - 75 =
        // 5.
        assertEquals(80 - 75, knobs(Rig.open(FxActivity.class)).get(12).getProgress());
    }
}
