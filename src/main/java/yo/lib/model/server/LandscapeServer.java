package yo.lib.model.server;

/**
 * The landscape server. Its photo landscapes have the address of their page as their landscape id;
 * their files are fetched from the address of the system property "landscape.server.url" (runs
 * point it at a server on this machine).
 */
public final class LandscapeServer {
    /**
     * Photo landscape ids are formed from this page address and the server id.
     */
    private static final String LANDSCAPE_PAGE_URL = "http://landscape.skyapp.example/l/";

    private LandscapeServer() {
    }

    public static String getUrl() {
        // The system property, when set, replaces this default.
        return System.getProperty("landscape.server.url", "http://127.0.0.1:8080/landscape");
    }

    public static String resolvePhotoLandscapeUrl(String serverId) {
        return LANDSCAPE_PAGE_URL + serverId;
    }

    /** The download address of a file of a landscape of the server, by its short id. */
    public static String resolveFileUrl(String shortId, String fileName) {
        // For example, short id "abc" and "photo.jpg" give getUrl() + "/l/abc/photo.jpg".
        return getUrl() + "/l/" + shortId + "/" + fileName;
    }
}
