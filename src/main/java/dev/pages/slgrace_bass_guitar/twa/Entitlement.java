package dev.pages.slgrace_bass_guitar.twa;

import android.content.Context;

/**
 * Applies purchases after Paystack verifies them: ad-free ownership and
 * owned packs are written to Prefs and mirrored into HouseAds.AD_FREE.
 */
public final class Entitlement {
    private Entitlement() {}

    public interface Done { void onDone(boolean granted); }

    /** Mirror the stored ad-free flag into HouseAds. */
    public static void syncAds(Context c) {
        // Any failure reading the stored flag leaves HouseAds.AD_FREE at its current value.
        try { new Prefs(c); HouseAds.AD_FREE = Prefs.adFree(); } catch (Throwable ignored) {}
    }

    public static boolean adFree(Context c) { new Prefs(c); return Prefs.adFree(); }

    public static void activateAdFree(Context c, String ref, String email) {
        new Prefs(c);
        Prefs.setAdFree(true);
        Prefs.setAdFreeRef(ref);
        if (email != null && !email.isEmpty()) Prefs.setAdFreeEmail(email);
        // Clearing the pending purchase makes a later recheckPending report false without another
        // verification.
        Prefs.setPendingRef(""); Prefs.setPendingKind("");
        HouseAds.AD_FREE = true;
    }

    /** Remember a purchase in progress so it can be verified later. */
    public static void beginPending(Context c, String kind, String ref) {
        new Prefs(c);
        Prefs.setPendingKind(kind);
        Prefs.setPendingRef(ref);
    }

    /**
     * Verify the pending purchase and grant it according to its kind
     * ("adfree" or "pack:<id>"). Calls done(true) if granted.
     */
    public static void recheckPending(Context c, Done done) {
        new Prefs(c);
        String ref = Prefs.pendingRef();
        String kind = Prefs.pendingKind();
        if (ref == null || ref.isEmpty()) { if (done != null) done.onDone(false); return; }
        // Kind and ref are read before the call, so the callback applies what was pending at the
        // time of the request.
        PaystackClient.verify(ref, (ok, status, err) -> {
            if (ok) {
                if ("adfree".equals(kind)) {
                    activateAdFree(c, ref, Prefs.adFreeEmail());
                } else if (kind != null && kind.startsWith("pack:")) {
                    // Drops the five-character "pack:" prefix, e.g. "pack:xyz" gives pack id
                    // "xyz".
                    String pk = kind.substring(5);
                    Prefs.setPackOwned(pk, true); Prefs.setPackRef(pk, ref);
                    Prefs.setPendingRef(""); Prefs.setPendingKind("");
                } else {
                    activateAdFree(c, ref, Prefs.adFreeEmail());
                }
                if (done != null) done.onDone(true);
            } else {
                // Only these final statuses discard the pending purchase; any other failure keeps
                // it so it can be checked again later.
                if ("failed".equals(status) || "abandoned".equals(status) || "reversed".equals(status)) {
                    Prefs.setPendingRef(""); Prefs.setPendingKind("");
                }
                if (done != null) done.onDone(false);
            }
        });
    }

    /** Verify a pasted reference and apply it based on what was purchased. */
    public static void verifyRestore(Context c, String ref, String email, Done done) {
        PaystackClient.verifyDetailed(ref, (ok, adFree, pack, err, status) -> {
            if (!ok) { if (done != null) done.onDone(false); return; }
            // Ad-free takes precedence; a pack is only recorded when the purchase is not ad-free
            // and names a pack.
            if (adFree) activateAdFree(c, ref, email);
            else if (pack != null && !pack.isEmpty()) {
                new Prefs(c);
                Prefs.setPackOwned(pack, true); Prefs.setPackRef(pack, ref);
            }
            if (done != null) done.onDone(true);
        });
    }
}
