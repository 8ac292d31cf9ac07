package dev.pages.slgrace_bass_guitar.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: waiting on background work, hearing the engine, finding views. */
final class Rig {

    private Rig() {}

    /** Runs the main looper until ok holds (background threads report there), for up to 20 s. */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts a screen as the launcher would, and lets its posted work run. */
    static <T extends Activity> T open(Class<T> screen) {
        T a = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The shared engine, running, with a default rig and nothing sounding. */
    static BassEngine quietEngine(Context c) throws Exception {
        Prefs.init(c);
        BassEngine e = BassEngine.get(c);
        e.start();
        e.stopGroove(); e.setMetronome(false, 80); e.clearBacking(); e.setSustain(false); e.stopTap();
        e.muteBass = false; e.muteDrums = false; e.grooveTranspose = 0;
        e.fx.restore(new FxChain(e.sampleRate).snapshot());
        waitFor(() -> { try { return peak(record(e, 0.1, null)) == 0f; } catch (Exception x) { throw new RuntimeException(x); } });
        return e;
    }

    /** The engine's output (left channel, -1..1) from just before during ran to seconds after it. */
    static float[] record(BassEngine e, double seconds, Runnable during) throws Exception {
        File f = File.createTempFile("tap", ".pcm");
        long bytes = (long) (seconds * e.sampleRate) * 4;
        e.startTap(f);
        // The engine renders faster than real time here, so the window is taken around during
        // however long the test thread waits before or after it.
        long from = f.length() / 4 * 4;
        if (during != null) during.run();
        long to = f.length() / 4 * 4 + bytes;
        long end = System.currentTimeMillis() + 20000;
        while (f.length() < to) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the engine is not playing");
            Thread.sleep(2);
        }
        e.stopTap();
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        f.delete();
        float[] out = new float[(int) ((to - from) / 4)];
        for (int i = 0; i < out.length; i++) { out[i] = b.getShort((int) from + i * 4) / 32768f; }
        return out;
    }

    static float peak(float[] s) { return peak(s, 0, s.length); }

    static float peak(float[] s, int from, int to) {
        float p = 0;
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    /** Every view under root that is a T, in tree order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The first text view (or button) on screen showing text, or null. */
    static TextView text(Activity a, String text) {
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().equals(text)) return t;
        return null;
    }

    static void click(Activity a, String text) {
        TextView t = text(a, text);
        if (t == null) throw new AssertionError("no \"" + text + "\" on screen");
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the open list dialog. */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the open dialog's text fields in order and presses its positive button. */
    static void answer(String... fields) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> in = all(shadowOf(d).getView(), EditText.class);
        for (int i = 0; i < fields.length; i++) in.get(i).setText(fields[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
