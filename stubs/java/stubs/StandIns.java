package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.api.ApiStandIn;

/**
 * Stand-in servers for the services the app talks to, which can't be had here: one in-process HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) at the port of the setting "stubs.port", serving
 * <pre>
 *   /api/...                the app's API (stubs.api.ApiStandIn)
 *   /tracking/{appid}/...   the tracking collector (TrackingCollector)
 *   /appconfig/version      the update server (UpdateServer)
 *   /cashier/...            the payment SDK's cashier (stubs.cashier, registered below)
 *   /wx/sns/...             WeChat's OAuth server (WeChatApi; setting "zhiwang.wx.url")
 *   /...                    any other path: a plain web page (WebPages)
 * </pre>
 * and installs the phone's key store (AndroidKeyStoreStandIn), which the fingerprint lock uses.
 * Without "stubs.port" it takes a free port and sets "stubs.port" and the four server addresses
 * ("zhiwang.api.url", "zhiwang.tracking.url", "zhiwang.upgrade.url", "zhiwang.cashier.url") where they are not
 * set yet; so it must run before the app's classes read them (URLConfig, TrackingAgent, UpgradeChecker).
 * Other settings the stand-ins read: "stubs.products" (the API's product file), "stubs.newest.version" and
 * "stubs.force.update" (the update server), "stubs.today" (the API's day, by default the machine's); the API stand-in
 * sets "safety.public.key" and "safety.salt".
 */
public class StandIns {

    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        AndroidKeyStoreStandIn.install();
        try {
            int port = Integer.parseInt(System.getProperty("stubs.port", "0"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            port = server.getAddress().getPort();
            String base = "http://127.0.0.1:" + port;
            setIfAbsent("stubs.port", String.valueOf(port));
            setIfAbsent("zhiwang.api.url", base + "/api");
            setIfAbsent("zhiwang.tracking.url", base + "/tracking/{appid}/");
            setIfAbsent("zhiwang.upgrade.url", base + "/appconfig/version");
            setIfAbsent("zhiwang.cashier.url", base + "/cashier/sdkpay/");
            setIfAbsent("zhiwang.wx.url", base + "/wx");
            server.createContext("/api/", new ApiStandIn(base));
            server.createContext("/tracking/", new TrackingCollector());
            server.createContext("/appconfig/version", new UpdateServer());
            server.createContext("/cashier/", new stubs.cashier.CashierHandler());
            server.createContext("/wx/", new WeChatApi());
            server.createContext("/", new WebPages());
            // started from a daemon thread, so its dispatcher thread is a daemon too and never keeps the VM alive
            Thread starter = new Thread(server::start, "stand-ins");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException | InterruptedException e) {
            server = null;
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    /** The address the stand-ins serve at, e.g. "http://127.0.0.1:40123". */
    public static String baseUrl() {
        start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    // --- helpers the stand-ins share ---

    /** Parameters of a request: the query string, and for POST the request headers (where RequestManager puts them). */
    public static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (header.getValue().isEmpty()) {
                    continue;
                }
                // header bytes arrive as ISO-8859-1 chars; values the app sends as UTF-8 are read back as such
                String raw = header.getValue().get(0);
                String value = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                params.putIfAbsent(header.getKey().toLowerCase(Locale.ROOT), value.contains("\uFFFD") ? raw : value);
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
