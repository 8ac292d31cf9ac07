/*
 * Stand-in for the payment server (a billing service, not rebuilt here). It serves the two paths
 * that PaystackClient calls, on 127.0.0.1, and keeps its purchases in memory:
 *   POST /api/payments/init-public         {kind, email, [pack]} -> a new reference and the URL
 *                                          of this server's own checkout page, or a message
 *   GET  /api/payments/verify-public/<ref> -> that purchase; its status stays "unpaid"
 *   GET  /checkout/<ref>                   -> the checkout page (it takes no payment)
 * Nothing here marks a purchase paid. Start it with: java stubs/PaymentServer.java [port]
 * and point the app at it with -Dpaystack.base=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentServer {

    /** One checkout: what it sells and its status as the server reports it. */
    public static final class Purchase {
        public final String kind, email, pack;
        public volatile String status = "unpaid";
        Purchase(String kind, String email, String pack) { this.kind = kind; this.email = email; this.pack = pack; }
    }

    public final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(System.currentTimeMillis() % 100000);
    private final HttpServer http;

    public PaymentServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/payments/init-public", this::init);
        http.createContext("/api/payments/verify-public/", this::verify);
        http.createContext("/checkout/", this::checkout);
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void init(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) { send(x, 405, "{\"status\":false,\"message\":\"POST only.\"}"); return; }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String kind = field(body, "kind"), email = field(body, "email"), pack = field(body, "pack");
        if (kind.isEmpty()) { send(x, 400, "{\"status\":false,\"message\":\"A payment kind is required.\"}"); return; }
        if (!email.contains("@")) { send(x, 400, "{\"status\":false,\"message\":\"An email address is required.\"}"); return; }
        if (!kind.equals("app_adfree") && !(kind.equals("app_pack") && !pack.isEmpty())) {
            send(x, 400, "{\"status\":false,\"message\":\"Unknown product.\"}"); return;
        }
        String ref = "BG" + next.incrementAndGet();
        purchases.put(ref, new Purchase(kind, email, pack));
        send(x, 200, "{\"status\":true,\"data\":{\"reference\":\"" + ref
                + "\",\"authorization_url\":\"" + base() + "/checkout/" + ref + "\"}}");
    }

    private void verify(HttpExchange x) throws IOException {
        String ref = x.getRequestURI().getPath().substring("/api/payments/verify-public/".length());
        Purchase p = purchases.get(ref);
        if (p == null) { send(x, 404, "{\"status\":\"failed\",\"message\":\"Unknown reference.\"}"); return; }
        String what = p.kind.equals("app_adfree")
                ? "\"product\":\"adfree_bassguitar\",\"adfree\":true"
                : "\"product\":\"pack_" + esc(p.pack) + "\",\"pack\":true,\"pack_id\":\"" + esc(p.pack) + "\"";
        send(x, 200, "{\"data\":{\"reference\":\"" + ref + "\"," + what + ",\"status\":\"" + esc(p.status) + "\"}}");
    }

    private void checkout(HttpExchange x) throws IOException {
        Purchase p = purchases.get(x.getRequestURI().getPath().substring("/checkout/".length()));
        String page = "<!doctype html><title>Checkout</title><h1>Checkout</h1><p>"
                + (p == null ? "Unknown reference." : "Stand-in checkout: it takes no payment. Status: " + esc(p.status))
                + "</p>";
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        byte[] b = page.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(p == null ? 404 : 200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** A string field of the flat JSON object that PaystackClient sends, or "". */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] args) throws IOException {
        PaymentServer s = new PaymentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Payment stand-in on " + s.base());
    }
}
