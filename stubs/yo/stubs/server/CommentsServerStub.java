// Replacement for the comments server (a Commento-style comment service): commenter tokens, sign-in
// with a Google access token (checked with the token endpoint replacement, GoogleTokenServerStub),
// the signed-in commenter, and the comments of each page (a landscape's "/l/ID"): list, new, delete.
// Seeded from comments.json; new comments and deletions are kept while the server runs.
package yo.stubs.server;

import java.time.Instant;
import java.util.*;
import kotlinx.serialization.json.*;

/**
 * POST url/ENDPOINT with a form body; the answer is JSON with "success" (false with a "message"
 * when the request is refused):
 * commenter/token: {"commenterToken"}, a new token, not signed in yet;
 * commenter/authenticate (commenterToken, accessToken): signs the token in as the Google account of
 * the access token, a new commenter for an unknown account;
 * commenter/self (commenterToken): {"commenter": {"commenterHex", "name", "photoUri"}};
 * comment/list (commenterToken, which may be "anonymous"; path): {"comments": [{"commentHex",
 * "commenterHex", "parentHex" ("root" for a top comment), "markdown", "html", "creationDate" (ISO),
 * "deleted"}] in the order they were written, deleted ones without text, "commenters": {hex: commenter}};
 * comment/new (commenterToken signed in, path, markdown, parentHex): {"commentHex"};
 * comment/delete (commenterToken, commentHex): only the comment's own commenter may delete it.
 * An unknown endpoint is 404.
 */
public final class CommentsServerStub extends StubServer {
    private static final class Comment {
        String hex, path, commenterHex, parentHex, markdown, creationDate;
        boolean deleted;
    }

    private final Map<String, JsonObject> commenters = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    /** Commenter token to commenter hex, "" while not signed in. */
    private final Map<String, String> tokens = new HashMap<>();

    private CommentsServerStub() {
        JsonObject data = readJson("comments.json");
        for (JsonElement e : (JsonArray) data.get("commenters")) commenters.put(str(e, "commenterHex"), (JsonObject) e);
        for (JsonElement e : (JsonArray) data.get("comments")) {
            Comment c = new Comment();
            c.hex = str(e, "commentHex");
            c.path = str(e, "path");
            c.commenterHex = str(e, "commenterHex");
            c.parentHex = str(e, "parentHex");
            c.markdown = str(e, "markdown");
            c.creationDate = str(e, "creationDate");
            c.deleted = "true".equals(str(e, "deleted"));
            comments.add(c);
        }
    }

    public static CommentsServerStub start() {
        return listen(new CommentsServerStub());
    }

    @Override
    protected Answer answer(String urlPath, Map<String, String> form) {
        String endpoint = urlPath.substring(1);
        String token = form.get("commenterToken");
        String path = form.get("path");
        String self = token == null ? null : tokens.get(token);
        switch (endpoint) {
            case "commenter/token": {
                String newToken = newHex();
                tokens.put(newToken, "");
                return ok("commenterToken", newToken);
            }
            case "commenter/authenticate": {
                GoogleTokenServerStub.Account account = GoogleTokenServerStub.accountOf(form.get("accessToken"));
                if (self == null || account == null) return refused("Sign-in refused");
                tokens.put(token, commenterOf(account));
                return ok();
            }
            case "commenter/self":
                return signedIn(self) ? ok("commenter", publicCommenter(self)) : refused("Not signed in");
            case "comment/list":
                return list(path);
            case "comment/new": {
                String markdown = form.getOrDefault("markdown", "").trim();
                String parent = form.getOrDefault("parentHex", "root");
                if (!signedIn(self)) return refused("Not signed in");
                if (markdown.isEmpty() || path == null) return refused("Empty comment");
                if (!parent.equals("root") && find(parent) == null) return refused("No such parent comment");
                Comment c = new Comment();
                c.hex = newHex();
                c.path = path;
                c.commenterHex = self;
                c.parentHex = parent;
                c.markdown = markdown;
                c.creationDate = Instant.now().toString();
                comments.add(c);
                return ok("commentHex", c.hex);
            }
            case "comment/delete": {
                Comment c = find(form.get("commentHex"));
                if (c == null || !signedIn(self) || !c.commenterHex.equals(self)) return refused("Not your comment");
                c.deleted = true;
                return ok();
            }
            default:
                return error(404, "notFound", "Unknown endpoint: " + endpoint);
        }
    }

    private Answer list(String path) {
        List<JsonElement> list = new ArrayList<>();
        Map<String, JsonElement> listed = new LinkedHashMap<>();
        for (Comment c : comments) {
            if (!c.path.equals(path)) continue;
            String text = c.deleted ? "" : c.markdown;
            list.add(obj("commentHex", c.hex, "commenterHex", c.commenterHex, "parentHex", c.parentHex,
                    "markdown", text, "html", text.isEmpty() ? "" : "<p>" + escape(text) + "</p>",
                    "creationDate", c.creationDate, "deleted", c.deleted));
            listed.put(c.commenterHex, publicCommenter(c.commenterHex));
        }
        return ok("comments", list, "commenters", new JsonObject(listed));
    }

    /** The commenter of a Google account, a new one for an account not seen before. */
    private String commenterOf(GoogleTokenServerStub.Account account) {
        for (JsonObject c : commenters.values()) {
            if (account.email().equals(str(c, "email"))) return str(c, "commenterHex");
        }
        String hex = newHex();
        commenters.put(hex, obj("commenterHex", hex, "name", account.name(), "email", account.email(), "photoUri", ""));
        return hex;
    }

    private JsonObject publicCommenter(String hex) {
        Map<String, JsonElement> c = new LinkedHashMap<>(commenters.get(hex));
        c.remove("email");
        return new JsonObject(c);
    }

    private boolean signedIn(String commenterHex) {
        return commenterHex != null && !commenterHex.isEmpty();
    }

    private Comment find(String hex) {
        for (Comment c : comments) if (c.hex.equals(hex)) return c;
        return null;
    }

    private static String newHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Answer ok(Object... keyValues) {
        List<Object> all = new ArrayList<>(List.of("success", true));
        all.addAll(Arrays.asList(keyValues));
        return new Answer(200, obj(all.toArray()));
    }

    private static Answer refused(String message) {
        return new Answer(200, obj("success", false, "message", message));
    }
}
