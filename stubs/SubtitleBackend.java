// Stand-in for the online subtitle backend (SubtitleStore's `backend`), which can't be had here.
// POST /v1/subtitles/search takes the app's query {title, type, year, season, episode, language,
// refresh} and searches a folder of .srt/.vtt files named like "Title (2004).EN.srt" or
// "Show S01E02.EN.vtt": the title words, the year, S/E numbers and the language must all match
// what the query gives. It answers {"results":[{label, language, token}]}. POST
// /v1/subtitles/download takes {"token"} and answers the file's bytes (410 once it is gone).
// Run: java stubs/SubtitleBackend.java FOLDER [port]   (127.0.0.1, default port 8094)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleBackend {
    public static HttpServer start(File folder, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/subtitles/search", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String title = words(field(body, "title")), year = field(body, "year"), language = field(body, "language");
            String season = field(body, "season"), episode = field(body, "episode");
            StringBuilder results = new StringBuilder();
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                Matcher name = Pattern.compile("(.+)\\.([A-Za-z]{2,3})\\.(srt|vtt)").matcher(file.getName());
                if (!name.matches() || title.isEmpty()) continue;
                String base = name.group(1);
                if (!(" " + words(base) + " ").contains(" " + title + " ")) continue;
                if (!language.isEmpty() && !name.group(2).equalsIgnoreCase(language)) continue;
                if (!year.isEmpty() && !base.contains(year)) continue;
                if (!season.isEmpty() || !episode.isEmpty()) {
                    Matcher code = Pattern.compile("(?i)S(\\d+)E(\\d+)").matcher(base);
                    if (!code.find() || !season.isEmpty() && Integer.parseInt(code.group(1)) != Integer.parseInt(season)
                        || !episode.isEmpty() && Integer.parseInt(code.group(2)) != Integer.parseInt(episode)) continue;
                }
                if (results.length() > 0) results.append(',');
                results.append("{\"label\":\"").append(escape(base)).append("\",\"language\":\"")
                    .append(name.group(2).toUpperCase(Locale.ROOT)).append("\",\"token\":\"").append(escape(file.getName())).append("\"}");
            }
            send(exchange, 200, ("{\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/v1/subtitles/download", exchange -> {
            String token = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "token");
            File file = new File(folder, token);
            if (token.isEmpty() || token.contains("/") || token.contains("\\") || !file.isFile()) send(exchange, 410, new byte[0]);
            else send(exchange, 200, Files.readAllBytes(file.toPath()));
        });
        server.start();
        return server;
    }

    // The value of a string or number field of the JSON body ("" when absent).
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return "";
        return (m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3)).trim();
    }

    static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8094);
        System.out.println("Subtitle stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[0]);
    }
}
