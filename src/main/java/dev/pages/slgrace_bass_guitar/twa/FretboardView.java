package dev.pages.slgrace_bass_guitar.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The bass fretboard: strings as rows, frets as columns, inlay dots, fret
 * numbers and optional note names. Multi-touch: every pointer plays the cell
 * under it, and dragging onto a new cell plays that cell.
 */
public final class FretboardView extends View {

    public interface CellListener {
        /** A cell was pressed. velocity is 0..1 from pressure/finger size. */
        void onCell(int stringIndex, int fret, int midi, float velocity);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BassEngine engine;
    private CellListener listener;
    /**
     * Holds MIDI numbers, so every cell with the same pitch lights up, even on different strings.
     */
    private final Set<Integer> lit = new HashSet<>();
    /** active pointers: pointerId -> {string, fret}, for drag tracking. */
    private final Map<Integer, float[]> pointers = new HashMap<>();

    public FretboardView(Context c) {
        super(c);
        setBackgroundColor(0xFF0B1730);
        text.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setEngine(BassEngine e) { this.engine = e; }
    public void setCellListener(CellListener l) { this.listener = l; }

    public void setLit(int midi, boolean on) {
        if (on) lit.add(midi); else lit.remove(midi);
        // postInvalidate allows this to be called from a non-UI thread.
        postInvalidate();
    }

    // -- geometry: row index 0 = top of screen -----------------------------

    private int[] rowsTopFirst() {
        int strings = Prefs.strings();
        BassData.Tuning[] presets = BassData.tuningsFor(strings);
        int idx = Prefs.tuningIdx();
        // An index past the presets selects the custom tuning, drawn over a copy of the last
        // preset so the preset array is not altered.
        int[] open = presets[Math.min(idx, presets.length - 1)].open.clone();
        String custom = Prefs.customTuning();
        // The custom list only applies when its count matches the string count; otherwise the
        // preset stays.
        if (idx >= presets.length && !custom.isEmpty()) {
            try {
                String[] parts = custom.split(",");
                if (parts.length == strings) {
                    // Parsed into a copy, so an entry that is not a number leaves the whole preset.
                    int[] parsed = new int[strings];
                    for (int i = 0; i < strings; i++)
                        parsed[i] = Integer.parseInt(parts[i].trim());
                    open = parsed;
                }
            } catch (Throwable ignored) {}
        }
        // display row 0 = top. Right-handed reverses the tuning order,
        // left-handed keeps it.
        int[] out = new int[strings];
        boolean lh = Prefs.leftHanded();
        for (int r = 0; r < strings; r++)
            out[r] = lh ? open[r] : open[strings - 1 - r];
        return out;
    }

    /** MIDI for a display cell, or -1 if the row is out of range. */
    public int midiAt(int row, int fret) {
        int[] rows = rowsTopFirst();
        if (row < 0 || row >= rows.length) return -1;
        // The fret is not range-checked; only the row is.
        return rows[row] + fret;
    }

    /** With the window starting at fret 0 there is an extra open-string
     *  column 0 followed by the shown frets; otherwise column 0 is the
     *  window's first fret (fretWindowStart). colFret() maps a column to its
     *  fret (-1 = open) for both drawing and touch hit-testing. */
    private int colCount() {
        // With 12 frets shown: window start 0 gives 13 columns, window start 5 gives 12.
        return Prefs.fretsShown() + (Prefs.fretWindowStart() == 0 ? 1 : 0);
    }
    private int colFret(int col) {
        int start = Prefs.fretWindowStart();
        // Start 0 maps column 0 to -1 (open) and column c to fret c; start 5 maps column 0 to fret 5.
        return start == 0 ? (col == 0 ? -1 : col) : start + col;
    }

    @Override protected void onDraw(Canvas g) {
        super.onDraw(g);
        int w = getWidth(), h = getHeight();
        // Skips drawing before layout, which would otherwise divide by a zero width or height.
        if (w <= 0 || h <= 0) return;
        int[] rows = rowsTopFirst();
        int R = rows.length;
        int shown = colCount();
        float cw = w / (float) shown;        // fret column width
        float rh = h / (float) R;            // string row height
        int win = Prefs.fretWindowStart();

        // fretboard wood strip
        paint.setColor(0xFF2A1B12);
        g.drawRect(0, 0, w, h, paint);

        // inlay dots at 3 5 7 9 15 17 19 21, pairs at 12 and 24
        paint.setColor(0x55F7EFDD);
        for (int c = 0; c < shown; c++) {
            int fret = colFret(c);
            if (fret == 12 || fret == 24) {
                g.drawCircle(c * cw + cw * 0.5f, rh * 0.28f, rh * 0.09f, paint);
                // Double dots sit in the top and bottom rows instead of the middle.
                g.drawCircle(c * cw + cw * 0.5f, rh * (R - 0.72f), rh * 0.09f, paint);
            } else if (fret == 3 || fret == 5 || fret == 7 || fret == 9
                    || fret == 15 || fret == 17 || fret == 19 || fret == 21) {
                g.drawCircle(c * cw + cw * 0.5f, h / 2f, rh * 0.09f, paint);
            }
        }

        // fret wires, the one after the open column (or the left edge of a
        // window) drawn bolder
        paint.setColor(0xFFC0C6CE);
        for (int c = 0; c <= shown; c++) {
            float x = c * cw;
            // The bold wire sits after the open column, or on the left edge when the window starts
            // above fret 0.
            boolean nut = (c == (win == 0 ? 1 : 0));
            paint.setStrokeWidth(nut ? 5f : 2f);
            g.drawLine(x, 0, x, h, paint);
        }

        // string notes on top of the wood
        boolean showNames = Prefs.noteLabels();

        // strings get thicker with their index in tuning order
        for (int r = 0; r < R; r++) {
            float cy = r * rh + rh * 0.5f;
            // Undoes the row flip so thickness follows tuning index: index 0 is 2px wide, index 3
            // is 6.8px.
            int vstr = Prefs.leftHanded() ? r : (R - 1 - r);
            paint.setColor(0xFFD8DCE2);              // string
            paint.setStrokeWidth(2f + vstr * 1.6f);
            g.drawLine(0, cy, w, cy, paint);
            for (int c = 0; c < shown; c++) {
                float cx = c * cw + cw * 0.5f;
                int fret = colFret(c);
                int midi = rows[r] + Math.max(0, fret);
                // The open column (-1) sounds the open string.
                if (fret < 0) midi = rows[r];        // open column
                boolean isLit = lit.contains(midi);
                boolean inScale = scalePitches != null
                    && scalePitches.contains(Math.floorMod(midi, 12));
                int pc = targetPitchClass;
                // The target matches the exact note, or every octave of targetPitchClass when that
                // is set.
                boolean isTarget = midi == targetMidi || (pc >= 0 && Math.floorMod(midi, 12) == pc);

                // Target beats lit, which beats scale membership, when a cell qualifies for
                // several.
                if (isTarget) {
                    paint.setColor(0xFFD4AF37);      // gold target
                    paint.setStyle(Paint.Style.FILL);
                    g.drawRoundRect(new RectF(cx - cw * 0.42f,
                        cy - rh * 0.42f, cx + cw * 0.42f, cy + rh * 0.42f),
                        10f, 10f, paint);
                } else if (isLit) {
                    paint.setColor(0xCC1A73E9);
                    paint.setStyle(Paint.Style.FILL);
                    g.drawRoundRect(new RectF(cx - cw * 0.42f,
                        cy - rh * 0.42f, cx + cw * 0.42f, cy + rh * 0.42f),
                        10f, 10f, paint);
                } else if (inScale) {
                    paint.setColor(0x3DD4AF37);
                    paint.setStyle(Paint.Style.FILL);
                    g.drawRoundRect(new RectF(cx - cw * 0.40f,
                        cy - rh * 0.40f, cx + cw * 0.40f, cy + rh * 0.40f), 10f, 10f, paint);
                }
                paint.setStyle(Paint.Style.FILL);

                if (showNames || inScale || isTarget) {
                    // Limited by both row height and column width so names fit narrow columns.
                    text.setTextSize(Math.min(rh * 0.34f, cw * 0.30f));
                    text.setColor(isTarget ? 0xFF14264C : 0xFFF7EFDD);
                    text.setTextAlign(Paint.Align.CENTER);
                    g.drawText(fret < 0 ? BassData.noteNameNoOctave(rows[r])
                                        : BassData.noteNameNoOctave(midi),
                               cx, cy + text.getTextSize() * 0.36f, text);
                }
            }
        }

        // fret numbers along the bottom; the open column is labelled "open"
        text.setTextSize(Math.min(16f, cw * 0.26f));
        text.setColor(0xAAFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        for (int c = 0; c < shown; c++) {
            int fret = colFret(c);
            String label = fret < 0 ? "open" : (fret == 0 ? "0" : String.valueOf(fret));
            g.drawText(label, c * cw + cw * 0.5f, h - 4f, text);
        }
    }

    // -- touch ------------------------------------------------------------

    /** Scale degrees as pitch classes, highlighted on every string.
     *  Null = no scale selected. */
    public Set<Integer> scalePitches;
    public boolean learnMode;
    public int targetMidi = -1;
    public int targetPitchClass = -1;

    @Override public boolean onTouchEvent(MotionEvent e) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return true;
        // Must match the row count used by rowsTopFirst and onDraw so touches land on the drawn
        // rows.
        int R = Prefs.strings();
        int shown = colCount();
        float cw = w / (float) shown, rh = h / (float) R;
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            int pid = e.getPointerId(idx);
            float x = e.getX(idx), y = e.getY(idx);
            // Clamping maps touches on or beyond the edges to the nearest cell.
            int row = Math.max(0, Math.min(R - 1, (int) (y / rh)));
            int col = Math.max(0, Math.min(shown - 1, (int) (x / cw)));
            int fret = colFret(col);
            // Pointers store row and fret, not column; fret -1 means the open column.
            float[] prev = pointers.get(pid);
            // a move within the same cell plays nothing new
            if (action != MotionEvent.ACTION_MOVE || prev == null
                    || prev[0] != row || prev[1] != fret) {
                pointers.put(pid, new float[]{row, fret});
                // A finger sliding off a cell lets go of that cell's note.
                if (action == MotionEvent.ACTION_MOVE) release(prev);
                float velocity = velocityOf(e, idx);
                // The open column plays as fret 0, the same pitch.
                int midi = midiAt(row, Math.max(0, fret));
                // Skips the -1 that midiAt returns for an out-of-range row.
                if (midi > 0) {
                    if (engine != null && engine.isRunning()) engine.noteOn(midi, velocity);
                    setLit(midi, true);
                    if (listener != null) listener.onCell(row, Math.max(0, fret), midi, velocity);
                }
            }
            // handle the rest of the active pointers too on MOVE
            if (action == MotionEvent.ACTION_MOVE) {
                // A move event carries every pointer, but the action index names only one, so the
                // rest are checked here.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (i == idx) continue;
                    int p2 = e.getPointerId(i);
                    int r2 = Math.max(0, Math.min(R - 1, (int) (e.getY(i) / rh)));
                    int c2 = Math.max(0, Math.min(shown - 1, (int) (e.getX(i) / cw)));
                    int f2 = colFret(c2);
                    float[] prev2 = pointers.get(p2);
                    if (prev2 != null && prev2[0] == r2 && prev2[1] == f2) continue;
                    pointers.put(p2, new float[]{r2, f2});
                    release(prev2);
                    int midi = midiAt(r2, Math.max(0, f2));
                    if (midi > 0) {
                        if (engine != null && engine.isRunning()) engine.noteOn(midi, velocityOf(e, i));
                        setLit(midi, true);
                        if (listener != null) listener.onCell(r2, Math.max(0, f2), midi, velocityOf(e, i));
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            int pid = e.getPointerId(idx);
            // Removed first so the lifting pointer does not count as still holding its own note.
            release(pointers.remove(pid));
            // A cancelled gesture lifts every finger still down.
            if (action == MotionEvent.ACTION_CANCEL)
                for (Integer p : new ArrayList<>(pointers.keySet())) release(pointers.remove(p));
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Turns off and unlights the note of a cell a pointer has left (prev: {row, fret}); null
     *  does nothing. */
    private void release(float[] prev) {
        if (prev != null) {
            int midi = midiAt((int) prev[0], Math.max(0, (int) prev[1]));
            if (midi > 0) {
                // The note is only released when no remaining pointer sits on the same pitch,
                // which can be on another string.
                boolean stillHeld = false;
                for (float[] p : pointers.values())
                    if (midiAt((int) p[0], Math.max(0, (int) p[1])) == midi) { stillHeld = true; break; }
                if (!stillHeld) {
                    if (engine != null && engine.isRunning()) engine.noteOff(midi);
                    setLit(midi, false);
                }
            }
        }
    }

    /** Touch pressure (or touch size as a fallback) turned into a velocity,
     *  scaled by the sensitivity setting, with a default when neither is
     *  available. */
    private float velocityOf(MotionEvent e, int pointerIndex) {
        float v = 0f;
        try { v = e.getPressure(pointerIndex); } catch (Throwable ignored) {}
        // Pressure outside (0.01, 1.5] is treated as unusable, and touch size is tried instead.
        if (v <= 0.01f || v > 1.5f) {
            try { float s = e.getSize(pointerIndex); if (s > 0.01f && s < 1.5f) v = s; }
            catch (Throwable ignored) {}
        }
        float sens = Prefs.sensitivity();
        // Neither reading usable: sensitivity 0.5 gives 0.55 + 0.175 = 0.725.
        if (v <= 0.01f) return 0.55f + sens * 0.35f;
        // With v = 0.5 and sensitivity 0.5: 0.25 + 0.5 × 0.95 × 0.9 ≈ 0.68, then clamped to
        // 0.1..1.
        float out = 0.25f + v * 0.95f * (0.6f + sens * 0.6f);
        return Math.max(0.1f, Math.min(1f, out));
    }
}
