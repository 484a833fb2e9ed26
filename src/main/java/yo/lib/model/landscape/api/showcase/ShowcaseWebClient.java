package yo.lib.model.landscape.api.showcase;

import com.google.gson.Gson;

import java.io.IOException;

import app.log.Logger;
import okhttp3.Request;
import okhttp3.Response;
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo;
import rs.lib.mp.network.OkHttpClientProvider;

/**
 * Blocking client of the showcase server: GET url?request=showcase answers the whole showcase,
 * url?request=showcase_version its version only. The address comes from the system property
 * "showcase.server.url" (runs point it at a server on this machine).
 */
public class ShowcaseWebClient {
    private static final String LOG_TAG = "ShowcaseWebClient";

    public static String getUrl() {
        // The default when the property is unset. It must carry no query, since get() appends
        // "?request=".
        return System.getProperty("showcase.server.url", "http://127.0.0.1:8080/showcase");
    }

    /** The showcase and its JSON text; null on error. */
    public ShowcaseResponseWrapper requestShowcase() {
        // The same text is parsed and kept, so the stored JSON matches the parsed showcase.
        String json = get("showcase");
        ServerShowcaseInfo info = parse(json);
        return info == null ? null : new ShowcaseResponseWrapper(json, info);
    }

    /** The showcase's version; null on error. */
    public ServerShowcaseInfo requestShowcaseVersion() {
        return parse(get("showcase_version"));
    }

    private static ServerShowcaseInfo parse(String json) {
        // A failed request arrives as null and stays null.
        if (json == null) return null;
        try {
            return new Gson().fromJson(json, ServerShowcaseInfo.class);
        } catch (RuntimeException e) {
            Logger.warn(LOG_TAG, "parse: " + e);
            return null;
        }
    }

    private static String get(String request) {
        Request r = new Request.Builder().url(getUrl() + "?request=" + request).build();
        // Blocking, so call it off the main thread. The response is closed on every path.
        try (Response response = OkHttpClientProvider.getClient().newCall(r).execute()) {
            if (!response.isSuccessful()) {
                Logger.warn(LOG_TAG, request + ": HTTP " + response.code());
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Logger.warn(LOG_TAG, request + ": " + e);
            return null;
        }
    }
}
