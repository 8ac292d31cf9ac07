/*
 * Runs a two-screen studio built entirely in code. The recordings screen captures takes through
 * BassEngine as raw PCM segments and lists saved takes, each with play, trim, rename, share, M4A
 * export and delete. The creator screen plays a 16-step bassline over optional drums.
 * showRecordings and showCreator each rebuild their whole view tree and make sure the engine is
 * running. The activity's fields carry the backing choice and the bassline across screen switches.
 * Joining, trimming, encoding and MIDI writing run on named background threads and report back
 * through the main-thread Handler. A recording goes start, then any number of pause/resume cycles,
 * then stop.
 */
package dev.pages.slgrace_bass_guitar.twa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recordings & Studio: record takes (optionally over a backing take), build a take from several
 * paused/resumed segments, rename/delete/trim/export-M4A/share takes, plus a step-sequencer bassline
 * creator (16 steps, tap to cycle a note or rest, played over a drum beat; export the line as a MIDI file).
 */
public final class StudioActivity extends Activity {

    /**
     * Background threads post toasts and screen rebuilds through this handler, so views are only
     * touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private BassEngine engine;
    /**
     * Together with playingFile, this forms a play/stop toggle: a non-null player whose
     * playingFile matches a tapped take means that take is sounding.
     */
    private MediaPlayer player;
    private File playingFile;

    // recording
    private boolean recording, recPaused, countingIn;
    /**
     * Holds one raw PCM file per record or resume, in capture order. stopRecording concatenates
     * the files in exactly this order, so the order is the take's timeline.
     */
    private final List<File> segments = new ArrayList<>();
    /**
     * Null means no backing. Because it is a field, the choice outlives each rebuild of the
     * recordings screen until pickBacking changes it.
     */
    private File backingFile;
    private TextView recStatus;

