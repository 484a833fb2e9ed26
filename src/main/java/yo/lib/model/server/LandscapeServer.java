package yo.lib.model.server;

/**
 * The landscape server. Its photo landscapes have the URL of their page as their landscape id.
 * The address comes from the system property "landscape.server.url" (runs point it at a server on
 * this machine).
 */
public final class LandscapeServer {
    private LandscapeServer() {
    }

    public static String getUrl() {
        return System.getProperty("landscape.server.url", "http://landscape.skyapp.example");
    }

    public static String resolvePhotoLandscapeUrl(String serverId) {
        return getUrl() + "/l/" + serverId;
    }
}
