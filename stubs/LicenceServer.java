// Stand-in for the licence (activation) server, which can't be had here. It answers every
// activation request (check, playlists, playlists/ack) with a refusal and the server's error text,
// so the app always stays behind its activation gate. It signs nothing and grants nothing.
// Run: java stubs/LicenceServer.java [port]   (127.0.0.1, default port 8091)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static final String REFUSAL = "This device is not activated.";

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/activation/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"error\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Licence stand-in refusing on http://127.0.0.1:" + server.getAddress().getPort() + "/v1/activation/check");
    }
}
