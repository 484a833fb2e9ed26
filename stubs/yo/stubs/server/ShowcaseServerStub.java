// Stand-in for the landscape showcase server: answers the showcase and its version from
// showcase.json, and serves the showcase landscapes' photos and covers as placeholder images.
package yo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlinx.serialization.json.*;

/**
 * GET url?request=showcase: {"versionTimestamp", "totalGroupCount", "groups": [{"id", "title",
 * "landscapes": [{"id", "title"}]}]}, the groups and landscapes of showcase.json that belong to the
 * current version; url?request=showcase_version: {"versionTimestamp", "totalGroupCount"}.
 * GET url/l/ID/manifest.json: {"name": title, "defaultView": {"photoAuthor", "photoUrl"}} of a
 * landscape of the file (404 for others). GET url/l/ID/NAME.jpg: a JPEG of the landscape's colour (its photo or cover; a built-in
 * landscape's short id gets a colour of its own). The current version is the newest of the file
 * unless a test sets another.
 */
public final class ShowcaseServerStub extends StubServer {
    private static final JsonObject DATA = readJson("showcase.json");

    private volatile int version = versions().size() - 1;

    public static ShowcaseServerStub start() {
        return listen(new ShowcaseServerStub());
    }

    /** Index into the file's versions. */
    public void setVersion(int version) {
        this.version = version;
    }

    private static JsonArray versions() {
        return (JsonArray) DATA.get("versions");
    }

    private boolean present(JsonElement o) {
        String v = str(o, "version");
        return v == null || Integer.parseInt(v) <= version;
    }

    @Override
    protected Answer answer(Map<String, String> q) {
        String request = q.get("request");
        List<JsonElement> groups = new ArrayList<>();
        for (JsonElement g : (JsonArray) DATA.get("groups")) {
            if (!present(g)) continue;
            List<JsonElement> landscapes = new ArrayList<>();
            for (JsonElement l : (JsonArray) ((JsonObject) g).get("landscapes")) {
                if (present(l)) landscapes.add(obj("id", Long.parseLong(str(l, "id")), "title", str(l, "title")));
            }
            groups.add(obj("id", Long.parseLong(str(g, "id")), "title", str(g, "title"), "landscapes", landscapes));
        }
        String timestamp = ((JsonPrimitive) versions().get(version)).getContent();
        if ("showcase_version".equals(request)) {
            return new Answer(200, obj("versionTimestamp", timestamp, "totalGroupCount", groups.size()));
        }
        if ("showcase".equals(request)) {
            return new Answer(200, obj("versionTimestamp", timestamp, "totalGroupCount", groups.size(), "groups", groups));
        }
        return error(400, "badRequest", "Unknown request: " + request);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4 || !"l".equals(path[1])) {
            super.handle(exchange);
            return;
        }
        JsonElement landscape = null;
        for (JsonElement g : (JsonArray) DATA.get("groups")) {
            for (JsonElement l : (JsonArray) ((JsonObject) g).get("landscapes")) {
                if (path[2].equals(str(l, "id"))) landscape = l;
            }
        }
        if (path[3].equals("manifest.json")) {
            if (landscape == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            JsonObject view = obj("photoAuthor", str(landscape, "author"), "photoUrl", str(landscape, "authorUrl"));
            send(exchange, 200, null, obj("name", str(landscape, "title"), "defaultView", view).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String color = landscape == null ? null : str(landscape, "color");
        if (color == null) color = String.format("#%06x", path[2].hashCode() & 0xffffff); // a built-in landscape
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        sendImage(exchange, image, "jpeg");
    }
}
