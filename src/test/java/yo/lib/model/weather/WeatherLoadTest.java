/*
 * Tests weather loading under Robolectric against one stub weather server shared by the whole
 * class. It checks that current weather is downloaded once, kept in the cache, written to disk and
 * read back, and that forecasts parse into chained intervals while skipped intervals yield no
 * forecast. It also covers the text formatting helpers and the error ends of a failed load.
 * request() resets shared global state on each call: the server URL property, a file-system root,
 * and a London LocationInfo (providers metar and yrno) in the shared collection. load() starts a
 * WeatherLoadTask and polls the main looper until it finishes, then keeps the looper idled for 500
 * ms.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kotlinx.serialization.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.file.FileSystem;
import rs.lib.mp.json.JsonHelper;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.ForecastWeatherRecord;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask;
import yo.stubs.server.WeatherServerStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTest {
    private static final String LONDON = "2643743";
    /**
     * Started once in startServer and stopped once in stopServer, so request counts accumulate
     * across tests.
     */
    private static WeatherServerStub server;

    @BeforeClass
    public static void startServer() {
        server = WeatherServerStub.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static WeatherRequest request(String requestId) {
        // Set on every call because the bad-JSON test points the property at another server.
        System.setProperty("weather.server.url", server.getUrl());
        // Named by process id, so every test in this JVM shares one cache directory. That is why
        // downloads use setIgnoreLocalCache(true) and the cache file is deleted first.
        File root = new File(System.getProperty("java.io.tmpdir"), "weather-test-" + ProcessHandle.current().pid());
        FileSystem.instance.setRootPath(root.getPath());
        LocationInfo info = new LocationInfo(null);
        info.readJson(JsonHelper.parseObject("{\"id\":\"" + LONDON + "\",\"name\":\"London\","
                + "\"providers\":{\"current\":\"metar\",\"forecast\":\"yrno\"}}"));
        // The info is registered before the WeatherRequest for the same id is built.
        LocationInfoCollection.geti().put(info);
        return new WeatherRequest(LONDON, requestId);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails once 10 s of wall-clock time have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static WeatherLoadTask load(WeatherRequest request) throws InterruptedException {
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.start();
        await(task::isFinished);
        // lets the cache save that the load scheduled finish before the test moves on
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        return task;
    }

    @Test
    public void currentWeatherIsDownloadedCachedSavedAndServedFromCache() throws Exception {
        WeatherRequest request = request(WeatherRequest.CURRENT);
        // Forces a download even if an earlier test left a cached record.
        request.setIgnoreLocalCache(true);
        WeatherCache cache = WeatherManager.Companion.geti().getCache();
        // The name is built from the location id, the request id and the request's resolved
        // provider id. The file is deleted first so the later file::exists wait proves this run
        // wrote it.
        String fileName = WeatherCache.createCacheFileName(request.getLocationId(), request.getRequestId(), request.resolveServerProviderId());
        File file = new File(cache.getWeatherCachePath(), fileName);
        file.delete();
        // The load must add exactly one request to the stub's count.
        int before = server.getRequestCount();
        WeatherLoadTask task = load(request);
        assertTrue(task.isSuccess());
        assertEquals(before + 1, server.getRequestCount());

        CurrentWeatherRecord record = (CurrentWeatherRecord) cache.getRecord(request, false);
        assertTrue(record.isUpdated());
        MomentWeather weather = record.weather;
        assertTrue(weather.have);
        assertFalse(Float.isNaN(weather.temperature.getValue()));
        assertTrue(weather.sky.clouds.isProvided());
        assertFalse(Float.isNaN(weather.pressure.getValue()));
        assertEquals("EGLL", weather.getStationId());
        // The assertion message is the description itself; it must be one of the listed cloud or
        // precipitation texts.
        assertTrue(WeatherUtil.formatDescription(weather), WeatherUtil.formatDescription(weather).matches("Clear|Fair|Partly cloudy|Mostly cloudy|Overcast|(Light |Heavy )?[Rr]ain|(Light |Heavy )?[Ss]now"));

        // a second load while the record is fresh makes no request
        assertTrue(load(request(WeatherRequest.CURRENT)).isSuccess());
        assertEquals(before + 1, server.getRequestCount());

        // the record is written to disk under its own name and reads back into a new record
        await(file::exists);
        // An empty record of the right type for the request, filled from the saved file's JSON
        // text.
        WeatherCacheRecord copy = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(request);
        copy.readJson(JsonHelper.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        assertEquals(weather.temperature.getValue(), ((CurrentWeatherRecord) copy).weather.temperature.getValue(), 0.001f);
        // The download time must survive the round trip unchanged.
        assertEquals(record.downloadTime, copy.downloadTime);
        assertTrue(copy.isUpdated());
    }

    @Test
    public void forecastIsReadAsAChainOfIntervals() throws Exception {
        WeatherRequest request = request(WeatherRequest.FORECAST);
        request.setIgnoreLocalCache(true);
        assertTrue(load(request).isSuccess());
        ForecastWeatherRecord record = (ForecastWeatherRecord) WeatherManager.Companion.geti().getCache().getRecord(request, false);
        assertTrue(record.isWeatherLoaded);
        assertTrue(record.getIntervals().size() > 10);
        WeatherInterval first = record.getIntervals().get(0);
        // Intervals form a chain: the first one's end is the second one's start.
        assertEquals(first.getEnd(), record.getIntervals().get(1).getStart());
        assertEquals("yrno", record.sourceProviderId);
    }

    @Test
    public void forecastWithOnlySkippedIntervalsReadsAsNoForecast() {
        // Built directly, with no server involved.
        ForecastWeatherRecord record = new ForecastWeatherRecord(LONDON, "forecast", "yrno");
        // Both intervals are skipped, one marked unknown and one with an empty start, so the list
        // stays empty and isWeatherLoaded stays false.
        record.readForecastJson(JsonHelper.parseObject("{\"intervals\":{\"interval\":["
                + "{\"start\":\"2026-12-01T10:00:00Z\",\"unknown\":\"true\"},{\"start\":\"\"}],"
                + "\"finish\":\"2026-12-01T12:00:00Z\"}}"));
        assertTrue(record.getIntervals().isEmpty());
        assertFalse(record.isWeatherLoaded);
    }

    @Test
    public void weatherTextsFollowTheUnitsAndState() throws Exception {
        MomentWeather weather = new MomentWeather();
        weather.readJson(JsonHelper.parseObject("{\"temperature\":{\"value\":\"-6.4\"},\"humidity\":{\"value\":\"0.634\"},"
                + "\"wind\":{\"speed\":{\"value\":\"5\"},\"direction\":{\"value\":\"90\"}}}"));
        // -6.4 is shown as -6°; passing true adds the unit, giving -6°C.
        assertEquals("-6°", WeatherUtil.formatTemperature(weather, false));
        assertEquals("-6°C", WeatherUtil.formatTemperature(weather, true));
        // Humidity is a fraction: 0.634 shows as 63%.
        assertEquals("Humidity 63%", WeatherUtil.formatHumidity(weather));
        assertEquals("5 m/s", WeatherUtil.formatWindSpeed(weather));
        // A bearing of 90 degrees reads E.
        assertEquals("E", WeatherUtil.formatWindDirection(weather));
        weather.setExpired(true);
        // Once expired, the temperature text becomes "?".
        assertEquals("?", WeatherUtil.formatTemperature(weather, false));
        // A rain rate of 6 maps to "heavy"; 0 maps to no intensity at all.
        assertEquals("heavy", WeatherUtil.mapRainRateToIntensity(6f));
        assertNull(WeatherUtil.mapRainRateToIntensity(0f));
    }

    @Test
    public void serverErrorAndBadJsonEndTheTaskWithAnError() throws Exception {
        WeatherRequest unknown = request(WeatherRequest.CURRENT);
        // A station the stub does not know; the load must fail with a non-null error.
        unknown.setStationId("NOPE");
        unknown.setIgnoreLocalCache(true);
        WeatherLoadTask failed = load(unknown);
        assertFalse(failed.isSuccess());
        assertNotNull(failed.getError());

        // Port 0 takes any free port. Every path answers 200 with an HTML body that cannot be
        // parsed as JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "<html>not json".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        try {
            WeatherRequest request = request(WeatherRequest.CURRENT);
            // Must come after request(), which would otherwise reset the property to the stub's
            // URL.
            System.setProperty("weather.server.url", "http://127.0.0.1:" + bad.getAddress().getPort() + "/");
            request.setIgnoreLocalCache(true);
            WeatherLoadTask task = load(request);
            assertFalse(task.isSuccess());
            assertEquals("parseError", task.getError().getId());
        } finally {
            // Stops at once with no grace delay, even when an assertion failed.
            bad.stop(0);
        }
    }
}
