/*
 * Starts and confirms payments against a payment server over HTTP. Each public method runs its
 * request on a new background thread, parses the JSON reply and hands the outcome back through a
 * callback posted to the main thread by the shared UI handler. The init methods create a hosted
 * checkout and return its authorization URL and reference. The verify methods later take that
 * reference and report whether the server says it settled with an entitlement. Apart from that
 * handler and the base address, nothing is kept between calls.
 */
package dev.pages.slgrace_bass_guitar.twa;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Paystack hosted-page payments for the native app.
 *
 * Payments go through the server, which creates a hosted checkout page
 * and returns its authorization URL and reference. Settlement is
 * confirmed by asking the server, never decided in the client.
 */
public final class PaystackClient {

  /** The payment server; the system property paystack.base points runs and tests elsewhere. */
  private static final String BASE = System.getProperty("paystack.base", "https://payments.example");
  /**
   * Bound to the main looper, so every callback runs on the UI thread, where the caller may touch
   * views directly.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());

  /**
   * Gets either the checkout URL with its reference, or a message ready to show the user.
   */
  public interface InitCallback {
    void onReady(String authorizationUrl, String reference);
    void onError(String message);
  }

  /**
   * settled is true only when the server reports settlement plus at least one entitlement; state
   * carries the server's state or status text, "unknown", or "unreachable" on failure.
   */
  public interface VerifyCallback {
    void onResult(boolean settled, String state, String message);
  }

  private PaystackClient() {}

  /** Create an AdFree hosted-checkout. */
  public static void initAdFree(final String email, final String visitor,
                                final InitCallback cb) {
    init("app_adfree", email, visitor, null, cb);
  }

  /** Create a Pack hosted-checkout for the given pack id. */
  public static void initPack(final String email, final String visitor,
                              final String packId, final InitCallback cb) {
    init("app_pack", email, visitor, packId, cb);
  }

  /**
   * kind picks the product on the server; a null packId leaves the "pack" field out, which is how
   * AdFree requests are sent.
   */
  private static void init(final String kind, final String email,
                           final String visitor, final String packId,
                           final InitCallback cb) {
    // Network I/O must stay off the main thread, and the thread name makes this request easy to
    // spot in thread dumps.
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        body.put("email", email);
        body.put("visitor", visitor);
        body.put("source", "bassguitar-app");
        if (packId != null) body.put("pack", packId);

        URL url = new URL(BASE + "/api/payments/init-public");
        c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(12000);
        c.setReadTimeout(12000);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setDoOutput(true);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = c.getOutputStream()) { os.write(bytes); }

        int code = c.getResponseCode();
        // For status 400 and above the body comes from the error stream, so a JSON error reply can
        // still supply the message shown below.
        String text = readAll(c, code >= 400);
        JSONObject resp = new JSONObject(text);

