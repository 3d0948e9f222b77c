// Stand-in for the game's content server (http://colorapi.example/): serves the data folder beside
// it. /Api/<name> answers data/Api/<name>.json, /Api/happColorInf?id=X answers {"data": picture}
// for a picture listed in getHappyColorData.json (404 for an unknown id), and any other path is the
// file of that path under the data folder (pictures, previews). The app reaches it through the
// JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so the request line holds
// the absolute URI; only its path and query are used.
//
// Run: java -cp target/classes contentserver.ContentServer <port> <dataDir>
// Tests: ContentServer server = ContentServer.start(0, dataDir); server.port(); server.stop();
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final String API = "/Api/";
    private static final String PICTURE_BY_ID = "happColorInf";
    private static final String LISTS = "getHappyColorData";
    // A picture entry is a flat JSON object holding "origin".
    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*\"origin\"\\s*:\\s*\"([^\"]*)\"[^{}]*\\}");

    private final HttpServer server;
    private final File dataDir;

    private ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "ContentServer");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 picks a free port, see port()). */
    public static ContentServer start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "Api/" + LISTS + ".json").isFile()) {
            throw new IOException("no " + LISTS + ".json under " + dataDir);
        }
        ContentServer contentServer = new ContentServer(port, dataDir);
        contentServer.server.start();
        return contentServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(API + PICTURE_BY_ID)) {
                byte[] picture = pictureById(query(exchange.getRequestURI().getRawQuery(), "id"));
                if (picture == null) {
                    notFound(exchange);
                } else {
                    send(exchange, 200, "application/json", picture);
                }
                return;
            }
            File file = path.startsWith(API) ? new File(dataDir, path + ".json") : new File(dataDir, path);
            file = file.getCanonicalFile();
            if (!file.toPath().startsWith(dataDir.toPath()) || !file.isFile()) {
                notFound(exchange);
            } else {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    // The first entry of the lists whose origin names the picture id (file name without ".svg").
    private byte[] pictureById(String id) throws IOException {
        if (id == null || id.isEmpty()) {
            return null;
        }
        String lists = new String(Files.readAllBytes(new File(dataDir, "Api/" + LISTS + ".json").toPath()), StandardCharsets.UTF_8);
        Matcher matcher = ENTRY.matcher(lists);
        while (matcher.find()) {
            String origin = matcher.group(1);
            String name = origin.substring(origin.lastIndexOf('/') + 1);
            if (name.length() > 4 && name.substring(0, name.length() - 4).equals(id)) {
                return ("{\"data\": " + matcher.group() + "}").getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String query(String rawQuery, String key) throws IOException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/contentserver/data");
        ContentServer contentServer = start(port, dataDir);
        System.out.println("content server on 127.0.0.1:" + contentServer.port() + " serving " + dataDir.getCanonicalPath());
        // The dispatcher thread keeps the process running until it is stopped.
    }
}
