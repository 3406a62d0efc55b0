package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the token service behind HisenseLive's getToken: a small HTTP server on 127.0.0.1
 * that answers GET /api/auth/token?appkey=KEY with {"token": ...}, one token issued per app key
 * (the same key gets the same token again), and 400 without a key. Its address is the room's
 * serverUrl. Run alone: mvn -q exec:java -Dexec.classpathScope=compile
 * -Dexec.mainClass=stubs.TokenService -Dexec.args=PORT.
 */
public class TokenService {

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public TokenService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/auth/token", this::handle);
        server.start();
    }

    /** The serverUrl that rooms name. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String appKey = VersionService.query(exchange, "appkey");
        if (appKey == null || appKey.isEmpty()) {
            VersionService.send(exchange, 400, "application/json",
                    "{\"error\":\"appkey missing\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = tokens.computeIfAbsent(appKey, key -> UUID.randomUUID().toString().replace("-", ""));
        VersionService.send(exchange, 200, "application/json",
                ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("token service at " + new TokenService(Integer.parseInt(args[0])).url());
    }
}