    // creator
    private final int[] steps = new int[16];          // semitones above the root, or SILENT (-99)
    /**
     * Rest marker. It is also the first entry of STEP_VALUES, so cycling a step passes through a
     * rest.
     */
    private static final int SILENT = -99;
    /**
     * The root button keeps creatorRoot within 24..40, and the tempo buttons keep creatorBpm
     * within 50..180. loadLine falls back to these same defaults of 28 and 100.
     */
    private int creatorRoot = 28, creatorBpm = 100;
    private boolean creatorDrums = true;
    /**
     * Written on the main thread and read by the creator thread's loop, so volatile makes a stop
     * visible to that loop.
     */
    private volatile boolean creatorPlaying;
    private Thread creatorThread;
    private TextView creatorInfo;
    private Button rootButton;
    /**
     * Filled only when showCreator builds the grid, which is why refreshCreatorInfo checks each
     * entry for null.
     */
    private final Button[] stepButtons = new Button[16];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs.init(this);
        engine = BassEngine.get(this);
        // Every step starts as a rest, so only the four defaults below sound.
        for (int i = 0; i < 16; i++) steps[i] = SILENT;
        // a default line: root on steps 1, 5 and 9, the fifth on step 13
        steps[0] = 0; steps[4] = 0; steps[8] = 0; steps[12] = 7;
        // The recordings screen is the first one shown.
        showRecordings();
    }

    // ---------------- Recordings list ----------------

    private void showRecordings() {
        // Every call builds a fresh view tree and setContentView replaces the old one. Saves,
        // deletes and renames call this again to refresh the list.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF7EFDD);
        root.addView(Ui.header(this, "Studio & Basslines",
                "Record, layer, trim, export - and build basslines", true));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 20));
        sv.addView(body);

        // Record panel
        LinearLayout recCard = Ui.card(this);
        recCard.addView(Ui.heading(this, "Record a take"));
        // recStatus is reassigned on each rebuild, so recording callbacks always write to the
        // status text currently on screen.
        recStatus = Ui.body(this, backingFile == null
                ? "No backing take - you record alone."
                : "Backing: " + backingFile.getName() + " will play while you record (layering).");
        recCard.addView(recStatus);
        LinearLayout rr = new LinearLayout(this); rr.setOrientation(LinearLayout.HORIZONTAL);
        Button rec = Ui.goldButton(this, "\u25CF Record");
        Button pause = Ui.navyButton(this, "Pause");
        Button stop = Ui.navyButton(this, "Stop & save");
        // The Record button itself is passed in so startRecording can relabel it once capture
        // begins.
        rec.setOnClickListener(v -> startRecording(rec));
        pause.setOnClickListener(v -> pauseRecording(pause));
        stop.setOnClickListener(v -> stopRecording());
        rr.addView(rec); rr.addView(pause); rr.addView(stop);
        recCard.addView(rr);
        Button pick = Ui.quietButton(this, "Choose a backing take");
        pick.setOnClickListener(v -> pickBacking());
        recCard.addView(pick);
        Button creator = Ui.navyButton(this, "Open the Bassline Creator");
        creator.setOnClickListener(v -> showCreator());
        recCard.addView(creator);
        body.addView(recCard, Ui.cardParams(this, 10));

        // Existing takes
        LinearLayout takesCard = Ui.card(this);
        takesCard.addView(Ui.heading(this, "Your takes"));
        List<File> takes = Takes.list(this);
        if (takes.isEmpty())
            takesCard.addView(Ui.body(this,
                    "Nothing recorded yet. Your takes will live here - play them, trim them, export and share them."));
        // One row per take, in the order Takes.list returns them.
        for (final File f : takes) takesCard.addView(takeRow(f));
        body.addView(takesCard, Ui.cardParams(this, 12));

        // A height of 0 with weight 1 lets the scroll view take all the space left below the
        // header.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        // Starting the engine is deferred until after layout, and any failure is swallowed.
        // startRecording tries to start it again and reports a failure there.
        root.post(() -> { try { if (!engine.isRunning()) engine.start(); } catch (Throwable ignored) {} });
    }

    private LinearLayout takeRow(final File f) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        // replace drops every ".wav" in the name, so a file named "a.wav.wav" is shown as "a".
        TextView name = Ui.body(this, f.getName().replace(".wav", ""));
        row.addView(name);
        // Locale.US keeps a decimal point in the duration whatever the phone's locale, giving text
        // such as "12.5 s - " followed by the size.
        row.addView(Ui.small(this, String.format(Locale.US, "%.1f s - %s",
                Takes.secondsOf(f), Ui.fmtSize(f.length())), 0xFF5A6478));
        LinearLayout r1 = new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL);
        Button play = Ui.quietButton(this, "Play");
        play.setOnClickListener(v -> playTake(f, play));
        Button trim = Ui.quietButton(this, "Trim");
        trim.setOnClickListener(v -> trimTake(f));
        Button rename = Ui.quietButton(this, "Rename");
        rename.setOnClickListener(v -> renameTake(f));
        r1.addView(play); r1.addView(trim); r1.addView(rename);
        row.addView(r1);
        LinearLayout r2 = new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        Button share = Ui.quietButton(this, "Share WAV");
        share.setOnClickListener(v -> shareFile(f, "audio/x-wav"));
        Button m4a = Ui.quietButton(this, "Export M4A");
        m4a.setOnClickListener(v -> exportM4a(f));
        Button del = Ui.quietButton(this, "Delete");
        // The list is only rebuilt when the delete succeeds. A failed delete shows nothing.
        del.setOnClickListener(v -> { if (f.delete()) { Toast.makeText(this, "Deleted.", Toast.LENGTH_SHORT).show(); showRecordings(); } });
        r2.addView(share); r2.addView(m4a); r2.addView(del);
        row.addView(r2);
        row.addView(Ui.gap(this, 8));
        return row;
    }

    // ---------------- Recording (with backing, pausable punches) ----------------

    private void startRecording(Button recBtn) {
        // Ignores taps while a take is already being counted in or recorded.
        if (recording || countingIn) return;
        // start is only tried when the engine is not already running, and the method returns with
        // a toast if that start fails.
        if (!engine.isRunning() && !engine.start()) { Toast.makeText(this, BassEngine.SOUND_NOTICE, Toast.LENGTH_LONG).show(); return; }
        // the chosen take plays as a backing while recording
        if (backingFile != null) {
            float[] back = Takes.readMono(backingFile);
            if (back.length > 0) engine.setBacking(back);
        }
        recStatus.setText("Count-in...");
        // Plays a count-in click at 92 BPM. The 2608 ms delay below is about four beats at that
        // tempo: 60000 / 92 ≈ 652 ms per beat, and 4 × 652 ≈ 2608.
        engine.setMetronome(true, 92);
        countingIn = true;
        ui.postDelayed(() -> {
            countingIn = false;
            engine.setMetronome(false, 92);
            // The millisecond timestamp gives each segment its own name. Clearing the list first
            // keeps segments from an earlier take out of this one.
            File seg = new File(Takes.dir(this), "seg-" + System.currentTimeMillis() + ".pcm");
            segments.clear(); segments.add(seg);
            // The recording flags are set only once the tap has actually started. Until then,
            // pause and stop return immediately.
            if (engine.startTap(seg)) {
                recording = true; recPaused = false;
                recStatus.setText("Recording... play your bass.");
                recBtn.setText("Recording...");
            } else recStatus.setText("The recorder could not start on this phone.");
        }, 2608);
    }

    /**
     * Pausing stops the current segment. Resuming opens a new segment file and appends it, so the
     * saved take contains the pauses cut out.
     */
    private void pauseRecording(Button pauseBtn) {
        if (!recording) return;
        if (!recPaused) {
            engine.stopTap(); recPaused = true;
            pauseBtn.setText("Resume");
            recStatus.setText("Paused. Resume keeps the same take going.");
        } else {
            File seg = new File(Takes.dir(this), "seg-" + System.currentTimeMillis() + ".pcm");
            segments.add(seg);
            // If the tap cannot restart, recPaused stays true and the button keeps reading
            // "Resume".
            if (engine.startTap(seg)) { recPaused = false; pauseBtn.setText("Pause"); recStatus.setText("Recording again..."); }
        }
    }

    private void stopRecording() {
        if (!recording) return;
        // The flags are reset on the main thread before the background join, so the controls
        // respond again at once. The backing is cleared so it stops playing.
        engine.stopTap(); engine.clearBacking(); recording = false; recPaused = false;
        // The save works on its own copy of the list and its own joined file, since the next
        // recording may start before it is done.
        final List<File> parts = new ArrayList<>(segments);
        // join the segments, wrap to WAV, save with a timestamp name
        new Thread(() -> {
            try {
                File joined = File.createTempFile("joined", ".pcm", Takes.dir(this));
                try (FileOutputStream out = new FileOutputStream(joined)) {
                    byte[] buf = new byte[65536];
                    for (File s : parts) {
                        try (FileInputStream in = new FileInputStream(s)) {
                            int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                        s.delete();
                    }
                }
                // The name has minute resolution, so a take saved in the same minute as an earlier
                // one gets a number after its date instead of taking the earlier one's file. The
                // name is claimed by creating the file, so two saves at once never share one.
                String stamp = "Take " + new SimpleDateFormat("MMM d HHmm", Locale.US).format(new Date());
                File wav = new File(Takes.dir(this), stamp + ".wav");
                for (int n = 2; !wav.createNewFile(); n++) wav = new File(Takes.dir(this), stamp + " (" + n + ").wav");
                String name = wav.getName().replace(".wav", "");
                WavFile.wrapPcm(joined, wav, engine.sampleRate, 2);
                joined.delete();
                ui.post(() -> { Toast.makeText(this, "Saved: " + name, Toast.LENGTH_LONG).show(); showRecordings(); });
            } catch (Throwable t) {
                ui.post(() -> Toast.makeText(this, "That take could not be saved.", Toast.LENGTH_LONG).show());
            }
        }, "take-save").start();
    }

    /**
     * Nothing can be picked until at least one take exists.
     */
    private void pickBacking() {
        final List<File> takes = Takes.list(this);
        if (takes.isEmpty()) { Toast.makeText(this, "Record a take first - then it can be your backing.", Toast.LENGTH_LONG).show(); return; }
        String[] names = new String[takes.size() + 1];
        names[0] = "None - record alone";
        for (int i = 0; i < takes.size(); i++) names[i + 1] = takes.get(i).getName();
        new AlertDialog.Builder(this).setTitle("Backing take")
                .setItems(names, (d, which) -> {
                    // Item 0 is the "None" entry, so items are shifted by one. For example, which
                    // = 2 selects takes.get(1).
                    backingFile = which == 0 ? null : takes.get(which - 1);
                    recStatus.setText(backingFile == null ? "No backing take - you record alone."
                            : "Backing: " + backingFile.getName() + " will play while you record (layering).");
                }).show();
    }

    private void playTake(final File f, final Button btn) {
        try {
            // Tapping Play on the take that is sounding stops it and releases the player instead
            // of restarting it.
            if (player != null && f.equals(playingFile)) {
                player.stop(); player.release(); player = null; playingFile = null; btn.setText("Play"); return;
            }
            // Only one player exists at a time: a take already playing is released before the new
            // one is prepared.
            if (player != null) { player.release(); player = null; }
            player = new MediaPlayer();
            player.setDataSource(f.getAbsolutePath());
            // When playback ends by itself, the label resets and playingFile is cleared, so the
            // next tap starts playback again.
            player.setOnCompletionListener(mp -> { btn.setText("Play"); playingFile = null; });
            player.prepare(); player.start(); playingFile = f; btn.setText("Stop");
        } catch (Throwable t) { Toast.makeText(this, "That take could not be played.", Toast.LENGTH_SHORT).show(); }
    }

    private void renameTake(final File f) {
        final EditText in = new EditText(this);
        in.setText(f.getName().replace(".wav", ""));
        new AlertDialog.Builder(this).setTitle("Rename take").setView(in)
                .setPositiveButton("Rename", (d, w) -> {
                    // Keeps only letters, digits, spaces, underscores and hyphens. "My/Take!"
                    // becomes "MyTake", and a name with nothing left is ignored.
                    String n = in.getText().toString().trim().replaceAll("[^a-zA-Z0-9 _-]", "");
                    if (n.isEmpty()) return;
                    File to = new File(f.getParentFile(), n + ".wav");
                    // Another take's file is never replaced.
                    if (to.exists()) { Toast.makeText(this, "A take with that name already exists.", Toast.LENGTH_SHORT).show(); return; }
                    // The list is only rebuilt when renameTo succeeds. A failed rename is silent.
                    if (f.renameTo(to)) showRecordings();
                }).setNegativeButton("Cancel", null).show();
    }

    /** trim start/end (percent sliders) into a new take */
    private void trimTake(final File f) {
        // The whole take is read as mono floats up front, and takes under 1000 samples are
        // refused.
        final float[] s = Takes.readMono(f);
        if (s.length < 1000) { Toast.makeText(this, "That take is too short to trim.", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL);
        TextView info = Ui.body(this, "Keep from 0% to 100%");
        SeekBar a = new SeekBar(this); a.setMax(100); a.setProgress(0);
        SeekBar z = new SeekBar(this); z.setMax(100); z.setProgress(100);
        SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
            // One listener serves both bars and reads both positions, so the label stays right
            // whichever bar moved.
            public void onProgressChanged(SeekBar b, int p, boolean u) { info.setText("Keep from " + a.getProgress() + "% to " + z.getProgress() + "%"); }
            public void onStartTrackingTouch(SeekBar b) {} public void onStopTrackingTouch(SeekBar b) {}
        };
        a.setOnSeekBarChangeListener(l); z.setOnSeekBarChangeListener(l);
        v.addView(info); v.addView(a); v.addView(z);
        new AlertDialog.Builder(this).setTitle("Trim take").setView(v)
                .setPositiveButton("Trim", (d, w) -> {
                    // Percentages are mapped to sample indices. With 48000 samples, a start of 10%
                    // and an end of 60% give i0 = 4800 and i1 = 28800, so 24000 samples are kept.
                    final int i0 = (int) (s.length * a.getProgress() / 100.0);
                    final int i1 = (int) (s.length * z.getProgress() / 100.0);
                    // An end at or before the start makes the difference zero or negative, so it
                    // is refused along with any span under 500 samples.
                    if (i1 - i0 < 500) { Toast.makeText(this, "That trim is too short.", Toast.LENGTH_SHORT).show(); return; }
                    new Thread(() -> {
                        try {
                            // mono samples copied to both stereo channels
                            short[] pcm = new short[(i1 - i0) * 2];
                            for (int i = i0; i < i1; i++) {
                                short sh = (short) Math.max(-32767f, Math.min(32767f, s[i] * 32767f));
                                pcm[(i - i0) * 2] = sh; pcm[(i - i0) * 2 + 1] = sh;
                            }
                            // The trim goes to a new file named with " (trimmed)". The original
                            // take is left untouched, and the new one keeps its sample rate.
                            File out = new File(f.getParentFile(), f.getName().replace(".wav", "") + " (trimmed).wav");
                            WavFile.write(out, pcm, Takes.sampleRateOf(f), 2);
                            ui.post(() -> { Toast.makeText(this, "Trimmed take saved.", Toast.LENGTH_SHORT).show(); showRecordings(); });
                        } catch (Throwable t) { ui.post(() -> Toast.makeText(this, "Trim failed.", Toast.LENGTH_SHORT).show()); }
                    }, "trim").start();
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * The take is read and encoded off the main thread. The result is shared only when encode
     * reports success.
     */
    private void exportM4a(final File f) {
        Toast.makeText(this, "Encoding M4A...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            float[] s = Takes.readMono(f);
            // The output name comes from swapping ".wav" for ".m4a", in the takes directory.
            File out = new File(Takes.dir(this), f.getName().replace(".wav", ".m4a"));
            boolean ok = M4aExport.encode(out, s, Takes.sampleRateOf(f));
            ui.post(() -> {
                if (ok) shareFile(out, "audio/mp4");
                else Toast.makeText(this, "M4A export is not available on this phone.", Toast.LENGTH_LONG).show();
            });
        }, "m4a").start();
    }

    private void shareFile(File f, String mime) {
        try {
            // Only the "takes" key and the file name reach ShareProvider; the file's folder is not
            // passed.
            Uri uri = ShareProvider.uriFor(this, "takes", f.getName());
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this flag, the receiving app could not open the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Share " + f.getName()));
        } catch (Throwable t) { Toast.makeText(this, "Sharing is not available for that file.", Toast.LENGTH_SHORT).show(); }
    }

    // ---------------- Bassline Creator ----------------

    private static final int[] STEP_VALUES = {SILENT, 0, 3, 4, 7, 10, 12}; // rest, root, m3, M3, 5th, m7, oct

    /**
     * Replaces the recordings view with the sequencer grid and its controls. It builds fresh step
     * buttons and stores them in stepButtons for later relabelling.
     */
    private void showCreator() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF7EFDD);
        root.addView(Ui.header(this, "Bassline Creator", "Sixteen steps - tap a step to change its note", true));
        ScrollView sv = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 20));
        sv.addView(body);

        LinearLayout grid = Ui.card(this);
        grid.addView(Ui.heading(this, "Your line"));
        for (int row = 0; row < 2; row++) {
            LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 8; i++) {
                // Two rows of eight map to indices 0..15. Row 1, column 3 gives 1 * 8 + 3 = 11.
                final int idx = row * 8 + i;
                Button b = Ui.quietButton(this, stepLabel(idx));
                // The step value changes first and the button is then relabelled from the new
                // value.
                b.setOnClickListener(v -> { cycleStep(idx); b.setText(stepLabel(idx)); });
                stepButtons[idx] = b;
                r.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            grid.addView(r);
        }
        creatorInfo = Ui.small(this, "Root " + BassData.noteName(creatorRoot) + " - " + creatorBpm + " BPM - drums " + (creatorDrums ? "on" : "off"), 0xFF5A6478);
        grid.addView(creatorInfo);
        body.addView(grid, Ui.cardParams(this, 10));

        LinearLayout ctrls = Ui.card(this);
        LinearLayout r1 = new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL);
        Button play = Ui.goldButton(this, "Play");
        // startCreator replaces this listener with one that also puts the label back to "Play" on
        // stop.
        play.setOnClickListener(v -> { if (creatorPlaying) stopCreator(); else startCreator(play); });
        rootButton = Ui.navyButton(this, "Root: " + BassData.noteNameNoOctave(creatorRoot));
        // Steps up one semitone and wraps from 40 back to 24. Every label is refreshed because the
        // note names depend on the root.
        rootButton.setOnClickListener(v -> { creatorRoot = creatorRoot >= 40 ? 24 : creatorRoot + 1; refreshCreatorInfo(); });
        r1.addView(play); r1.addView(rootButton);
        ctrls.addView(r1);
        LinearLayout r2 = new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        Button slower = Ui.quietButton(this, "Tempo -");
        // Tempo moves in steps of 4 within 50..180, so 52 − 4 gives 50. A playing loop recomputes
        // its step length each step, so a change is heard right away.
        slower.setOnClickListener(v -> { creatorBpm = Math.max(50, creatorBpm - 4); refreshCreatorInfo(); });
        Button faster = Ui.quietButton(this, "Tempo +");
        faster.setOnClickListener(v -> { creatorBpm = Math.min(180, creatorBpm + 4); refreshCreatorInfo(); });
        Button drums = Ui.quietButton(this, "Drums on/off");
        drums.setOnClickListener(v -> { creatorDrums = !creatorDrums; refreshCreatorInfo(); });
        Button clear = Ui.quietButton(this, "Clear");
        // Clearing only turns every step into a rest; root, tempo and drums stay as they are.
        clear.setOnClickListener(v -> { for (int i = 0; i < 16; i++) { steps[i] = SILENT; stepButtons[i].setText(stepLabel(i)); } });
        r2.addView(slower); r2.addView(faster); r2.addView(drums); r2.addView(clear);
        ctrls.addView(r2);
        LinearLayout r3 = new LinearLayout(this); r3.setOrientation(LinearLayout.HORIZONTAL);
        Button save = Ui.navyButton(this, "Save line");
        save.setOnClickListener(v -> saveLine());
        Button loadLine = Ui.navyButton(this, "My lines");
        loadLine.setOnClickListener(v -> loadLine());
        Button midi = Ui.navyButton(this, "Export MIDI");
        midi.setOnClickListener(v -> exportLineMidi());
        r3.addView(save); r3.addView(loadLine); r3.addView(midi);
        ctrls.addView(r3);
        Button back = Ui.quietButton(this, "Back to Recordings");
        // Playback is stopped before leaving, so the loop does not keep sounding behind the
        // recordings screen.
        back.setOnClickListener(v -> { stopCreator(); showRecordings(); });
        ctrls.addView(back);
        body.addView(ctrls, Ui.cardParams(this, 12));

        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        root.post(() -> { try { if (!engine.isRunning()) engine.start(); } catch (Throwable ignored) {} });
    }

    /**
     * Each label is the step number, a line break, then the note name or "-". Index 12 holding 7
     * with root 28 shows "13" over the name of note 35.
     */
    private String stepLabel(int i) {
        int v = steps[i];
        if (v == SILENT) return (i + 1) + "\n-";
        return (i + 1) + "\n" + BassData.noteNameNoOctave(creatorRoot + v);
    }

    private void cycleStep(int i) {
        int cur = steps[i];
        int idx = 0;
        // Uses the last table entry equal to the current value. A value outside the table, such as
        // one from a loaded line, leaves idx at 0, so the next tap gives the root.
        for (int k = 0; k < STEP_VALUES.length; k++) if (STEP_VALUES[k] == cur) idx = k;
        // Advances one entry and wraps. 4 (entry 3) becomes 7, and 12 (the last entry) wraps to
        // the rest.
        steps[i] = STEP_VALUES[(idx + 1) % STEP_VALUES.length];
        // audition the new note
        if (steps[i] != SILENT && engine.isRunning())
            engine.noteOn(creatorRoot + steps[i], 0.85f);
    }

    /**
     * Guards against nulls because the info text and the buttons only exist after showCreator has
     * run.
     */
    private void refreshCreatorInfo() {
        if (creatorInfo != null) creatorInfo.setText("Root " + BassData.noteName(creatorRoot) + " - " + creatorBpm + " BPM - drums " + (creatorDrums ? "on" : "off"));
        if (rootButton != null) rootButton.setText("Root: " + BassData.noteNameNoOctave(creatorRoot));
        for (int i = 0; i < 16; i++) if (stepButtons[i] != null) stepButtons[i].setText(stepLabel(i));
    }

    private void startCreator(final Button playBtn) {
        // The sequencer refuses to start, with a toast, when the engine cannot run.
        if (!engine.isRunning() && !engine.start()) { Toast.makeText(this, BassEngine.SOUND_NOTICE, Toast.LENGTH_LONG).show(); return; }
        creatorPlaying = true; playBtn.setText("Stop");
        creatorThread = new Thread(() -> {
            // s is the current step, 0..15. It wraps to 0 after step 15, so the pattern loops
            // until creatorPlaying goes false.
            int s = 0;
            while (creatorPlaying) {
                // Over each 16 steps, drum 0 sounds on steps 0 and 8, drum 1 on steps 4 and 12,
                // and drum 2 on every even step.
                if (creatorDrums) {
                    if (s % 8 == 0) engine.drumHit(0);
                    if (s % 8 == 4) engine.drumHit(1);
                    if (s % 2 == 0) engine.drumHit(2);
                }
                // steps is read live on every pass, so taps made while playing are heard the next
                // time round.
                if (steps[s] != SILENT) engine.noteOn(creatorRoot + steps[s], 0.88f);
                // Each step is a sixteenth note: 60000 / BPM / 4. At 100 BPM that is 150 ms.
                long step = (long) (60000.0 / creatorBpm / 4.0); // sixteenths
                // An interrupt during the sleep ends the thread at once instead of waiting out the
                // step.
                try { Thread.sleep(step); } catch (InterruptedException e) { return; }
                s = (s + 1) % 16;
            }
        }, "creator");
        creatorThread.start();
        playBtn.setOnClickListener(v -> {
            if (creatorPlaying) { stopCreator(); playBtn.setText("Play"); }
            else startCreator(playBtn);
        });
    }

    /**
     * Clearing the flag ends the loop, and the interrupt cuts a pending sleep short. Calling this
     * with no thread ever started does nothing harmful.
     */
    private void stopCreator() {
        creatorPlaying = false;
        if (creatorThread != null) creatorThread.interrupt();
    }

    /**
     * Stores name, root, bpm and the 16 step values, with rests as -99. The drums setting is not
     * saved.
     */
    private JSONObject lineJson(String name) throws Exception {
        JSONObject o = new JSONObject(); o.put("name", name); o.put("root", creatorRoot); o.put("bpm", creatorBpm);
        JSONArray a = new JSONArray(); for (int s : steps) a.put(s); o.put("steps", a);
        return o;
    }

    private void saveLine() {
        final EditText in = new EditText(this); in.setHint("Bassline name");
        new AlertDialog.Builder(this).setTitle("Save bassline").setView(in)
                .setPositiveButton("Save", (d, w) -> {
                    // A blank name closes the dialog without saving.
                    String n = in.getText().toString().trim();
                    if (n.isEmpty()) return;
                    try { Prefs.saveBassline(lineJson(n)); Toast.makeText(this, "Saved \"" + n + "\".", Toast.LENGTH_SHORT).show(); }
                    catch (Throwable t) { Toast.makeText(this, "Could not save that line.", Toast.LENGTH_SHORT).show(); }
                }).setNegativeButton("Cancel", null).show();
    }

    private void loadLine() {
        final List<String> names = Prefs.basslineNames();
        if (names.isEmpty()) { Toast.makeText(this, "No saved basslines yet.", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this).setTitle("My basslines")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    JSONObject o = Prefs.bassline(names.get(which));
                    if (o == null) return;
                    try {
                        // Missing fields fall back to root 28 and 100 BPM.
                        creatorRoot = o.optInt("root", 28); creatorBpm = o.optInt("bpm", 100);
                        JSONArray a = o.getJSONArray("steps");
                        // At most 16 entries are copied. If the array is shorter, the remaining
                        // steps keep their current values, and non-integer entries become rests.
                        // Any error is swallowed, leaving whatever was copied.
                        for (int i = 0; i < 16 && i < a.length(); i++) steps[i] = a.optInt(i, SILENT);
                        refreshCreatorInfo();
                    } catch (Throwable ignored) {}
                }).show();
    }

    /** write the line as a two-bar MIDI file and share it */
    private void exportLineMidi() {
        new Thread(() -> {
            try {
                List<MidiFile.Ev> ev = new ArrayList<>();
                long stepMs = (long) (60000.0 / creatorBpm / 4.0);
                for (int bar = 0; bar < 2; bar++)
                    for (int s = 0; s < 16; s++) {
                        if (steps[s] == SILENT) continue;
                        long t0 = (bar * 16L + s) * stepMs;
                        int note = creatorRoot + steps[s];
                        ev.add(new MidiFile.Ev(t0, note, true, 0.88f));
                        ev.add(new MidiFile.Ev(t0 + stepMs - 20, note, false, 0f));
                    }
                // Every export writes to the same fixed name in the takes directory.
                File out = new File(Takes.dir(this), "bassline.mid");
                MidiFile.write(out, ev, creatorBpm);
                ui.post(() -> shareFile(out, "audio/midi"));
            } catch (Throwable t) { ui.post(() -> Toast.makeText(this, "MIDI export failed.", Toast.LENGTH_SHORT).show()); }
        }, "midi-export").start();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The sequencer thread is stopped and the player released, so neither outlives the screen.
        stopCreator();
        try { if (player != null) player.release(); } catch (Throwable ignored) {}
        // An unfinished recording is stopped and its backing cleared, but its segment files are
        // not joined into a take.
        if (recording) { engine.stopTap(); engine.clearBacking(); }
    }
}