        if (code == 200 && resp.optBoolean("", true)) {
          JSONObject data = resp.optJSONObject("data");
          // Accepts a reply wrapped as {"data":{...}} or with the fields at the top level.
          if (data == null) data = resp;
          final String url2 = data.optString("authorization_url", "");
          // "ref" wins over "reference"; if the URL or the reference is empty, even a 200 reply
          // falls through to the error path.
          final String ref = data.optString("ref", data.optString("reference", ""));
          if (!url2.isEmpty() && !ref.isEmpty()) {
            UI.post(() -> cb.onReady(url2, ref));
            return;
          }
        }
        // Takes the top-level "message", then "error.message", and if both are empty the generic
        // text below is used instead.
        final String err = resp.optString("message",
            resp.optJSONObject("error") != null
                ? resp.optJSONObject("error").optString("message", "") : "");
        UI.post(() -> cb.onError(err.isEmpty()
            ? "The payment desk could not start that payment. Nothing was charged, please try again."
            : err));
      } catch (Throwable t) {
        // Any exception lands here, including a body that is not JSON, so it is reported as a
        // connection problem.
        UI.post(() -> cb.onError("The payment desk could not be reached. Check your connection and try again; nothing was charged."));
      } finally {
        // Runs on every path, including the early return after onReady.
        if (c != null) c.disconnect();
      }
    }, "paystack-init").start();
  }

  /** Server-confirm a Paystack reference. */
  public static void verify(final String reference, final VerifyCallback cb) {
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        // The reference is URL-encoded so that characters such as "/" or spaces stay inside one
        // path segment.
        URL url = new URL(BASE + "/api/payments/verify-public/"
            + URLEncoder.encode(reference, "UTF-8"));
        c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(12000);
        c.setRequestProperty("Accept", "application/json");
        int code = c.getResponseCode();
        String text = readAll(c, code >= 400);
        JSONObject resp = new JSONObject(text);
        JSONObject data = resp.optJSONObject("data");
        if (data == null) data = resp;
        // A payment is confirmed only when the server says the ref is settled
        // AND granted an entitlement.
        boolean settled = data.optBoolean("paid", false)
            || "settled".equals(data.optString("state", ""))
            || "paid".equals(data.optString("status", ""));
        // Settlement alone is not enough: for example paid=true with adfree and pack both false
        // gives ok=false and the "not settled yet" message.
        boolean adfree = data.optBoolean("adfree", false);
        boolean pack = data.optBoolean("pack", false);
        final boolean ok = settled && (adfree || pack);
        final String state = data.optString("state", data.optString("status", "unknown"));
        final boolean okF = ok;
        UI.post(() -> cb.onResult(okF, state, okF
            ? "Payment confirmed by the server."
            : "That payment has not settled yet."));
      } catch (Throwable t) {
        // Returning state "unreachable" lets the caller tell a network failure apart from a
        // payment that has not settled.
        UI.post(() -> cb.onResult(false, "unreachable",
            "The payment desk could not be reached to confirm. Your payment is safe; try confirm again."));
      } finally {
        if (c != null) c.disconnect();
      }
    }, "paystack-verify").start();
  }

  /**
   * Same outcome as VerifyCallback, plus which entitlement was granted.
   */
  public interface DetailedCallback {
    /** packId is the settled pack id, or "" when no pack was granted. */
    void onResult(boolean settled, boolean adfree, String packId, String state, String message);
  }

  /**
   * Confirm a reference AND learn which entitlement it settled: whether
   * AdFree was granted, and the pack id when a pack was granted.
   */
  public static void verifyDetailed(final String reference, final DetailedCallback cb) {
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        URL url = new URL(BASE + "/api/payments/verify-public/"
            + URLEncoder.encode(reference, "UTF-8"));
        c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(12000);
        c.setRequestProperty("Accept", "application/json");
        int code = c.getResponseCode();
        String text = readAll(c, code >= 400);
        JSONObject resp = new JSONObject(text);
        JSONObject data = resp.optJSONObject("data");
        if (data == null) data = resp;
        boolean settled = data.optBoolean("paid", false)
            || "settled".equals(data.optString("state", ""))
            || "paid".equals(data.optString("status", ""));
        boolean adfree = data.optBoolean("adfree", false);
        boolean pack = data.optBoolean("pack", false);
        // pack_id is used both to check the product key and as the pack id handed to the callback.
        String productPack = data.optString("pack_id", "");
        // Entitlements count only when the product key is one this app knows.
        String product = data.optString("product", "");
        // Known keys are "adfree_bassguitar" or "pack_" followed by pack_id; with pack_id "slap1",
        // product "pack_slap1" counts, while "pack_other" clears both flags.
        boolean productKnown = "adfree_bassguitar".equals(product)
            || ("pack_" + productPack).equals(product);
        final boolean adfreeF = productKnown && adfree;
        final boolean packF = productKnown && pack;
        final boolean ok = settled && (adfreeF || packF);
        final String state = data.optString("state", data.optString("status", "unknown"));
        final boolean okF = ok;
        // The pack id is passed on only when the pack grant was counted; otherwise the callback
        // gets "".
        UI.post(() -> cb.onResult(okF, adfreeF, packF ? productPack : "", state,
            okF ? "Payment confirmed by the server." : "That payment has not settled yet."));
      } catch (Throwable t) {
        UI.post(() -> cb.onResult(false, false, "", "unreachable",
            "The payment desk could not be reached to confirm."));
      } finally {
        if (c != null) c.disconnect();
      }
    }, "paystack-verify-detailed").start();
  }

  /**
   * Reads the body from the error stream when error is true, otherwise from the normal stream, and
   * joins the lines without separators, which leaves JSON parsing unchanged.
   */
  private static String readAll(HttpURLConnection c, boolean error)
      throws Exception {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        error ? c.getErrorStream() : c.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) sb.append(line);
    }
    return sb.toString();
  }
}
