// Stand-in for the weather server (current weather, forecast, nowcasting, station list and user
// weather reports): computes every answer from the request, the clock and places.json.
package yo.stubs.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * GET url?request=R&location=ID[&provider=P][&station=S][&...ignored] (ID with or without "gn:",
 * S with or without "pws:"): {"weather": W, "httpHeaders": {"maxAge": "seconds"}}.
 * <ul>
 * <li>current (metar (default), foreca-nowcasting, foreca, yrno, owm; maxAge 600): W = {"provider":
 * {"id"}, "updateTime": {"value": "epoch ms"}, "station": {"id"} (metar: S or the place's), MOMENT};
 * foreca-nowcasting adds a top-level "nowcasting": {"intervals": ...} as below.</li>
 * <li>forecast (yrno (default), foreca, owm; 3600): 48 intervals of 1 h; nowcasting
 * (foreca-nowcasting; 300): 8 of 15 min (the app takes no other length). W = {"provider",
 * "updateTime", "intervals": {"interval": [{"start": DATE, MOMENT}, .., {.., "finish": DATE}],
 * "finish": DATE}}.</li>
 * <li>station_list&lat=&lon=: {"station": [{"id", "name", "type" (metar|pws), "distance" (km)}]},
 * the stations within 100 km, nearest first.</li>
 * <li>report&lat=&lon=&rain=true|false&gmt=MS[&location=ID][&expirationAgeMs=MS, 1 h]: {"ok": true};
 * while in force, current answers for the place (ID, else the nearest) rain or not.</li>
 * </ul>
 * MOMENT: "temperature" (C), "humidity" (0..1), "pressure" (hPa at the place's elevation; "valueSea",
 * "trend" per 3 h), "wind": {"speed" (m/s; "calm"), "direction", "gusts"}, "sky": {"description" (the phrase: "Light snow", "Overcast" ..), "clouds":
 * clear|fair|partlyCloudy|mostlyCloudy|overcast, "precipitation": {"mode": no|rain|snow, "intensity":
 * light|regular|heavy, "rate" (mm/h), "probability"}}, "visibility" (m or "unlimited"); entities
 * are {"value": "string"}.
 * DATE: yyyy-MM-dd'T'HH:mm:ss'Z' (GMT). 404 notFound: unknown location, station or provider;
 * 400 badRequest: unknown request, bad parameters.
 */
public final class WeatherServerStub extends StubServer {
    private static final long MINUTE = 60_000, HOUR = 60 * MINUTE;
    /** How far a station of the station list may be from the coordinates. */
    private static final double NEAR_KM = 100;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Map<String, List<String>> PROVIDERS = Map.of(
            "current", List.of("metar", "foreca-nowcasting", "foreca", "yrno", "owm"),
            "forecast", List.of("yrno", "foreca", "owm"), "nowcasting", List.of("foreca-nowcasting"));

    /** Place id to {gmt, expiry gmt, 1 for rain}. */
    private final Map<String, long[]> reports = new ConcurrentHashMap<>();
    /** Place id to the parameters of the last report received for it. */
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();

    public static WeatherServerStub start() {
        return listen(new WeatherServerStub());
    }

    @Override
    protected Answer answer(Map<String, String> q) {
        String request = String.valueOf(q.get("request"));
        if (request.equals("station_list")) {
            double lat = coordinate(q, "lat"), lon = coordinate(q, "lon");
            List<Object> list = new ArrayList<>();
            for (JsonObject s : byDistance(STATIONS, lat, lon)) {
                if (distanceKm(s, lat, lon) > NEAR_KM) break;
                list.add(obj("id", s.get("id"), "name", s.get("name"), "type", s.get("type"),
                        "distance", round(distanceKm(s, lat, lon), 1)));
            }
            return new Answer(200, obj("station", list));
        }
        boolean report = request.equals("report"), current = request.equals("current");
        if (!report && !PROVIDERS.containsKey(request)) return error(400, "badRequest", "Unknown request: " + request);
        JsonObject place = report && !q.containsKey("location")
                ? byDistance(PLACES, coordinate(q, "lat"), coordinate(q, "lon")).get(0) : place(q.get("location"));
        if (place == null) return error(404, "notFound", "Unknown location: " + q.get("location"));
        long now = System.currentTimeMillis();
        if (report) {
            long gmt = Long.parseLong(q.getOrDefault("gmt", "" + now));
            long age = Long.parseLong(q.getOrDefault("expirationAgeMs", "" + HOUR));
            reports.put(str(place, "id"), new long[]{gmt, gmt + age, "true".equals(q.get("rain")) ? 1 : 0});
            received.put(str(place, "id"), q);
            return new Answer(200, obj("ok", true));
        }
        String provider = q.getOrDefault("provider", PROVIDERS.get(request).get(0));
        if (!PROVIDERS.get(request).contains(provider)) return error(404, "notFound", "Unknown provider: " + provider);
        // metar observes at a station; the other providers model the place from its station's climate
        boolean metar = provider.equals("metar");
        String stationId = metar ? q.getOrDefault("station", str(place, "stationId")) : str(place, "stationId");
        JsonObject station = STATIONS.get(stationId.substring(stationId.indexOf(':') + 1));
        if (station == null) return error(404, "notFound", "Unknown station: " + stationId);
        double shift = metar ? 0 : (provider.hashCode() % 100) / 150.0;
        long[] r = reports.get(str(place, "id"));
        long step = (metar && "metar".equals(str(station, "type")) ? 30 : 10) * MINUTE;
        long time = current ? now - now % step : now; // observations every 30 (10) minutes
        JsonObject weather = merge(obj("provider", obj("id", provider), "updateTime", obj("value", "" + time),
                        "station", current && metar ? obj("id", str(station, "id")) : null),
                current ? moment(station, place, time, shift, r != null && now >= r[0] && now < r[1] ? r : null)
                        : intervals(station, place, now, request.equals("forecast") ? 48 : 8, shift));
        return new Answer(200, obj("weather", weather,
                "nowcasting", current && provider.equals("foreca-nowcasting") ? intervals(station, place, now, 8, shift) : null,
                "httpHeaders", obj("maxAge", current ? "600" : request.equals("forecast") ? "3600" : "300")));
    }

    /** The parameters of the last report received for the place (id without "gn:"); null if none. */
    public Map<String, String> getReport(String placeId) {
        return received.get(placeId);
    }

    /** {"intervals": {"interval": [...], "finish"}}: 48 hours or 8 quarter hours from now. */
    private static JsonObject intervals(JsonObject station, JsonObject place, long now, int count, double shift) {
        long step = count == 48 ? HOUR : 15 * MINUTE, start = now - now % step;
        List<Object> list = new ArrayList<>();
        for (long t = start; t < start + count * step; t += step) {
            list.add(merge(obj("start", DATE.format(Instant.ofEpochMilli(t))), moment(station, place, t + step / 2, shift, null),
                    obj("finish", t + step == start + count * step ? DATE.format(Instant.ofEpochMilli(t + step)) : null)));
        }
        return obj("intervals", obj("interval", list, "finish", DATE.format(Instant.ofEpochMilli(start + count * step))));
    }

    /** Slow swings between fair (-1) and bad (+1) weather, different for each station. */
    private static double front(JsonObject station, long time, double shift) {
        double h = time / (double) HOUR, phase = Math.floorMod(str(station, "id").hashCode(), 628) / 100.0 + shift;
        return 0.6 * Math.sin(2 * Math.PI * h / 73 + phase) + 0.4 * Math.sin(2 * Math.PI * h / 29 + 2 * phase);
    }

    /** The weather at the station at time: climate, season, time of day, fronts and a report in force. */
    private static JsonObject moment(JsonObject s, JsonObject place, long time, double shift, long[] report) {
        double x = front(s, time, shift);
        double day = Math.cos(2 * Math.PI * (time / (double) HOUR + num(place, "timeZone") - 15) / 24); // 1 at 15:00 local
        double season = Math.cos(2 * Math.PI * ((time / (24.0 * HOUR)) % 365.25 - 196) / 365.25) * num(s, "lat") / 7;
        double cloud = Math.max(0, Math.min(1, num(s, "cloudiness") + 0.45 * x));
        double temp = num(s, "temperature") + season + num(s, "amplitude") * (1 - 0.4 * cloud) * day;
        double threshold = 1 - 2 * num(s, "rainChance"), rate = Math.max(0, (x - threshold) * 8);
        double probability = Math.max(0, Math.min(1, (x - threshold + 0.3) / 0.6));
        if (report != null) {
            rate = report[2] * Math.max(rate, 0.5);
            probability = report[2];
            cloud = Math.max(cloud, 0.7 * report[2]);
        }
        boolean wet = rate >= 0.1;
        double humidity = Math.max(10, Math.min(100, num(s, "humidity") + 15 * x - 8 * day + (wet ? 10 : 0)));
        double speed = Math.max(0, num(s, "windSpeed") * (1 + 0.5 * x) + 1.2 * day), sea = num(s, "pressure") - 12 * x;
        return obj(
                "temperature", value(round(temp, 1)),
                "humidity", value(round(humidity / 100, 2)),
                "pressure", obj("value", "" + round(sea - num(place, "elevation") / 8.3, 1), "valueSea", round(sea, 1),
                        "trend", round(-12 * (x - front(s, time - 3 * HOUR, shift)), 1)),
                "wind", obj("speed", speed < 0.5 ? obj("value", "0", "calm", true) : value(round(speed, 1)),
                        "direction", value(Math.floorMod(Math.round(num(s, "windDirection") + 50 * x), 360)),
                        "gusts", speed > 4 ? value(round(speed * 1.6, 1)) : null),
                "sky", obj("description", value(description(cloud, wet ? (temp <= 1 ? "snow" : "rain") : null, rate)),
                        "clouds", value(cloud < 0.1 ? "clear" : cloud < 0.3 ? "fair" : cloud < 0.6 ? "partlyCloudy"
                                : cloud < 0.85 ? "mostlyCloudy" : "overcast"),
                        "precipitation", obj("mode", !wet ? "no" : temp <= 1 ? "snow" : "rain",
                                "intensity", !wet ? null : rate <= 1 ? "light" : rate <= 4 ? "regular" : "heavy",
                                "rate", wet ? round(rate, 1) : null, "probability", round(probability, 2),
                                "source", report != null ? "report" : null)),
                "visibility", value(wet ? round(10000 / (1 + rate), -2) : humidity > 95 ? 2000
                        : cloud < 0.1 ? "unlimited" : round(40000 - 30000 * cloud, -2)));
    }

    /** The sky's phrase, as the real server sends it: the precipitation when there is some, else the clouds. */
    private static String description(double cloud, String precipitation, double rate) {
        if (precipitation != null) {
            return rate <= 1 ? "Light " + precipitation : rate <= 4 ? precipitation.substring(0, 1).toUpperCase() + precipitation.substring(1)
                    : "Heavy " + precipitation;
        }
        return cloud < 0.1 ? "Clear" : cloud < 0.3 ? "Fair" : cloud < 0.6 ? "Partly cloudy" : cloud < 0.85 ? "Mostly cloudy" : "Overcast";
    }

    private static JsonObject value(Object v) {
        return obj("value", String.valueOf(v));
    }

    /** v rounded to decimals (-2: to hundreds), whole numbers without ".0". */
    private static Number round(double v, int decimals) {
        double f = Math.pow(10, decimals), r = Math.round(v * f) / f;
        return r == Math.rint(r) ? (Number) (long) r : (Number) r;
    }

    private static JsonObject merge(JsonObject... objects) {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        for (JsonObject o : objects) map.putAll(o);
        return new JsonObject(map);
    }
}
