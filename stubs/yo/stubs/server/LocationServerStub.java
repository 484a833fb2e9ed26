// Stand-in for the location-info server: turns a location id or coordinates into a place of
// places.json with its default weather station and providers.
package yo.stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * GET url?request=location_info&location=ID (with or without "gn:") or
 * url?request=location_info&lat=LAT&lon=LON (the nearest place; other parameters ignored):
 * {"location": {"id", "name", "region", "country", "lat", "lon", "timeZone" (hours), "featureCode",
 * "elevation" (m), "station": {"id", "name", "type" (metar|pws)},
 * "providers": {"current": "metar", "forecast": "yrno"}}}; numbers are JSON numbers.
 * Errors: unknown id 404 {"error": {"id": "notFound", "message"}}, unknown request or bad
 * coordinates 400 {"error": {"id": "badRequest", "message"}}.
 */
public final class LocationServerStub extends StubServer {
    public static LocationServerStub start() {
        return listen(new LocationServerStub());
    }

    @Override
    protected Answer answer(Map<String, String> q) {
        if (!"location_info".equals(q.get("request"))) {
            return error(400, "badRequest", "Unknown request: " + q.get("request"));
        }
        JsonObject p = q.containsKey("location") ? place(q.get("location"))
                : byDistance(PLACES, coordinate(q, "lat"), coordinate(q, "lon")).get(0);
        if (p == null) return error(404, "notFound", "Unknown location: " + q.get("location"));
        Map<String, JsonElement> location = new LinkedHashMap<>(p);
        location.remove("stationId");
        JsonObject s = STATIONS.get(str(p, "stationId"));
        location.put("station", obj("id", s.get("id"), "name", s.get("name"), "type", s.get("type")));
        location.put("providers", obj("current", "metar", "forecast", "yrno"));
        return new Answer(200, obj("location", new JsonObject(location)));
    }
}
