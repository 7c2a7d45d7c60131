// Stand-in for Beeper's own backend, which can't be had here: push registration, community
// enrolment and the communities' data files, served on this machine by the JDK's HTTP server from
// a plain data file (stubs/communities.json), read anew for each request. The push endpoints refuse
// a request whose Authorization header is not the file's auth_token; the data files are open, as the
// app fetches them without one.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    public static final int PORT = 8089;

    private final Path dataFile;
    /** The device endpoints (ARNs) that registration has handed out. */
    private final Set<String> arns = ConcurrentHashMap.newKeySet();

    private BackendServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static HttpServer start(Path dataFile) throws IOException {
        BackendServer backend = new BackendServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/push/register", exchange -> backend.handle(exchange, true));
        server.createContext("/push/enroll", exchange -> backend.handle(exchange, true));
        server.createContext("/data/", exchange -> backend.handle(exchange, false));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/communities.json");
        start(dataFile);
        System.out.println("Backend stand-in on http://localhost:" + PORT + "/ serving " + dataFile);
    }

    private void handle(HttpExchange exchange, boolean push) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (push && !data.getString("auth_token").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.equals("/push/register")) {
                register(exchange);
            } else if (path.equals("/push/enroll")) {
                enroll(exchange, data.getJSONArray("communities"));
            } else {
                serveData(exchange, data.getJSONArray("communities"), path.substring("/data/".length()));
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** Keeps the endpoint of a device that it knows, and makes one for a device that it doesn't. */
    private void register(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        String arn = form.get("arn");
        if (arn == null || !arns.contains(arn)) {
            arn = "arn:beeper:endpoint/" + UUID.randomUUID();
            arns.add(arn);
        }
        reply(exchange, 200, new JSONObject().put("arn", arn).toString());
    }

    private void enroll(HttpExchange exchange, JSONArray communities) throws Exception {
        JSONObject community = find(communities, "code", form(exchange).get("code"));
        if (community == null) {
            reply(exchange, 404, "{\"error\":\"unknown community code\"}");
            return;
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[] {"id", "name", "code", "uuid"}) {
            answer.put(key, community.getString(key));
        }
        reply(exchange, 200, answer.toString());
    }

    private void serveData(HttpExchange exchange, JSONArray communities, String uuid) throws Exception {
        JSONObject community = find(communities, "uuid", uuid);
        if (community == null) {
            reply(exchange, 404, "{\"error\":\"unknown community\"}");
            return;
        }
        String body = new JSONObject().put("contents", community.get("contents")).toString();
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(body.hashCode()) + "\"");
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(Files.getLastModifiedTime(dataFile).toMillis()));
        reply(exchange, 200, body);
    }

    private static JSONObject find(JSONArray communities, String key, String value) throws Exception {
        for (int i = 0; i < communities.length(); i++) {
            JSONObject community = communities.getJSONObject(i);
            if (community.getString(key).equals(value)) {
                return community;
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
