package dev.pages.slgrace_bass_guitar.twa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, kept in one SharedPreferences file of the application context.
 * init (or the constructor) binds the file; every other member is static. The master volume is
 * read for every rendered sample, so it is held in a field rather than read from the file.
 */
public final class Prefs {

    private static SharedPreferences sp;
    private static volatile float masterVolume = 1f;

    public Prefs(Context c) { init(c); }

    public static void init(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("bass_prefs", Context.MODE_PRIVATE);
        masterVolume = sp.getFloat("master_volume", 1f);
    }

    public static float masterVolume() { return masterVolume; }

    // ---- fretboard ----
    public static int strings() { return sp.getInt("strings", 4); }
    public static int tuningIdx() { return sp.getInt("tuning_idx", 0); }
    /** Comma-separated open-string MIDI numbers, low to high, or "" for none. */
    public static String customTuning() { return sp.getString("custom_tuning", ""); }
    public static boolean leftHanded() { return sp.getBoolean("left_handed", false); }
    public static int fretsShown() { return sp.getInt("frets_shown", 12); }
    public static int fretWindowStart() { return sp.getInt("fret_window_start", 0); }
    public static boolean noteLabels() { return sp.getBoolean("note_labels", true); }
    public static float sensitivity() { return sp.getFloat("sensitivity", 0.5f); }

    // ---- effects ----
    public static float fxFloat(String key, float def) { return sp.getFloat("fx_" + key, def); }
    public static void setFxFloat(String key, float v) { sp.edit().putFloat("fx_" + key, v).apply(); }
    /** The house preset last loaded, or -1 once a knob has been moved by hand. */
    public static void setFxPreset(int index) { sp.edit().putInt("fx_preset", index).apply(); }

    /** A rig saved by the user: its name and the knob values by key. */
    public static final class UserPreset {
        public final String name;
        public final JSONObject data;
        public UserPreset(String name, JSONObject data) { this.name = name; this.data = data; }
    }

    /** The saved presets in the order they were saved, as a new list the caller may change. */
    public static List<UserPreset> userPresets() {
        List<UserPreset> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString("user_presets", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new UserPreset(o.getString("name"), o.getJSONObject("data")));
            }
        } catch (JSONException ignored) {}
        return out;
    }

    public static void saveUserPresets(List<UserPreset> all) throws JSONException {
        JSONArray a = new JSONArray();
        for (UserPreset p : all) a.put(new JSONObject().put("name", p.name).put("data", p.data));
        sp.edit().putString("user_presets", a.toString()).apply();
    }

    // ---- basslines ----
    private static JSONObject basslines() {
        try { return new JSONObject(sp.getString("basslines", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    /** Stores the line under its "name"; saving a name again replaces that line. */
    public static void saveBassline(JSONObject line) throws JSONException {
        JSONObject all = basslines();
        all.put(line.getString("name"), line);
        sp.edit().putString("basslines", all.toString()).apply();
    }

    public static List<String> basslineNames() {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = basslines().keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    public static JSONObject bassline(String name) { return basslines().optJSONObject(name); }

    // ---- purchases ----
    public static boolean packOwned(String id) { return sp.getBoolean("pack_owned_" + id, false); }
    public static void setPackOwned(String id, boolean b) { sp.edit().putBoolean("pack_owned_" + id, b).apply(); }
    public static void setPackRef(String id, String ref) { sp.edit().putString("pack_ref_" + id, ref).apply(); }

    public static boolean adFree() { return sp.getBoolean("ad_free", false); }
    public static void setAdFree(boolean b) { sp.edit().putBoolean("ad_free", b).apply(); }
    public static void setAdFreeRef(String ref) { sp.edit().putString("ad_free_ref", ref).apply(); }
    public static String adFreeEmail() { return sp.getString("ad_free_email", ""); }
    public static void setAdFreeEmail(String email) { sp.edit().putString("ad_free_email", email).apply(); }

    public static String pendingRef() { return sp.getString("pending_ref", ""); }
    public static void setPendingRef(String ref) { sp.edit().putString("pending_ref", ref).apply(); }
    public static String pendingKind() { return sp.getString("pending_kind", ""); }
    public static void setPendingKind(String kind) { sp.edit().putString("pending_kind", kind).apply(); }
}
