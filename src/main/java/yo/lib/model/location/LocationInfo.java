package yo.lib.model.location;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.json.JsonHelper;

/**
 * What the location server says about a place. Its JSON form is the server's "location" object:
 * id, name, region, country, lat, lon, timeZone (hours), featureCode, elevation, station {id,
 * name, type} and providers {requestId: providerId}.
 */
public class LocationInfo {
    private String id;
    public String name;
    public String region;
    public String country;
    /**
     * Null when the server gave no time zone; a NaN read is turned into null.
     */
    public Float timeZone;
    /**
     * Stays 0, 0 until readJson() runs.
     */
    private EarthPosition earthPosition = new EarthPosition(0, 0);
    public StationInfo stationInfo;
    /** The id of the landscape shown at the place; null for the default one. */
    public String landscape;
    private final ServerInfo serverInfo = new ServerInfo();

    public LocationInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public EarthPosition getEarthPosition() {
        return earthPosition;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public String formatTitle() {
        return name;
    }

    /** Region and country, each once and only when known. */
    public String formatSubtitle() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{region, country}) {
            // A part is skipped when it is null, empty, equal to the name, or equal to what is
            // already written. For example, region "A" and country "A" give "A", and if the name
            // is also "A" the result is "".
            if (part == null || part.isEmpty() || part.equals(name) || text.toString().equals(part)) continue;
            if (text.length() > 0) text.append(", ");
            text.append(part);
        }
        return text.toString();
    }

    public void readJson(JsonObject json) {
        String jsonId = JsonHelper.getString(json, "id");
        // The id is replaced only when the JSON carries one. Otherwise the constructor's id stays,
        // which is null for a request by coordinates.
        if (jsonId != null) id = LocationUtil.normalizeIdNotNull(jsonId);
        name = JsonHelper.getString(json, "name");
        region = JsonHelper.getString(json, "region");
        country = JsonHelper.getString(json, "country");
        landscape = JsonHelper.getString(json, "landscape");
        float zone = JsonHelper.getFloat(json, "timeZone");
        // A missing zone stays null, so writeJson() leaves "timeZone" out.
        timeZone = Float.isNaN(zone) ? null : zone;
        earthPosition = new EarthPosition(JsonHelper.getDouble(json, "lat"), JsonHelper.getDouble(json, "lon"));
        JsonObject station = JsonHelper.getObject(json, "station");
        stationInfo = station == null ? null : StationInfo.read(JsonHelper.getString(station, "id"), station);
        serverInfo.featureCode = JsonHelper.getString(json, "featureCode");
        serverInfo.elevation = JsonHelper.getDouble(json, "elevation");
        // The providers are cleared first, so a re-read drops any provider the server no longer
        // names.
        serverInfo.providers.clear();
        JsonObject providers = JsonHelper.getObject(json, "providers");
        if (providers != null) {
            for (String requestId : providers.keySet()) {
                serverInfo.providers.put(requestId, JsonHelper.getString(providers, requestId));
            }
        }
    }

    public void writeJson(Map<String, JsonElement> map) {
        JsonHelper.putString(map, "id", id);
        JsonHelper.putString(map, "name", name);
        JsonHelper.putString(map, "region", region);
        JsonHelper.putString(map, "country", country);
        JsonHelper.putString(map, "landscape", landscape);
        // Written only when known, as a double.
        if (timeZone != null) JsonHelper.putDouble(map, "timeZone", timeZone);
        JsonHelper.putDouble(map, "lat", earthPosition.latitude);
        JsonHelper.putDouble(map, "lon", earthPosition.longitude);
        JsonHelper.putString(map, "featureCode", serverInfo.featureCode);
        JsonHelper.putDouble(map, "elevation", serverInfo.elevation);
        if (stationInfo != null) {
            Map<String, JsonElement> station = new LinkedHashMap<>();
            JsonHelper.putString(station, "id", stationInfo.id);
            JsonHelper.putString(station, "name", stationInfo.name);
            // Anything but a "pws" station is written as "metar". read() treats every type other
            // than "pws" as not pws.
            JsonHelper.putString(station, "type", stationInfo.isPws ? "pws" : "metar");
            JsonHelper.putObject(map, "station", new JsonObject(station));
        }
        Map<String, JsonElement> providers = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : serverInfo.providers.entrySet()) {
            JsonHelper.putString(providers, entry.getKey(), entry.getValue());
        }
        // The providers object is always written, even when it is empty.
        JsonHelper.putObject(map, "providers", new JsonObject(providers));
    }

    /**
     * The weather station chosen for the current weather: its provider, and its id with the
     * station list's {name, type}; nulls leave both to the server.
     */
    public void setStation(String providerId, String stationId, JsonObject station) {
        // Removing the entry first means a null providerId leaves no "current" entry, so the
        // server's choice applies.
        serverInfo.providers.remove("current");
        if (providerId != null) serverInfo.providers.put("current", providerId);
        // A null station clears the station, and stationId is then ignored.
        stationInfo = station == null ? null : StationInfo.read(stationId, station);
    }

    @Override
    public String toString() {
        return id + " " + name;
    }

    public static class StationInfo {
        public final String id;
        public final String name;
        public final boolean isPws;

        public StationInfo(String id, String name, boolean isPws) {
            this.id = id;
            this.name = name;
            this.isPws = isPws;
        }

        /** The station of the id, with its {name, type} from the json. */
        static StationInfo read(String id, JsonObject station) {
            return new StationInfo(id, JsonHelper.getString(station, "name"), "pws".equals(JsonHelper.getString(station, "type")));
        }
    }

    public static class ServerInfo {
        public String featureCode;
        /**
         * NaN stands for no elevation read yet.
         */
        public double elevation = Double.NaN;
        private final Map<String, String> providers = new LinkedHashMap<>();

        /** The provider the server uses for the request at this place, null when it names none. */
        public String getProviderId(String requestId) {
            return providers.get(requestId);
        }

        /** A section of a populated place. */
        public boolean isDistrict() {
            return "PPLX".equals(featureCode);
        }
    }
}
