// Stand-in for the guide and live parts of an IPTV provider (Xtream Codes server or M3U host),
// which can't be had here. It serves a folder: /xmltv.php answers with the folder's xmltv.xml,
// player_api.php?action=get_live_streams with live_streams.json, and
// player_api.php?action=get_short_epg&stream_id=N&limit=L builds the short EPG of stream N from
// xmltv.xml (the stream's epg_channel_id in live_streams.json, programmes not yet ended, titles and
// descriptions in Base64). Any other path is a file of the folder (playlists, guides, streams).
// Run: java stubs/GuideProvider.java FOLDER [port]   (127.0.0.1, default port 8093)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GuideProvider {
    public static HttpServer start(int port, Path folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (path.endsWith("/xmltv.php")) file(exchange, folder.resolve("xmltv.xml"));
                else if (path.endsWith("/player_api.php") && "get_short_epg".equals(query.get("action"))) shortEpg(exchange, folder, query);
                else if (path.endsWith("/player_api.php") && "get_live_streams".equals(query.get("action"))) file(exchange, folder.resolve("live_streams.json"));
                else file(exchange, folder.resolve(path.substring(1)).normalize());
            } catch (Exception error) {
                send(exchange, 500, String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void file(HttpExchange exchange, Path file) throws Exception {
        if (!Files.isRegularFile(file)) send(exchange, 404, new byte[0]);
        else send(exchange, 200, Files.readAllBytes(file));
    }

    private static void shortEpg(HttpExchange exchange, Path folder, Map<String, String> query) throws Exception {
        String channel = null;
        Matcher row = Pattern.compile("\\{[^{}]*\\}").matcher(Files.readString(folder.resolve("live_streams.json")));
        while (row.find()) {
            Matcher id = Pattern.compile("\"stream_id\"\\s*:\\s*\"?(\\d+)").matcher(row.group());
            Matcher epg = Pattern.compile("\"epg_channel_id\"\\s*:\\s*\"([^\"]*)\"").matcher(row.group());
            if (id.find() && id.group(1).equals(query.get("stream_id")) && epg.find()) channel = epg.group(1);
        }
        if (channel == null) { send(exchange, 200, "{\"epg_listings\":[]}".getBytes(StandardCharsets.UTF_8)); return; }
        int limit = Integer.parseInt(query.getOrDefault("limit", "4"));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        long now = System.currentTimeMillis() / 1000;
        NodeList programmes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(folder.resolve("xmltv.xml").toFile()).getElementsByTagName("programme");
        List<String> listings = new ArrayList<>();
        Base64.Encoder base64 = Base64.getEncoder();
        for (int i = 0; i < programmes.getLength() && listings.size() < limit; i++) {
            Element programme = (Element) programmes.item(i);
            if (!programme.getAttribute("channel").equals(channel)) continue;
            long start = format.parse(programme.getAttribute("start")).getTime() / 1000;
            long stop = format.parse(programme.getAttribute("stop")).getTime() / 1000;
            if (stop <= now) continue;
            listings.add("{\"epg_id\":\"" + channel + "\",\"title\":\"" + base64.encodeToString(text(programme, "title"))
                + "\",\"description\":\"" + base64.encodeToString(text(programme, "desc"))
                + "\",\"start_timestamp\":\"" + start + "\",\"stop_timestamp\":\"" + stop + "\"}");
        }
        send(exchange, 200, ("{\"epg_listings\":[" + String.join(",", listings) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] text(Element programme, String name) {
        NodeList nodes = programme.getElementsByTagName(name);
        return (nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent()).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8093, Path.of(args[0]));
        System.out.println("Guide provider stand-in serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
