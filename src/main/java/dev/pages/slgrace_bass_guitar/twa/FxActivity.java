/*
 * Builds the effects-rig screen in code and keeps three copies of every knob in step: the stored
 * preference, the slider position and the field on the engine's FxChain. Startup reads the stored
 * values into the chain, and then each slider row reads the same values to set its position.
 * Moving a slider writes the preference, sets the chain field and clears the stored house-preset
 * index. House and user presets both go through storeAll, and recreate() then rebuilds the screen
 * so the sliders show the new values.
 */
package dev.pages.slgrace_bass_guitar.twa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/** Effects rig screen: 14 live controls and presets (house + your own).
 *  Every slider is applied to the running chain on the spot. */
public final class FxActivity extends Activity {

    /**
     * Shared engine; applyOne and the preset handlers write straight into its fx chain, so changes
     * take effect without a restart.
     */
    private BassEngine engine;

    // Knob keys in processing-order; labels for the UI.
    private final String[] KEYS = {"gate","comp","drive","dist","eqlow","eqmid","eqhigh",
            "chorus","octaver","amp","tone","cab","reverb","vol"};
    /**
     * Entry i of KEYS and LABELS must match index i of FxChain.snapshot() and case i of applyOne.
     * The EQ check uses indices 4 to 6 and the volume range uses index 13, so reordering breaks
     * all of these.
     */
    private final String[] LABELS = {
            "Noise gate","Compressor","Overdrive","Distortion","EQ low (dB)","EQ mid (dB)",
            "EQ high (dB)","Chorus","Octaver","Amp gain","Amp tone","Cabinet","Reverb","Master volume"};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs.init(this);
        engine = BassEngine.get(this);
        // Pushes the stored values into the chain before the sliders are built, so what is heard
        // matches what is shown.
        loadFromPrefs();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF7EFDD);
        root.addView(Ui.header(this, "Effects Rig", "A real rig: every knob moves the sound", true));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 20));
        sv.addView(body);

        // presets card
        LinearLayout pc = Ui.card(this);
        pc.addView(Ui.heading(this, "Presets"));
        pc.addView(Ui.body(this, "Ten house presets, one per style - Gospel, Afrobeat, Amapiano, Highlife, Reggae, Jazz, Funk, Rock, Worship and Pop. Six more live in the Master pack."));
        pc.addView(Ui.gap(this, 8));
        Button pick = Ui.goldButton(this, "Choose a preset"); pick.setOnClickListener(v -> pickPreset()); pc.addView(pick);
        LinearLayout prow = new LinearLayout(this); prow.setOrientation(LinearLayout.HORIZONTAL);
        Button save = Ui.navyButton(this, "Save my preset"); save.setOnClickListener(v -> savePreset());
        Button mine = Ui.navyButton(this, "My presets"); mine.setOnClickListener(v -> pickUserPreset());
        prow.addView(save); prow.addView(mine); pc.addView(prow);
        body.addView(pc, Ui.cardParams(this, 10));

        // sliders card
        LinearLayout sc = Ui.card(this);
        sc.addView(Ui.heading(this, "The rig"));
        for (int i = 0; i < KEYS.length; i++) sc.addView(sliderRow(KEYS[i], LABELS[i], i));
        body.addView(sc, Ui.cardParams(this, 12));

        LinearLayout gc = Ui.card(this);
        gc.addView(Ui.body(this, "The rig is live. Open the bass and play - what you hear is this exact chain."));
        Button go = Ui.goldButton(this, "Play Bass");
        go.setOnClickListener(v -> startActivity(new Intent(this, PlayActivity.class)));
        gc.addView(go); body.addView(gc, Ui.cardParams(this, 12));

        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // ensure the engine runs so changes are audible immediately
        root.post(() -> { try { if (!engine.isRunning()) engine.start(); } catch (Throwable ignored) {} });
    }

    private boolean isEq(int idx) { return idx >= 4 && idx <= 6; }

    private LinearLayout sliderRow(String key, String label, int idx) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.addView(Ui.body(this, label));
        SeekBar sb = new SeekBar(this); sb.setMax(100);
        // EQ knobs span -12..+12 dB; others 0..1
        float v = Prefs.fxFloat(key, defOf(idx));
        // Maps the value onto 0..100. For EQ, 3 dB gives (15/24)*100 = 62.5, truncated to 62;
        // reading 62 back gives 2.88 dB, so a round trip loses a little. Volume spans 0..1.2.
        sb.setProgress(isEq(idx) ? (int)((v + 12f) / 24f * 100) : idx == 13 ? Math.round(v / 1.2f * 100) : (int)(v * 100));
        TextView val = Ui.small(this, fmt(idx, v), 0xFF5A6478);
        // The listener is attached after setProgress, so building the rows writes no preferences
        // and leaves the preset index alone.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Inverse of the position mapping: p 50 gives 0 dB for EQ and 0.5 for the other
                // knobs.
                float nv = isEq(idx) ? (p / 100f) * 24f - 12f : p / 100f;
                // Volume alone spans 0 to 1.2 when moved, so p 100 gives 1.2.
                if (idx == 13) nv = p / 100f * 1.2f; // volume range
                Prefs.setFxFloat(key, nv);
                applyOne(idx, nv);
                // Any manual change stores -1 as the house-preset index, whereas pickPreset stores
                // the chosen index.
                Prefs.setFxPreset(-1);
                val.setText(fmt(idx, nv));
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(sb); row.addView(val);
        return row;
    }

    /**
     * Default for a knob with no stored value, read from a new chain at 44100 Hz so it follows
     * FxChain's field initialisers.
     */
    private float defOf(int idx) {
        return new FxChain(44100).snapshot()[idx];
    }

    /**
     * EQ shows signed whole dB (2.88 shows as +3 dB); the other knobs show percent, so volume at
     * 1.2 shows 120%.
     */
    private String fmt(int idx, float v) {
        if (isEq(idx)) return String.format("%+.0f dB", v);
        return String.format("%.0f%%", v * 100);
    }

    private void applyOne(int idx, float v) {
        FxChain fx = engine.fx;
        switch (idx) {
            case 0: fx.gate = v; break;      case 1: fx.comp = v; break;
            case 2: fx.drive = v; break;     case 3: fx.dist = v; break;
            // EQ coefficients are only computed in recalcEq, so without refreshEq the new gain
            // would not be heard.
            case 4: fx.eqLow = v; fx.refreshEq(); break;
            case 5: fx.eqMid = v; fx.refreshEq(); break;
            case 6: fx.eqHigh = v; fx.refreshEq(); break;
            case 7: fx.chorus = v; break;    case 8: fx.octaver = v; break;
            case 9: fx.ampGain = v; break;   case 10: fx.tone = v; break;
            case 11: fx.cab = v; break;      case 12: fx.reverb = v; break;
            case 13: fx.volume = v; break;
        }
    }

    private void loadFromPrefs() {
        float[] snap = engine.fx.snapshot();
        // The chain's current value is the fallback for any key that was never stored.
        for (int i = 0; i < KEYS.length; i++) snap[i] = Prefs.fxFloat(KEYS[i], snap[i]);
        engine.fx.restore(snap);
    }

    /**
     * Writes every preference and restores the chain from the same array, indexed 0..13 in KEYS
     * order.
     */
    private void storeAll(float[] v) {
        for (int i = 0; i < KEYS.length; i++) Prefs.setFxFloat(KEYS[i], v[i]);
        engine.fx.restore(v);
    }

    private void pickPreset() {
        String[] names = new String[BassData.FX_PRESETS.length];
        for (int i = 0; i < names.length; i++) {
            BassData.FxPreset p = BassData.FX_PRESETS[i];
            // Locked premium presets stay in the list with a label; picking one opens
            // PremiumActivity instead of loading it.
            names[i] = p.name + (p.premium && !Prefs.packOwned("masterpack") ? " (Master pack)" : "");
        }
        new AlertDialog.Builder(this).setTitle("House presets").setItems(names, (d, which) -> {
            BassData.FxPreset p = BassData.FX_PRESETS[which];
            if (p.premium && !Prefs.packOwned("masterpack")) {
                startActivity(new Intent(this, PremiumActivity.class)); return;
            }
            // Passes a clone, so storeAll works on a copy of the preset table's array.
            storeAll(p.v.clone());
            Prefs.setFxPreset(which);
            Toast.makeText(this, p.name + " loaded.", Toast.LENGTH_SHORT).show();
            // recreate() reruns onCreate, which reloads the chain from the preferences just
            // written and rebuilds every slider at its new position.
            recreate(); // refresh sliders
        }).show();
    }

    private void savePreset() {
        EditText et = new EditText(this); et.setHint("Preset name");
        new AlertDialog.Builder(this).setTitle("Save my preset").setView(et)
                .setPositiveButton("Save", (d, w) -> {
                    String n = et.getText().toString().trim();
                    // A blank or spaces-only name closes the dialog without saving. Names are not
                    // checked, so a repeated name adds a second entry.
                    if (n.isEmpty()) return;
                    try {
                        JSONObject o = new JSONObject();
                        // Saves the live chain values, which already include every slider move.
                        float[] snap = engine.fx.snapshot();
                        for (int i = 0; i < KEYS.length; i++) o.put(KEYS[i], snap[i]);
                        List<Prefs.UserPreset> all = Prefs.userPresets();
                        all.add(new Prefs.UserPreset(n, o));
                        Prefs.saveUserPresets(all);
                        Toast.makeText(this, "Saved \"" + n + "\".", Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {
                        Toast.makeText(this, "Could not save that preset.", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void pickUserPreset() {
        final List<Prefs.UserPreset> all = Prefs.userPresets();
        if (all.isEmpty()) { Toast.makeText(this, "No saved presets yet - shape the rig and save one.", Toast.LENGTH_LONG).show(); return; }
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) names[i] = all.get(i).name;
        new AlertDialog.Builder(this).setTitle("My presets").setItems(names, (d, which) -> {
            try {
                JSONObject o = all.get(which).data;
                float[] snap = engine.fx.snapshot();
                // Keys missing from a saved preset keep the chain's current value, so partial
                // presets still load.
                for (int i = 0; i < KEYS.length; i++) if (o.has(KEYS[i])) snap[i] = (float) o.optDouble(KEYS[i], snap[i]);
                storeAll(snap);
                Toast.makeText(this, "Loaded \"" + names[which] + "\".", Toast.LENGTH_SHORT).show();
                // A failure while loading is swallowed without any message.
                recreate();
            } catch (Throwable ignored) {}
        }).show();
    }
}
