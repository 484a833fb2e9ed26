package app.res.location.server.api;

/**
 * The location-info server. Its address comes from the system property "location.server.url"
 * (runs point it at a server on this machine).
 */
public final class LocationApi {
    private LocationApi() {
    }

    public static String getUrl() {
        // Read on each call; when unset it falls back to a server on this machine.
        return System.getProperty("location.server.url", "http://127.0.0.1:8080/location");
    }
}
