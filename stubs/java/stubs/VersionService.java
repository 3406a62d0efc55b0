/*
 * Keeps a catalog for each package name in a TreeMap keyed by version code, so the newest version
 * is always its last entry. One handler at the root path serves APK downloads under /apk/ and
 * answers a version query on any other path. A JSONException or RuntimeException in the handler
 * gives a 500 with the exception's text. TokenService also uses query and send.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app version service behind Ota (GetAppVersionAPI): a small HTTP server on
 * 127.0.0.1 that holds APK files with their version codes, texts and statuses. A GET with
 * packageName answers the newest version it holds for that app in Ota's format, or resultCode 1
 * with msg "未找到对应信息"; GET /apk/PACKAGE/CODE.apk serves the file that downUrl names.
 * Run alone: java -cp target/classes:ANDROID_JSON stubs.VersionService PORT DIR, with DIR holding
 * PACKAGE-CODE.apk files (and optional PACKAGE-CODE.txt texts).
 */
public class VersionService {

    /** One version held: its code, text, status (1 = disabled) and APK. */
    static class Version {
        final int code;
        final String content;
        final int status;
        final byte[] apk;

        Version(int code, String content, int status, byte[] apk) {
            this.code = code;
            this.content = content;
            this.status = status;
            this.apk = apk;
        }
    }

    private final Map<String, TreeMap<Integer, Version>> catalog = new ConcurrentHashMap<>();
    private final HttpServer server;

    public VersionService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of its version request. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
    }

    public void add(String packageName, int versionCode, String content, int versionStatus, byte[] apk) {
        catalog.computeIfAbsent(packageName, k -> new TreeMap<>())
                .put(versionCode, new Version(versionCode, content, versionStatus, apk));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/apk/")) {
                String[] parts = path.substring(5).split("/");
                TreeMap<Integer, Version> versions = catalog.get(parts[0]);
                Version version = versions == null ? null
                        : versions.get(Integer.parseInt(parts[1].replace(".apk", "")));
                if (version == null) {
                    send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive", version.apk);
                }
                return;
            }
            String packageName = query(exchange, "packageName");
            TreeMap<Integer, Version> versions = packageName == null ? null : catalog.get(packageName);
            JSONObject answer = new JSONObject();
            if (versions == null || versions.isEmpty()) {
                answer.put("resultCode", "1").put("msg", "未找到对应信息");
            } else {
                Version newest = versions.lastEntry().getValue();
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                answer.put("resultCode", "0").put("data", new JSONObject()
                        .put("versionCode", String.valueOf(newest.code))
                        .put("downUrl", base + "/apk/" + packageName + "/" + newest.code + ".apk")
                        .put("content", newest.content)
                        .put("versionStatus", newest.status));
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VersionService service = new VersionService(Integer.parseInt(args[0]));
        File[] files = new File(args[1]).listFiles((dir, name) -> name.endsWith(".apk"));
        for (File apk : files == null ? new File[0] : files) {
            String name = apk.getName().replace(".apk", "");
            int dash = name.lastIndexOf('-');
            File text = new File(apk.getParentFile(), name + ".txt");
            service.add(name.substring(0, dash), Integer.parseInt(name.substring(dash + 1)),
                    text.exists() ? new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8) : "",
                    0, Files.readAllBytes(apk.toPath()));
        }
        System.out.println("version service at " + service.url());
    }
}
