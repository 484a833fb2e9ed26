package app.res.weather.server.api;

import rs.lib.mp.collections.KeyValueMap;

/**
 * The weather server: its endpoint, client id and extra query parameters. The address comes from
 * the system property "weather.server.url" (runs point it at a server on this machine).
 */
public final class WeatherApi {
    /**
     * These are static, so a change to extraParams or version is seen by every caller in the
     * process.
     */
    public static final Endpoint endpoint = new Endpoint();
    public static final KeyValueMap<String, String> extraParams = new KeyValueMap<>();
    /** API version sent with each request; 0 sends none. */
    public static int version = 0;

    private WeatherApi() {
    }

    public static String getBaseUrl() {
        return endpoint.getUrl();
    }

    public static String getClientId() {
        // Read on each call; when unset the client id is "android".
        return System.getProperty("weather.client.id", "android");
    }

    public static final class Endpoint {
        public String getUrl() {
            // Read on each call, so a property set later changes the address.
            return System.getProperty("weather.server.url", "http://127.0.0.1:8080/weather");
        }

        /** Text appended after the query. */
        public String getTail() {
            return "";
        }
    }
}
