package dev.pages.slgrace_bass_guitar.twa;

import static dev.pages.slgrace_bass_guitar.twa.Rig.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Play Bass and the fretboard's layout and lighting. */
@RunWith(RobolectricTestRunner.class)
public class PlayBassTest {

    private Application app;
    private BassEngine engine;
    /** Note events as +midi for on, -midi for off. */
    private final List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
    private final BassEngine.NoteListener ear = (midi, on, vel) -> heard.add(on ? midi : -midi);

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        engine = Rig.quietEngine(app);
        engine.addListener(ear);
    }

    @After public void tearDown() { engine.removeListener(ear); }

    /** The fretboard of a Play Bass screen opened with these fretboard settings. */
    private FretboardView board(Object... settings) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("bass_prefs", 0).edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else e.putInt((String) settings[i], (Integer) settings[i + 1]);
        }
        e.commit();
        return Rig.all(Rig.open(PlayActivity.class).getWindow().getDecorView(), FretboardView.class).get(0);
    }

    /** Touches the centre of a cell (rows from the top, columns from the left). */
    private static void touch(View v, int action, int row, int rows, int col, int cols) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action,
                (col + 0.5f) * v.getWidth() / cols, (row + 0.5f) * v.getHeight() / rows, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void playBassOpensTheFretboardAndTouchedCellsSoundThroughTheRig() {
        FxActivity fx = Rig.open(FxActivity.class);
        click(fx, "Play Bass");
        Intent open = shadowOf(fx).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), open.getComponent().getClassName());

        PlayActivity p = Robolectric.buildActivity(PlayActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FretboardView b = Rig.all(p.getWindow().getDecorView(), FretboardView.class).get(0);
        assertTrue(b.getWidth() > 0 && b.getHeight() > 0);
        touch(b, MotionEvent.ACTION_DOWN, 0, 4, 3, 13);          // G string, fret 3
        touch(b, MotionEvent.ACTION_MOVE, 0, 4, 5, 13);          // slides to fret 5
        touch(b, MotionEvent.ACTION_UP, 0, 4, 5, 13);
        assertEquals("a slide lets go of the first note", List.of(46, -46, 48, -48), heard);
    }

    @Test public void aFiveStringBoardPlaysItsOpenStringsInTheOpenColumn() {
        FretboardView b = board("strings", 5);
        touch(b, MotionEvent.ACTION_DOWN, 4, 5, 0, 13);          // bottom row: the low B, open
        touch(b, MotionEvent.ACTION_UP, 4, 5, 0, 13);
        touch(b, MotionEvent.ACTION_DOWN, 0, 5, 12, 13);         // top row: G at fret 12, the last shown
        assertEquals(List.of(23, -23, 55), heard);
    }

    @Test public void aLeftHandedDropDBoardWithAFretWindowMapsTouches() {
        FretboardView b = board("left_handed", true, "tuning_idx", 1, "fret_window_start", 5);
        touch(b, MotionEvent.ACTION_DOWN, 0, 4, 0, 12);          // top row is the low D; column 0 is fret 5
        touch(b, MotionEvent.ACTION_DOWN, 3, 4, 11, 12);         // bottom row is G; column 11 is fret 16
        assertEquals(List.of(31, 59), heard);
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBoardLightsPlayedNotesScalePitchesAndTargets() {
        FretboardView b = new FretboardView(app);
        b.measure(View.MeasureSpec.makeMeasureSpec(1300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        b.layout(0, 0, 1300, 400);
        touch(b, MotionEvent.ACTION_DOWN, 2, 4, 2, 13);          // A string, fret 2: B (35)
        b.scalePitches = Collections.singleton(0);               // every C
        b.targetMidi = 40;
        Bitmap bmp = Bitmap.createBitmap(1300, 400, Bitmap.Config.ARGB_8888);
        b.draw(new Canvas(bmp));

        // a point inside a cell, clear of its string and its name: rows of 100 px, columns of 100 px
        int wood = 0xFF2A1B12;
        assertEquals("target", 0xFFD4AF37, bmp.getPixel(2 * 100 + 20, 100 + 20));          // D string fret 2 = E (40)
        assertEquals("target", 0xFFD4AF37, bmp.getPixel(7 * 100 + 20, 2 * 100 + 20));      // A string fret 7 = E (40)
        for (int[] cell : new int[][]{{2, 2}, {7, 3}}) {                                     // B (35) twice: lit
            int c = bmp.getPixel(cell[0] * 100 + 20, cell[1] * 100 + 20);
            assertTrue("lit " + Integer.toHexString(c), (c & 0xff) > 0xB0 && ((c >> 16) & 0xff) < 0x50);
        }
        int scale = bmp.getPixel(3 * 100 + 20, 2 * 100 + 20);                              // A string fret 3 = C
        assertTrue("scale " + Integer.toHexString(scale), scale != wood && ((scale >> 16) & 0xff) > 0x2A);
        assertEquals("plain", wood, bmp.getPixel(4 * 100 + 20, 2 * 100 + 20));
    }
}
