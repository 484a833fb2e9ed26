/*
 * Describes one weather query: the location, the request kind, an optional forced provider and
 * station, extra URL params, and the cache and mode flags read when the download URL is built. The
 * constructor normalizes and checks the location id and looks up its LocationInfo once. When no
 * provider was forced, resolveServerProviderId falls back to that info's server settings.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.lib.mp.Core;
import rs.lib.mp.MapFormatter;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;

public final class WeatherRequest {
    public final static String PROVIDER_DEFAULT = "default";

    public final static String PROVIDER_METNO = "yrno";
    public final static String PROVIDER_NWS = "nws";
    public final static String PROVIDER_METAR = "metar";
    public final static String PROVIDER_OWM = "owm";
    public final static String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
    public final static String PROVIDER_FORECA = "foreca";

    public final static String CURRENT = "current";
    public final static String FORECAST = "forecast";
    public final static String NOWCASTING = "nowcasting";
    public static final String ALL = "*";
    /**
     * A mutable ArrayList holding only current and forecast; nowcasting and the ALL wildcard are
     * not in it.
     */
    public static final List<String> WEATHER_REQUESTS = new ArrayList<>(Arrays.asList(CURRENT, FORECAST));

    /**
     * Looked up once in the constructor from the normalized id; setLocationId does not refresh it
     * later.
     */
    private final LocationInfo info;
    private String providerId;
    private String stationId;
    private String requestId;
    private String locationId;
    /**
     * ignoreHttpCache starts true, while the other two cache flags start false.
     */
    private boolean ignoreLocalCache;
    private boolean ignoreServerCache;
    private boolean ignoreHttpCache;
    public Map<String, String> params;
    public String clientItem;
    public boolean manual;
    public boolean background;
    public long downloadDelay;
    public static final Companion Companion;

    public WeatherRequest(String locationId, String requestId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.ignoreHttpCache = true;
        // Core is initialized before LocationUtil and LocationInfoCollection are used below.
        Core.getInstance().init();
        // The checks apply to the normalized form: an unresolved #home id is rejected, and so is
        // an id that is empty after LocationUtil.stripGn.
        String normalizedId = LocationUtil.normalizeIdNotNull(this.locationId);
        this.locationId = normalizedId;
        if (Objects.equals(normalizedId, "#home")) {
            throw new IllegalArgumentException("locationId must be resolved");
        } else if (!Objects.equals(LocationUtil.stripGn(this.locationId), "")) {
            // Goes through the setter, which accepts null; null means no forced provider.
            setProviderId(null);
            this.stationId = null;
            this.params = new HashMap<>();
            LocationInfoCollection collection = LocationInfoCollection.Companion.geti();
            this.info = collection.get(this.locationId);
        } else {
            throw new IllegalArgumentException("locationId is an empty string");
        }
    }

    public final boolean getIgnoreHttpCache() {
        return this.ignoreHttpCache;
    }

    public final boolean getIgnoreLocalCache() {
        return this.ignoreLocalCache;
    }

    public final boolean getIgnoreServerCache() {
        return this.ignoreServerCache;
    }

    public final LocationInfo getInfo() {
        return this.info;
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final String getStationId() {
        return this.stationId;
    }

    /**
     * An explicit provider wins. Otherwise the location's server info picks the provider for this
     * requestId: with providerId null and requestId forecast, the result is whatever that info
     * returns for forecast.
     */
    public final String resolveServerProviderId() {
        String providerId = this.providerId;
        if (providerId != null) {
            return providerId;
        }
        // setLocationId does no checking, so an empty id can still reach this point.
        if (!Objects.equals(this.locationId, "")) {
            return this.info.getServerInfo().getProviderId(this.requestId);
        }
        throw new IllegalStateException("locationId is an empty string");
    }

    public final void setIgnoreHttpCache(boolean ignoreHttpCache) {
        this.ignoreHttpCache = ignoreHttpCache;
    }

    public final void setIgnoreLocalCache(boolean ignoreLocalCache) {
        this.ignoreLocalCache = ignoreLocalCache;
    }

    public final void setIgnoreServerCache(boolean ignoreServerCache) {
        this.ignoreServerCache = ignoreServerCache;
    }

    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public final void setProviderId(String providerId) {
        // Null is allowed and clears the forced provider; only the empty string is refused.
        if (Objects.equals(providerId, "")) {
            throw new IllegalStateException("WeatherRequest.setProviderId(), providerId is empty string");
        }
        this.providerId = providerId;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Produces e.g. L/forecast/P, stationId=S, ignoreServerCache=true, followed by a params block
     * when the map formats to non-empty text.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.locationId);
        result.append("/");
        result.append(this.requestId);
        if (this.providerId != null) {
            result.append("/");
            result.append(this.providerId);
        }
        if (this.stationId != null) {
            result.append(", stationId=");
            result.append(this.stationId);
        }
        if (this.ignoreServerCache) {
            result.append(", ignoreServerCache=");
            result.append(this.ignoreServerCache);
        }
        String paramsString = MapFormatter.format(this.params);
        if (paramsString != null && !Objects.equals("", paramsString)) {
            result.append("\nparams...\n");
            result.append(paramsString);
        }
        return result.toString();
    }

    static {
        Companion = new Companion();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
