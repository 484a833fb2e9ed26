/*
 * Runs the app with auto location switched on for the whole class and feeds it device fixes
 * through Robolectric's location manager. fix() sends a fused fix of 20 m accuracy stamped with
 * the current wall and elapsed time. monitor() reaches the host's geolocation monitor, on which
 * the tests start their own request tasks. The tests check that a fix makes its place the home
 * location, that a second fix close to the first one is answered without a server request, and
 * that a request with no fix ends in a timeout at exactly its limit.
 */
package yo.host.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.ui.location.search.LocationButton;
import yo.activity.AppTest;
import yo.host.LocationSettings;
import yo.host.YoHost;
import yo.lib.model.location.Location;

/** The app started with auto location: the home place is where the device's fixes are. */
public class GeoLocationTest extends AppTest {
    @BeforeClass
    public static void autoLocation() {
        // JUnit runs AppTest's @BeforeClass first, so the servers are up before this property is
        // set, and both happen before any start.
        System.setProperty(LocationSettings.AUTO_LOCATION_PROPERTY, "true");
    }

    @AfterClass
    public static void noAutoLocation() {
        // Cleared after the class, so later test classes start without auto location.
        System.clearProperty(LocationSettings.AUTO_LOCATION_PROPERTY);
    }

    private LocationButton startApp() {
        return button(start().getApp());
    }

    private static void fix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.FUSED_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from Robolectric's SystemClock, which advanceBy moves
        // forward.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
    }

    private static GeoLocationMonitor monitor() {
        // The cast relies on the location manager's monitor being a GeoLocationMonitor.
        return (GeoLocationMonitor) YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
    }

    @Test
    public void fixesMakeTheirPlaceTheHomeLocation() {
        LocationButton button = startApp();
        fix(52.51, 13.39);
        await(() -> "Berlin".equals(title(button).getText()));
        Location home = YoHost.getInstance().getModel().getHomeLocation();
        // The home location is now the geolocation, and the header shows the geo icon.
        assertTrue(home.isMainGeoLocation());
        assertTrue(button.getGeoIcon().isVisible());
        // a geolocation's header shows no region unless the setting asks for it
        assertFalse(subtitle(button).isVisible());
        await(() -> home.weather.current.have() && home.weather.forecast.have());

        // far and late enough for the location request
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // The second fix is far away and comes five minutes later, so the home place moves from
        // Berlin to London.
        fix(51.50, -0.12);
        await(() -> "London".equals(title(button).getText()));
        assertTrue(home.isMainGeoLocation());
    }

    @Test
    public void aFixNearTheLastOneDownloadsNothing() {
        LocationButton button = startApp();
        fix(52.51, 13.39);
        await(() -> "Berlin".equals(title(button).getText()));
        // The request count is taken before the near fix, so an unchanged count after the request
        // shows that nothing was downloaded.
        int requests = locationServer.getRequestCount();
        // 50 m away, at once: a request gets the fix as the last known location
        fix(52.5105, 13.39);
        GeoLocationRequestTask request = new GeoLocationRequestTask(monitor());
        request.start();
        await(request::isFinished);
        // The request resolves to the same place id as before without any server request.
        assertEquals("gn:2950159", request.info.getId());
        assertEquals(requests, locationServer.getRequestCount());
    }

    @Test
    public void aRequestWithoutAFixEndsWithATimeout() {
        start();
        GeoLocationRequestTask request = new GeoLocationRequestTask(monitor());
        // A 1 s limit with no fix sent, so only the timeout can end the request.
        request.timeoutMillis = 1000;
        request.start();
        // At 999 ms of looper time the task is still running; one more millisecond reaches the
        // 1000 ms limit, and it finishes with the error "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(request.isFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("timeout", request.getError().getMessage());
    }
}
