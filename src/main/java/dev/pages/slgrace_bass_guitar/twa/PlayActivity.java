package dev.pages.slgrace_bass_guitar.twa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

/** The playable bass: a fretboard whose cells sound through the shared engine and its FxChain. */
public final class PlayActivity extends Activity {

    private BassEngine engine;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs.init(this);
        engine = BassEngine.get(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF7EFDD);
        root.addView(Ui.header(this, "Play Bass", "Touch a string at a fret - the rig is live", true));
        FretboardView board = new FretboardView(this);
        board.setEngine(engine);
        root.addView(board, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        root.post(() -> { try { if (!engine.isRunning()) engine.start(); } catch (Throwable ignored) {} });
    }
}
