/*
 * Runs PremiumActivity's purchase flow against a local PaymentServer, whose base URL reaches the
 * app through the paystack.base system property. The buy helper presses one of the Buy buttons and
 * answers the email dialog. The checkout helper waits for a VIEW intent to the server's checkout
 * page and reads the pending reference from Prefs. The tests then set the server-side purchase to
 * paid and check that confirm and restore grant ownership only after that. They also check that an
 * empty email brings the server's message without opening checkout.
 */
package dev.pages.slgrace_bass_guitar.twa;

import static dev.pages.slgrace_bass_guitar.twa.Rig.answer;
import static dev.pages.slgrace_bass_guitar.twa.Rig.click;
import static dev.pages.slgrace_bass_guitar.twa.Rig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;

/** Premium against the payment stand-in; only this test marks a purchase paid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * Static, so one server serves every test of the class; it and the property are created on the
     * first setUp only.
     */
    private static PaymentServer server;
    private Application app;

    @Before public void setUp() throws Exception {
        if (server == null) {
            server = new PaymentServer(0);
            // Set before the first screen of the class opens, so every checkout URL starts with
            // this base.
            System.setProperty("paystack.base", server.base());
        }
        app = RuntimeEnvironment.getApplication();
        Prefs.init(app);
        // Reset on each test because the restore test turns this static flag on, and it would
        // otherwise carry into later tests.
        HouseAds.AD_FREE = false;
    }

    /** Buy on offer n (0 and 1 the packs, 2 ad-free) with this email. */
    private static void buy(PremiumActivity a, int n, String email) {
        // Only buttons labelled Buy, in tree order, so n counts offers from the top.
        List<Button> buys = Rig.all(a.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals("Buy")).collect(Collectors.toList());
        buys.get(n).performClick();
        // Lets the click's posted work run so the email dialog exists before answer fills it.
        shadowOf(Looper.getMainLooper()).idle();
        answer(email);
    }

    /** Waits for the checkout page to open and returns the purchase left pending. */
    private static String checkout(PremiumActivity a) throws Exception {
        Intent[] i = new Intent[1];
        // waitFor keeps running the main looper until the activity has started an intent, which
        // arrives only after the server has answered.
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, i[0].getAction());
        assertTrue(i[0].getDataString(), i[0].getDataString().startsWith(server.base() + "/checkout/"));
        // The pending reference is the key of server.purchases, as the lookups in the tests show.
        return Prefs.pendingRef();
    }

    private static void toast(String text) throws Exception { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void aPackIsOwnedOnlyOnceTheServerSaysItIsPaid() throws Exception {
        PremiumActivity a = Rig.open(PremiumActivity.class);
        buy(a, 1, "bass@example.com");
        String ref = checkout(a);
        assertEquals("pack:masterpack", Prefs.pendingKind());
        assertTrue(server.purchases.containsKey(ref));

        click(a, "I have paid - confirm");
        toast("That payment has not been confirmed yet.");
        assertFalse(Prefs.packOwned(BassData.PACK_MASTER));
        // A check that fails leaves the reference pending, so a later confirm can still succeed.
        assertEquals("still pending", ref, Prefs.pendingRef());

        // Marking the server's record paid is the only change before the second confirm, so
        // ownership must come from it.
        server.purchases.get(ref).status = "paid";
        click(a, "I have paid - confirm");
        toast("Payment confirmed - it is yours.");
        assertTrue(Prefs.packOwned(BassData.PACK_MASTER));
        assertEquals("", Prefs.pendingRef());
        // After reopening, exactly one offer shows Owned.
        assertEquals(1, Rig.all(Rig.open(PremiumActivity.class).getWindow().getDecorView(), android.widget.TextView.class).stream()
                .filter(t -> t.getText().toString().equals("Owned")).count());

        BassEngine engine = Rig.quietEngine(app);
        click(Rig.open(FxActivity.class), "Choose a preset");
        Rig.choose(11);
        // With the pack owned, choosing preset 11 loads its values instead of opening
        // PremiumActivity.
        assertArrayEquals(BassData.FX_PRESETS[11].v, engine.fx.snapshot(), 0f);
    }

    @Test public void aPaidPurchaseIsRestoredByItsReference() throws Exception {
        PremiumActivity a = Rig.open(PremiumActivity.class);
        buy(a, 2, "me@example.com");
        String ref = checkout(a);
        assertEquals("adfree", Prefs.pendingKind());
        server.purchases.get(ref).status = "paid";

        click(a, "Restore a purchase");
        // A reference the server does not know is refused even with the matching email.
        answer("BG-none", "me@example.com");
        toast("That reference could not be confirmed.");
        assertFalse(Prefs.adFree());

        click(a, "Restore a purchase");
        answer(ref, "me@example.com");
        toast("Purchase restored.");
        // One successful restore updates Entitlement, the HouseAds flag and the stored email
        // together.
        assertTrue(Entitlement.adFree(app));
        assertTrue(HouseAds.AD_FREE);
        assertEquals("me@example.com", Prefs.adFreeEmail());
    }

    @Test public void anEmptyEmailIsRefusedByTheServerWithItsMessage() throws Exception {
        PremiumActivity a = Rig.open(PremiumActivity.class);
        buy(a, 0, "");
        toast("An email address is required.");
        // The refusal ends the flow before checkout: no intent is started and no reference is left
        // pending.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", Prefs.pendingRef());
    }
}
