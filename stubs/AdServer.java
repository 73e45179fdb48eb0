/*
 * A plain stand-in for the ad server, not the real service: it answers the SDK's pop-ad,
 * pull-notification, log and report requests from what each request carries, keeps and
 * prints every hit, and plays a third party and its back URL for RequestGeneralAd's relay.
 * Run alone: java stubs/AdServer.java PORT (it listens on loopback only).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdServer {

    /** The SDK's AES key (Util.encryptInternal's callers pass it). */
    static final String KEY = "<ENCRYPTION_KEY>";
    static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mOQ63gKRwzEcQB1whixaofVswAAAABJRU5ErkJggg==");

    /** Every hit, as "METHOD path what-it-carried" (decrypted where it was encrypted). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final AtomicInteger ads = new AtomicInteger();
    final AtomicInteger pushes = new AtomicInteger();
    final HttpServer server;

    /** Listens on loopback; port 0 takes a free one. */
    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base address to give the SDK's server setting. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ad server stand-in at " + new AdServer(Integer.parseInt(args[0])).url());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = decodeForm(query == null ? body : query + "&" + body);
        String request = form.containsKey("requestJson") ? decrypt(form.get("requestJson")) : form.toString();
        record(exchange.getRequestMethod() + " " + path + " " + request);

        int n = (path.equals("/pull") ? pushes : ads).incrementAndGet();
        String answer;
        String type = "application/json";
        if (path.equals("/popad") && field(request, "locationID").endsWith("_2")) {
            answer = "{\"pvid\":\"pv" + n + "\",\"width\":300,\"height\":250,\"page\":\"<html><body>"
                    + "<a href='" + base + "/landing/" + n + "'>ad " + n + " for "
                    + field(request, "appKey") + "</a></body></html>\"}";
        } else if (path.equals("/popad") && field(request, "locationID").endsWith("_1")) {
            answer = "{\"pvid\":\"pv" + n + "\",\"src\":\"" + base + "/image.png\",\"page\":\"<html><body>"
                    + "<img src='" + base + "/image.png'/></body></html>\"}";
        } else if (path.equals("/pull")) {
            answer = "{\"pushId\":\"" + n + "\",\"isShow\":\"1\",\"shouldVibrate\":1,\"syncAfter\":600000,"
                    + "\"titleBeforeExpand\":\"Notice " + n + "\",\"description\":\"News for "
                    + field(request, "appKey") + "\",\"webViewActivityHasHead\":1,"
                    + "\"showReportUrl\":[{\"ReportUrl\":\"" + base + "/report/show/" + n + "\",\"ReportTime\":0}],"
                    + "\"clickReportUrl\":[\"" + base + "/report/click/" + n + "\"],"
                    + (n % 2 == 1
                    ? "\"clickType\":\"InApp\",\"clickUrl\":\"" + base + "/landing/" + n + "\"}"
                    : "\"isDownApp\":\"1\",\"downloadUrl\":\"" + base + "/app" + n + ".apk\"}");
        } else if (path.equals("/thirdparty")) {
            answer = "third party ad " + n + " for " + form;
            type = "text/plain";
        } else if (path.equals("/back")) {
            answer = "{\"PVID\":\"pv" + n + "\",\"Detail\":{\"IsShow\":1,\"Url\":\"" + base + "/banner/" + n
                    + "\",\"Proverb\":\"" + form.get("ra").replace("\"", "'") + "\",\"SyncAfter\":120,"
                    + "\"NavigateType\":\"InApp\",\"Width\":320,\"height\":50}}";
        } else if (path.equals("/image.png")) {
            send(exchange, "image/png", IMAGE);
            return;
        } else {
            // logs, report hits, landing pages, downloads
            answer = path.equals("/log") ? "ok" : "<html><body>page " + path + "</body></html>";
            type = path.equals("/log") ? "text/plain" : "text/html";
        }
        send(exchange, type, answer.getBytes(StandardCharsets.UTF_8));
    }

    void record(String hit) {
        received.add(hit);
        System.out.println("[ad server] " + hit);
    }

    static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String decrypt(String hex) {
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "undecryptable " + hex;
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
