/*
 * Robolectric tests drive the main screen into the weather-station picker and the locations
 * organizer, with stub weather servers answering every request. startMain points the app at a
 * server through the "weather.server.url" property, refreshes the home place's info, starts the
 * main activity and waits for the home weather. openStations and choose then run the picker the
 * way the app does: a menu click yields a started-for-result intent, a StationListActivity is
 * built from that intent, one row is clicked, and the result is passed back to the main activity.
 * The system property and the location collection are process-wide, so later tests see what
 * earlier ones left there.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import yo.activity.AppTest;
import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherUtil;
import yo.stubs.server.TestWeatherServer;

public class StationsAndLocationsTest extends AppTest {
    /**
     * One stub for the whole class, started and stopped once; tests flip its public failing flag,
     * so each test that sets it must also reset it.
     */
    private static TestWeatherServer testServer;

    @BeforeClass
    public static void startTestServer() {
        testServer = TestWeatherServer.start();
    }

    @AfterClass
    public static void stopTestServer() {
        testServer.stop();
    }

    /** The main screen with the home place (London) and its current weather loaded. */
    private Location startMain(String weatherUrl) {
        // System properties outlive the test, so the server chosen here stays in effect until
        // another test sets the property again.
        System.setProperty("weather.server.url", weatherUrl);
        // other test classes may have left a London without coordinates in the shared collection
        LocationInfoDownloadTask download = YoHost.getInstance().getModel().getLocationManager().downloadLocationInfo("2643743");
        // Waiting for the download gives the home place its coordinates before the screen starts;
        // the station intent later reads its latitude.
        await(download::isFinished);
        start();
        Location home = YoHost.getInstance().getModel().getHomeLocation();
        // Both conditions are needed: callers read home.getInfo() right away, and the station list
        // needs the current weather loaded.
        await(() -> home.getInfo() != null && home.weather.current.have());
        return home;
    }

    /**
     * Returns null for a hidden view, so a caller can tell "not shown" apart from shown-but-empty;
     * getChildAt only reaches rendered rows, so a row past the child count fails here.
     */
    private static String text(ListView list, int row, int id) {
        TextView view = list.getChildAt(row).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Searches only the rendered children, matching visible titles only; the -1 for a missing
     * title lets the awaits below poll until a row appears.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list, i, R.id.title))) return i;
        }
        return -1;
    }

    /**
     * The menu click starts the picker for a result; the returned entry carries the intent that
     * choose needs to route the answer back.
     */
    private IntentForResult openStations() {
        shadowOf(controller.get()).clickMenuItem(R.id.weather_station);
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    /** Picks a row of the station list opened for the intent and hands its result to the main screen. */
    private Intent choose(IntentForResult started, int checkedRow, int row) {
        // The block closes the controller on exit, so every call builds a new picker from the
        // intent of that call.
        try (ActivityController<StationListActivity> c = Robolectric.buildActivity(StationListActivity.class, started.intent).setup()) {
            ListView list = c.get().findViewById(R.id.station_list);
            // The list is fully loaded once it has four rows and temperatures in rows 1 and 3;
            // checking the checked row earlier could read a list that is still loading.
            await(() -> list.getChildCount() == 4 && text(list, 3, R.id.temperature) != null && text(list, 1, R.id.temperature) != null);
            // checkedRow is the station remembered from the previous choice, so each call also
            // checks that the earlier choice persisted.
            assertEquals(checkedRow, list.getCheckedItemPosition());
            // Row is passed as both position and id, which is what a tap on that row would report.
            list.performItemClick(list.getChildAt(row), row, row);
            assertTrue(c.get().isFinishing());
            Intent result = shadowOf(c.get()).getResultIntent();
            // Without handing the result back, the main activity would never apply the chosen
            // station.
            shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
            return result;
        }
    }

    @Test
    public void stationListShowsNearbyStationsWithWeatherAndTheChoiceAnswersTheHomeWeather() {
        Location home = startMain(weatherServer.getUrl());
        LocationInfo info = home.getInfo();
        IntentForResult started = openStations();
        // The picker learns the place through the intent; a delta of 0 requires the latitude to
        // match exactly.
        assertEquals(info.getId(), started.intent.getStringExtra(StationListActivity.EXTRA_LOCATION_ID));
        assertEquals(info.getEarthPosition().latitude, started.intent.getDoubleExtra(StationListActivity.EXTRA_LATITUDE_ID, 0), 0);

        try (ActivityController<StationListActivity> c = Robolectric.buildActivity(StationListActivity.class, started.intent).setup()) {
            ListView list = c.get().findViewById(R.id.station_list);
            await(() -> list.getChildCount() == 4 && text(list, 3, R.id.temperature) != null);
            assertEquals("Default", text(list, 0, R.id.title));
            assertEquals("Islington Rooftop", text(list, 1, R.id.title));
            assertEquals("Airport London City", text(list, 2, R.id.title));
            assertEquals("Airport London Heathrow", text(list, 3, R.id.title));
            // Temperatures arrive one row at a time, so the Default and personal rows are awaited
            // apart from the earlier rows.
            await(() -> text(list, 1, R.id.temperature) != null && text(list, 0, R.id.temperature) != null);
            // The summary is the station id followed by a relative age in parentheses; the
            // assertion message shows the actual text on failure.
            assertTrue(text(list, 1, R.id.summary), text(list, 1, R.id.summary).matches("ILONDON593 \\(.* ago\\)"));
            assertEquals(View.VISIBLE, ((ImageView) list.getChildAt(1).findViewById(R.id.weather_icon)).getVisibility());
            // the place's own station (from the location server) is checked
            assertEquals(3, list.getCheckedItemPosition());
        }

        // a personal station: its id keeps the "pws:" prefix, and the home weather comes from it
        Intent result = choose(openStations(), 3, 1);
        // Arguments 3, 1: row 3 (the server's station) must be checked, then row 1, the personal
        // station, is picked; the provider is still reported as "metar".
        assertEquals("metar", result.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID));
        assertEquals("pws:ILONDON593", result.getStringExtra(StationListActivity.EXTRA_STATION_ID));
        // The home weather reloads asynchronously, and the id it reports carries no "pws:" prefix.
        await(() -> "ILONDON593".equals(home.weather.current.weather.getStationId()));
        assertTrue(info.stationInfo.isPws);

        // the prefixed id is the one checked; Default leaves the station to the server again
        result = choose(openStations(), 1, 0);
        // Arguments 1, 0: the personal station must now be checked, then Default is picked, which
        // returns neither a provider nor station JSON.
        assertNull(result.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID));
        assertNull(result.getStringExtra(StationListActivity.EXTRA_STATION_JSON));
        assertNull(info.stationInfo);
        // Besides clearing stationInfo, choosing Default drops the place's override for its
        // "current" provider.
        assertNull(info.getServerInfo().getProviderId("current"));
        // The weather reload is awaited until the station id is the server's own choice again.
        await(() -> "EGLL".equals(home.weather.current.weather.getStationId()));
    }

    @Test
    public void stationListOfAFailingServerShowsTheErrorAndRetryLoadsItDroppingDuplicates() {
        // This test uses the class's own stub, whose failing flag it can toggle.
        Location home = startMain(testServer.getUrl());
        LocationInfo info = home.getInfo();
        // Set before the picker is created so that its very first load fails.
        testServer.failing = true;
        // Built by hand, not from the menu, with fixed coordinates; only the picker's own loading
        // is under test.
        Intent intent = new Intent(controller.get(), StationListActivity.class)
                .putExtra(StationListActivity.EXTRA_LOCATION_ID, info.getId())
                .putExtra(StationListActivity.EXTRA_LATITUDE_ID, 51.5)
                .putExtra(StationListActivity.EXTRA_LONGITUDE_ID, -0.1);
        try (ActivityController<StationListActivity> c = Robolectric.buildActivity(StationListActivity.class, intent).setup()) {
            View error = c.get().findViewById(R.id.errorView);
            View progress = c.get().findViewById(R.id.progress_container);
            ListView list = c.get().findViewById(R.id.station_list);
            // The failure is reported asynchronously, so the error view is awaited rather than
            // asserted.
            await(() -> error.getVisibility() == View.VISIBLE);
            assertEquals("Error", ((TextView) error.findViewById(R.id.label)).getText().toString());
            assertEquals(View.GONE, list.getVisibility());

            // Must be reset before the retry click, or the retry fails too.
            testServer.failing = false;
            c.get().findViewById(R.id.retryButton).performClick();
            // Right after the click the progress view shows and the error view hides, before any
            // answer arrives.
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(View.GONE, error.getVisibility());
            // Three rows are expected after the retry; duplicate stations in the answer must not
            // add rows.
            await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals("Airport London City", text(list, 1, R.id.title));
            assertEquals("Islington Rooftop", text(list, 2, R.id.title));
        }
    }

    @Test
    public void headerTapOpensTheLocationsListWithEachPlacesWeatherOrItsFailure() {
        Location home = startMain(weatherServer.getUrl());
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        // Not awaited here; the await on the collection below waits for this download.
        manager.downloadLocationInfo("2950159");
        // A place added only locally; its weather request is expected to fail, and its row then
        // shows "Error" in place of a temperature.
        LocationInfo nowhere = new LocationInfo("gn:1");
        nowhere.name = "Nowhere";
        manager.putLocationInfo(nowhere);
        await(() -> LocationInfoCollection.geti().get("2950159") != null);

        // The main screen's stage view is the first child of the content view.
        View stageView = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap; the point is taken to lie
        // in the header, which opens the organizer.
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 60, 0));
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 60, 0));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LocationOrganizerActivity.class.getName(), started.getComponent().getClassName());

        try (ActivityController<LocationOrganizerActivity> c = Robolectric.buildActivity(LocationOrganizerActivity.class, started).setup()) {
            // The organizer's list is the first child of its content view.
            ListView list = (ListView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
            // Rows and their weather load asynchronously; the three parts of the condition are
            // each checked again on every poll.
            await(() -> rowOf(list, "Berlin") != -1 && text(list, rowOf(list, "Berlin"), R.id.temperature) != null
                    && text(list, rowOf(list, "Nowhere"), R.id.summary) != null);
            // The home place is the first row.
            assertEquals(0, rowOf(list, "London"));
            // The home row must show the same text the shared formatter gives for the loaded home
            // weather.
            assertEquals(WeatherUtil.formatTemperature(home.weather.current.weather, false), text(list, 0, R.id.temperature));
            assertEquals("Error", text(list, rowOf(list, "Nowhere"), R.id.summary));
            // A failed place shows only the summary; a loaded place shows only the temperature.
            assertNull(text(list, rowOf(list, "Nowhere"), R.id.temperature));
            assertNull(text(list, rowOf(list, "Berlin"), R.id.summary));
        }
    }

    @Test
    public void locationsListShowsTheNightIconWhereTheSunIsDown() {
        startMain(testServer.getUrl());
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        // on the equator below the sun, and half the earth away
        double hours = Instant.now().atZone(ZoneOffset.UTC).toLocalTime().toSecondOfDay() / 3600.0;
        // The sun stands above longitude (12 − hours) × 15, which is 15 degrees per hour; at 09:00
        // UTC that gives (12 − 9) × 15 = 45.
        double sunLongitude = (12 - hours) * 15;
        // "Night" lies 180 degrees from the sun (225 in the 09:00 example), where the sun is down.
        String[][] places = {{"900001", "Day", "" + sunLongitude}, {"900002", "Night", "" + (sunLongitude + 180)}};
        for (String[] place : places) {
            // Only the longitude is set; the latitude keeps the default of a new LocationInfo.
            LocationInfo info = new LocationInfo("gn:" + place[0]);
            info.name = place[1];
            info.getEarthPosition().longitude = Double.parseDouble(place[2]);
            manager.putLocationInfo(info);
        }
        try (ActivityController<LocationOrganizerActivity> c = Robolectric.buildActivity(LocationOrganizerActivity.class).setup()) {
            ListView list = (ListView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
            await(() -> rowOf(list, "Day") != -1 && text(list, rowOf(list, "Day"), R.id.temperature) != null
                    && text(list, rowOf(list, "Night"), R.id.temperature) != null);
            // The two rows must show the two different icon resources, compared by the resource
            // each drawable was created from.
            assertEquals(R.drawable.weather_icons_color_large_00, icon(list, "Day"));
            assertEquals(R.drawable.weather_icons_color_large_01, icon(list, "Night"));
        }
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the row's drawable was created from;
     * a missing title makes rowOf return -1, and getChildAt then gives null.
     */
    private static int icon(ListView list, String title) {
        ImageView view = list.getChildAt(rowOf(list, title)).findViewById(R.id.weather_icon);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
