package yo.stubs.server;

import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonObject;

/**
 * The tests' own weather server: fails while failing is set; else a station list with one station
 * twice, and a clear sky at 20 C as the current weather of any place.
 */
public final class TestWeatherServer extends StubServer {
    public volatile boolean failing;

    public static TestWeatherServer start() {
        return listen(new TestWeatherServer());
    }

    @Override
    protected Answer answer(Map<String, String> q) {
        if (failing) return error(503, "unavailable", "Down for the test");
        if ("station_list".equals(q.get("request"))) {
            JsonObject city = obj("id", "EGLC", "name", "London City", "type", "metar");
            return new Answer(200, obj("station", List.of(city, obj("id", "ILONDON593", "name", "Islington Rooftop", "type", "pws"), city)));
        }
        return new Answer(200, obj("weather", obj("provider", obj("id", "metar"), "updateTime", obj("value", "" + System.currentTimeMillis()),
                "temperature", obj("value", "20"), "sky", obj("clouds", obj("value", "clear"), "precipitation", obj("mode", "no"))),
                "httpHeaders", obj("maxAge", "600")));
    }
}
