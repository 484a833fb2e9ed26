// Stand-in for the project's web servers: the base of the in-process replacements (weather,
// location-info, showcase, comments, Google token and sky eraser servers) that the start and the
// tests run on 127.0.0.1.
package yo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import kotlinx.serialization.json.*;

/**
 * An HTTP server on 127.0.0.1 (a free port) answering url?query (GET, or POST with a form body) with
 * the JSON that {@link #answer} computes, with the places and stations of places.json. Errors are
 * {"error": {"id", "message"}}. Its dispatcher thread keeps the JVM up until {@link #stop()}.
 */
public abstract class StubServer {
    /** Places and stations by id; see places.json. */
    protected static final Map<String, JsonObject> PLACES = new LinkedHashMap<>(), STATIONS = new LinkedHashMap<>();

    static {
        JsonObject data = readJson("places.json");
        for (JsonElement e : (JsonArray) data.get("places")) PLACES.put(str(e, "id"), (JsonObject) e);
        for (JsonElement e : (JsonArray) data.get("stations")) STATIONS.put(str(e, "id"), (JsonObject) e);
    }

    protected record Answer(int status, JsonObject body) {}

    private HttpServer server;
    private final AtomicInteger requestCount = new AtomicInteger();

    /**
     * The answer to url/PATH (path with its first "/") with its query and form body parameters (a
     * body parameter over a query one); {@link #answer(Map)} unless a server tells paths apart.
     */
    protected Answer answer(String path, Map<String, String> query) {
        return answer(query);
    }

    /** The answer whatever the path; a server that tells paths apart leaves it out. */
    protected Answer answer(Map<String, String> query) {
        return error(404, "notFound", "Unknown path");
    }

    /** Starts the server on 127.0.0.1 and a free port. */
    protected static <T extends StubServer> T listen(T stub) {
        StubServer base = stub;
        try {
            base.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        base.server.createContext("/", base::handle);
        base.server.start();
        return stub;
    }

    protected void handle(HttpExchange exchange) throws IOException {
        Answer a;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            a = answer(exchange.getRequestURI().getPath(), query);
        } catch (RuntimeException e) { // a missing or malformed parameter
            a = error(400, "badRequest", e.getMessage());
        }
        requestCount.incrementAndGet();
        send(exchange, a.status(), "application/json; charset=utf-8", a.body().toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers status with the body, of the content type (null: no Content-Type header). */
    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers 200 with the image in the format ("jpeg", "png"; its type is image/FORMAT). */
    protected static void sendImage(HttpExchange exchange, BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        send(exchange, 200, "image/" + format, bytes.toByteArray());
    }

    /** The JSON object of a file next to this class. */
    protected static JsonObject readJson(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return (JsonObject) Json.Default.parseToJsonElement(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:PORT/"; the query goes after it. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Requests answered so far, errors included. */
    public int getRequestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    /** "a=1&b=x%20y&flag" to {a=1, b=x y, flag=""}. */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    protected static Answer error(int status, String id, String message) {
        return new Answer(status, obj("error", obj("id", id, "message", message)));
    }

    /** The place of a location id with or without "gn:"; null if unknown. */
    protected static JsonObject place(String id) {
        return id == null ? null : PLACES.get(id.substring(id.indexOf(':') + 1));
    }

    /** Nearest to lat/lon first. */
    protected static List<JsonObject> byDistance(Map<String, JsonObject> map, double lat, double lon) {
        List<JsonObject> list = new ArrayList<>(map.values());
        list.sort(Comparator.comparingDouble(o -> distanceKm(o, lat, lon)));
        return list;
    }

    /** Great-circle distance in km. */
    protected static double distanceKm(JsonObject o, double lat, double lon) {
        double p1 = Math.toRadians(num(o, "lat")), p2 = Math.toRadians(lat);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2)
                * Math.pow(Math.sin(Math.toRadians(lon - num(o, "lon")) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    protected static double coordinate(Map<String, String> q, String key) {
        if (!q.containsKey(key)) throw new IllegalArgumentException("Missing parameter: " + key);
        return Double.parseDouble(q.get(key).replace(',', '.'));
    }

    protected static String str(JsonElement o, String key) {
        JsonElement e = ((JsonObject) o).get(key);
        return e == null ? null : ((JsonPrimitive) e).getContent();
    }

    protected static double num(JsonElement o, String key) {
        return Double.parseDouble(str(o, key));
    }

    /** A JSON object of key, value pairs; null values are left out. */
    protected static JsonObject obj(Object... keyValues) {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) map.put((String) keyValues[i], json(keyValues[i + 1]));
        }
        return new JsonObject(map);
    }

    private static JsonElement json(Object v) {
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return JsonElementKt.JsonPrimitive(n);
        if (v instanceof Boolean b) return JsonElementKt.JsonPrimitive(b);
        if (v instanceof List<?> list) return new JsonArray(list.stream().map(StubServer::json).toList());
        return JsonElementKt.JsonPrimitive(String.valueOf(v));
    }
}
