/*
 * Exercises the location model end to end under Robolectric, against stub location and weather
 * servers that are started fresh for every test. It covers place info surviving a Room database
 * reopen, weather loading and reload scheduling, provider switches, moment weather interpolation,
 * the live nowcasting tick, day and night, and climate season mapping. setUp points the file
 * system and the two server URL system properties at shared state that the code under test reads.
 * Background tasks finish through the Robolectric main looper, so the await helpers idle that
 * looper in a polling loop until a task or condition is done, with a 10-second limit.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.file.FileSystem;
import rs.lib.mp.task.Task;
import rs.lib.mp.time.TimeUtil;
import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.model.location.database.LocationDatabase;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherInterval;
import yo.lib.model.weather.WeatherManager;
import yo.stubs.server.LocationServerStub;
import yo.stubs.server.WeatherServerStub;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long HOUR = 3600000L;
    /**
     * Static, so the temp directory is made on the first setUp and reused while the field keeps
     * its value; files written by earlier tests can still be there.
     */
    private static File root;
    private LocationServerStub locationServer;
    private WeatherServerStub weatherServer;

    @Before
    public void setUp() throws Exception {
        if (root == null) root = Files.createTempDirectory("locations").toFile();
        FileSystem.instance.setRootPath(root.getPath());
        locationServer = LocationServerStub.start();
        weatherServer = WeatherServerStub.start();
        // The properties are rewritten on every setUp because each test gets new stubs, which may
        // listen on different URLs.
        System.setProperty("location.server.url", locationServer.getUrl());
        System.setProperty("weather.server.url", weatherServer.getUrl());
    }

    @After
    public void tearDown() {
        // lets the cache saves the test caused finish before Robolectric resets the main looper
        long end = System.currentTimeMillis() + 500;
        // Waiting through await rather than sleeping keeps the main looper idled during the 500
        // ms, so posted saves actually run.
        await(() -> System.currentTimeMillis() > end);
        locationServer.stop();
        weatherServer.stop();
    }

    @Test
    public void downloadedPlaceIsReadBackFromANewDatabase() {
        // A file-backed database under root, so a second builder on the same path sees what the
        // first one stored.
        String path = new File(root, "locations.db").getPath();
        LocationDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), LocationDatabase.class, path).build();
        LocationInfoDownloadTask download = new LocationManager(db.locationDao()).downloadLocationInfo("2643743");
        await(download);
        // Closed before the second instance opens, so the read below comes from the stored file
        // and not from an open connection.
        db.close();

        LocationDatabase db2 = Room.databaseBuilder(RuntimeEnvironment.getApplication(), LocationDatabase.class, path).build();
        await(new LocationManager(db2.locationDao()).readLocationInfos());
        db2.close();
        // The lookup uses the bare number even though the stored id carries the "gn:" prefix.
        LocationInfo info = LocationInfoCollection.geti().get("2643743");
        // A different object from the one the download produced, so the field checks below test
        // what was read back from the second database.
        assertNotSame(download.getInfo(), info);
        assertEquals("gn:2643743", info.getId());
        assertEquals("London", info.name);
        assertEquals("EGLL", info.stationInfo.id);
        assertEquals(51.5085, info.getEarthPosition().latitude, 1e-6);
    }

    @Test
    public void locationWeatherLoadsAndTheUpdaterSchedulesTheNextLoad() {
        LocationWeather weather = open("2950159").weather;
        weather.current.setAutoUpdate(true);
        weather.forecast.setAutoUpdate(true);
        // Both records must have data before the provider and interval count can be checked.
        await(() -> weather.current.have() && weather.forecast.have());
        assertEquals("metar", weather.current.getLastResponseProviderId());
        assertEquals(48, weather.forecast.getForecastIntervals().size());
        // the current record's max age is 600 s: its reload is the next thing on the main looper
        await(() -> nextTaskDelay() > 540000);
        // Together with the wait above, this puts the reload between 540000 and 600000 ms ahead,
        // which is 9 to 10 minutes. The lower bound leaves up to 60 s of slack for time already
        // used.
        assertTrue("next task in " + nextTaskDelay() + " ms", nextTaskDelay() <= 600000);
    }

    @Test
    public void providerChangeReloadsTheCurrentWeatherFromTheNewProvider() {
        LocationWeather weather = open("2950159").weather;
        weather.current.setAutoUpdate(true);
        weather.forecast.setAutoUpdate(true);
        await(() -> weather.current.have() && weather.forecast.have());
        WeatherManager manager = WeatherManager.Companion.geti();
        manager.setProviderId("current", "foreca-nowcasting");
        try {
            // The finally block sets the provider back to null even if this wait times out, so the
            // switch does not leak into later tests through the WeatherManager singleton.
            await(() -> "foreca-nowcasting".equals(weather.current.getLastResponseProviderId()));
        } finally {
            manager.setProviderId("current", null);
        }
    }

    @Test
    public void momentWeatherIsCurrentNowAndInterpolatedBetweenForecastIntervals() {
        Location location = open("5128581");
        MomentModel model = new MomentModel(location, "test");
        model.weatherController.setEnabled(true);
        location.weather.loadWeather(false);
        await(() -> location.weather.current.have() && location.weather.forecast.have());
        // At the model's starting moment the shown temperature must equal the current record's
        // exactly, hence the zero tolerance.
        model.apply();
        assertEquals(location.weather.current.weather.temperature.getValue(), model.weather.temperature.getValue(), 0f);

        WeatherInterval interval = location.weather.forecast.findForecastIntervalForGmt(TimeUtil.now() + 4 * HOUR);
        // The expected value below is the plain mean of this interval and the next. That is
        // interpolation weight 0.5, which a half-hour offset gives for an hour-long interval: for
        // example, 10 and 14 degrees expect 12.
        model.moment.setGmt(interval.getStart() + HOUR / 2);
        // The new time is announced before apply, in the same order the astro test uses.
        model.moment.notifyChanged();
        model.apply();
        float expected = (interval.getWeather().temperature.getValue() + interval.next.getWeather().temperature.getValue()) / 2;
        assertEquals(expected, model.weather.temperature.getValue(), 0.01f);
    }

    @Test
    public void liveNowcastingTickReflectsANewIntervalOnceAndTellsOfIt() {
        WeatherManager manager = WeatherManager.Companion.geti();
        // Providers are set before the location opens, so its first load already asks for them.
        manager.setProviderId("current", "foreca-nowcasting");
        manager.setProviderId("forecast", "foreca");
        try {
            Location location = open("2950159");
            MomentModel model = new MomentModel(location, "test");
            model.weatherController.setEnabled(true);
            location.weather.loadWeather(false);
            await(() -> "foreca-nowcasting".equals(location.weather.current.getLastResponseProviderId())
                    && "foreca".equals(location.weather.forecast.getLastResponseProviderId()));
            // Gives queued saves 500 ms of idled looper time before the baseline apply, as
            // tearDown does.
            long end = System.currentTimeMillis() + 500;
            await(() -> System.currentTimeMillis() > end);
            model.apply();
            // Runs whatever apply posted, so the delta listener added below sees only tick-caused
            // changes.
            idle();
            // current two hours old: the tick takes the forecast interval of now
            location.weather.current.weather.updateTime.setLongValue(TimeUtil.now() - 2 * HOUR);
            List<MomentModel.Delta> deltas = new ArrayList<>();
            // Listener added after the baseline apply so earlier changes are not counted.
            model.onChange.add(e -> deltas.add((MomentModel.Delta) e.data));
            // Two ticks: the first should report the new interval as a weather delta. The second
            // finds the same interval, so exactly one delta must arrive.
            for (int i = 0; i < 2; i++) {
                // The timer's tick event is dispatched by hand instead of waiting for the timer to
                // fire.
                location.getLocationManager().getLiveTimer().getOnTick().dispatch(new AnimationEvent("tick"));
                idle();
                model.apply();
            }
            assertEquals(1, deltas.size());
            assertTrue(deltas.get(0).weather);
        } finally {
            manager.setProviderId("current", null);
            manager.setProviderId("forecast", null);
        }
    }

    @Test
    public void sunIsUpAtLocalNoonAndDownAtLocalMidnight() {
        Location location = open("2147714");
        MomentModel model = new MomentModel(location, "test");
        model.astro.setEnabled(true);
        float timeZone = location.getInfo().timeZone;
        // Local midnight today plus 12 hours is local noon, converted to GMT for the moment; noon
        // + 12 hours below is the next local midnight.
        long noon = TimeUtil.localToGmt(TimeUtil.localTodayStart(timeZone) + 12 * HOUR, timeZone);
        model.moment.setGmt(noon);
        model.moment.notifyChanged();
        assertFalse(model.astro.isNight());
        model.moment.setGmt(noon + 12 * HOUR);
        model.moment.notifyChanged();
        assertTrue(model.astro.isNight());
    }

    @Test
    public void seasonIsMappedBetweenClimates() {
        assertEquals("winter", ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, ClimateUtil.MEDITERRANIAN, "autumn"));
        assertEquals("naked", ClimateUtil.reflectSeasonId(ClimateUtil.MEDITERRANIAN, ClimateUtil.DEFAULT, "winter"));
    }

    /** The place with its info from the location server, selected in a new Location. */
    private Location open(String id) {
        // An in-memory database per call, so each opened location starts from an empty store and
        // nothing reaches root.
        LocationDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), LocationDatabase.class).build();
        LocationManager manager = new LocationManager(db.locationDao());
        await(manager.downloadLocationInfo(id));
        Location location = new Location(manager, "test");
        // select runs with the manager that holds the downloaded info, so the place can be found.
        location.select(id);
        return location;
    }

    private static long nextTaskDelay() {
        // The next scheduled main-looper time minus current uptime: how many ms ahead the next
        // delayed task sits.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed ones stay queued, which nextTaskDelay relies
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Task task) {
        await(task::isFinished);
        // The assertion message is the task's error as text, shown when the task finished without
        // success.
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling each pass lets main-looper completions run; the 10 ms sleep gives background
            // threads time to progress.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the interruption into an unchecked exception so callers need not declare
                // it.
                throw new IllegalStateException(e);
            }
        }
    }
}
