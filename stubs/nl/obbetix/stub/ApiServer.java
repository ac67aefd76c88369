/*
 * Stand-in for the app platform's API server (not served anywhere): a small HTTP server on
 * 127.0.0.1:18080 that holds the apps, users, products, orders and so on as data files in
 * stubs/data and in memory, and does the work of each call the app makes. The URL resources of
 * the app (base_api_url and the others) point at it. Each area of the app registers its calls in
 * its own class beside this one (CoreApi, ShareApi, ...).
 */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {

    public static final int PORT = 18080;
    public static final String HOST = "http://127.0.0.1:" + PORT;

    /** One call: the JSON answer, or an {@link ApiException} for an error answer. */
    public interface Call {
        Object handle(Request request) throws Exception;
    }

    /** An error answer: {"error":{"key","message","data"}} with a 4xx status. */
    public static class ApiException extends Exception {
        final int status;
        final String key;
        final Object data;

        public ApiException(int status, String key, String message) {
            this(status, key, message, null);
        }

        public ApiException(int status, String key, String message, Object data) {
            super(message);
            this.status = status;
            this.key = key;
            this.data = data;
        }
    }

    /** What a call is given: the method, the path after the route, the query and the body. */
    public static class Request {
        public final String method;
        public final String rest;
        public final Map<String, String> query;
        public final byte[] raw;
        public final HttpExchange exchange;

        Request(HttpExchange exchange, String rest, byte[] raw) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.rest = rest;
            this.raw = raw;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        }

        public String text() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        /** The body as JSON; an empty body is {}. */
        public JSONObject json() throws JSONException {
            String t = text().trim();
            return t.isEmpty() ? new JSONObject() : new JSONObject(t);
        }
    }

    private static ApiServer instance;

    public final File dataDir;
    private final Map<String, Call> routes = new LinkedHashMap<String, Call>();
    private final Map<String, HttpHandler> raw = new LinkedHashMap<String, HttpHandler>();
    private HttpServer server;

    private ApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts the server on the port. Robolectric may load this class once in each of its sandboxes:
     * the server last started holds the port (kept in the system properties, which all class
     * loaders share), and a call from another sandbox stops it and starts its own, so that each
     * sandbox's calls reach the state that it sees.
     */
    public static synchronized ApiServer start() {
        if (instance == null) {
            instance = new ApiServer(findDataDir());
            CoreApi.register(instance);
            ShareApi.register(instance);
            MediaApi.register(instance);
            ContactApi.register(instance);
            WebshopApi.register(instance);
            ClientcardApi.register(instance);
            CaptureApi.register(instance);
            HexonScheduleApi.register(instance);
        }
        Object running = System.getProperties().get(ApiServer.class.getName());
        if (instance.server == null || running != instance.server) {
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        instance.dispatch(exchange);
                    }
                });
                server.setExecutor(Executors.newFixedThreadPool(4));
                server.start();
                instance.server = server;
                System.getProperties().put(ApiServer.class.getName(), server);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    private static File findDataDir() {
        File dir = new File(System.getProperty("user.dir"), "stubs/data");
        return dir.isDirectory() ? dir : new File("stubs/data");
    }

    /** A JSON call under /api/: the longest route that the path starts with wins. */
    public void route(String path, Call call) {
        routes.put(path, call);
    }

    /** A raw call (any content type) under the given absolute path prefix, e.g. "/img/". */
    public void raw(String prefix, HttpHandler handler) {
        raw.put(prefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String bestRaw = null;
            for (String prefix : raw.keySet()) {
                if (path.startsWith(prefix) && (bestRaw == null || prefix.length() > bestRaw.length())) {
                    bestRaw = prefix;
                }
            }
            if (bestRaw != null) {
                raw.get(bestRaw).handle(exchange);
                return;
            }
            String apiPath = path.startsWith("/api/") ? path.substring(5) : path;
            String best = null;
            for (String r : routes.keySet()) {
                if (apiPath.startsWith(r) && (best == null || r.length() > best.length())) {
                    best = r;
                }
            }
            byte[] body = readAll(exchange.getRequestBody());
            if (best == null) {
                sendError(exchange, new ApiException(404, "not_found", "no such call: " + path));
                return;
            }
            String rest = URLDecoder.decode(apiPath.substring(best.length()), "UTF-8");
            try {
                Object answer = routes.get(best).handle(new Request(exchange, rest, body));
                send(exchange, 200, "application/json", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            } catch (ApiException e) {
                sendError(exchange, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendError(HttpExchange exchange, ApiException e) throws IOException {
        try {
            JSONObject error = new JSONObject().put("key", e.key).put("message", e.getMessage());
            if (e.data != null) {
                error.put("data", e.data);
            }
            send(exchange, e.status, "application/json",
                    new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static Map<String, String> parseQuery(String q) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (q == null || q.isEmpty()) {
            return map;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    /** A data file under stubs/data, read fresh. */
    public String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    public JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(readData(name));
    }

    public JSONArray readJsonArray(String name) throws IOException, JSONException {
        return new JSONArray(readData(name));
    }

    public boolean hasData(String name) {
        return new File(dataDir, name).isFile();
    }
}
