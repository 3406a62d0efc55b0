package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ZT speech server behind http://speech.example:87/speechtrans/servlet, which
 * CyvoMexRecognizer posts its Opus frames to. A small HTTP server on 127.0.0.1; point the JVM's
 * proxy at it (http.proxyHost=127.0.0.1, http.proxyPort=its port) and the code's URL stays. Each
 * POST body is length-prefixed frames (one length byte, then the frame); the first answer of a
 * session sets its cookie, and the request marked z=1 is answered with the text of all the
 * session's frames: one word a voiced stretch (a run of Opus packets of voice size), the numeral
 * of its length in tenths of a second. Run alone: mvn -q exec:java -Dexec.classpathScope=compile
 * -Dexec.mainClass=stubs.SpeechServer -Dexec.args=PORT.
 */
public class SpeechServer {

    private static final String NUMERALS = "一二三四五六七八九十";
    /** Opus packets of 20 ms of voice at 16 kHz are larger than this; silence is about 8 bytes. */
    private static final int VOICE_PACKET = 20;

    private final HttpServer server;
    private final Map<String, List<byte[]>> sessions = new ConcurrentHashMap<>();
    /** How many POSTs it took. */
    public volatile int requests;

    public SpeechServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/speechtrans/servlet", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        List<byte[]> frames = cookie == null ? null : sessions.get(cookie);
        if (frames == null) {
            cookie = "ZTSESSION=" + UUID.randomUUID().toString().replace("-", "");
            frames = new ArrayList<>();
            sessions.put(cookie, frames);
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/speechtrans");
        }
        try (InputStream body = exchange.getRequestBody()) {
            int length;
            while ((length = body.read()) >= 0) {
                frames.add(body.readNBytes(length));
            }
        }
        byte[] answer = new byte[0];
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.contains("z=1")) {
            sessions.remove(cookie);
            answer = text(frames).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** One word a voiced stretch: at least 3 voice packets, ended by 5 silent ones or the end. */
    static String text(List<byte[]> frames) {
        StringBuilder text = new StringBuilder();
        int voiced = 0;
        int silent = 0;
        for (int i = 0; i <= frames.size(); i++) {
            boolean voice = i < frames.size() && frames.get(i).length > VOICE_PACKET;
            if (voice) {
                voiced++;
                silent = 0;
                continue;
            }
            silent++;
            if ((silent >= 5 || i == frames.size()) && voiced > 0) {
                if (voiced >= 3) {
                    int tenths = Math.max(1, Math.min(NUMERALS.length(), Math.round(voiced * 20 / 100f)));
                    text.append(NUMERALS.charAt(tenths - 1));
                }
                voiced = 0;
            }
        }
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        SpeechServer server = new SpeechServer(Integer.parseInt(args[0]));
        System.out.println("speech server at 127.0.0.1:" + server.port());
    }
}
