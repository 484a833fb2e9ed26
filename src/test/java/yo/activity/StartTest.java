/*
 * Starts MainActivity against AppTest's stub servers and checks the location header. The first
 * test checks the home place's title and subtitle, that no location updates are asked for, and
 * that touches on the stage count as a tap only when down and up both land on the header. The
 * second test switches geolocation to a known place and shows when the subtitle is shown: the
 * region setting and the place's feature code decide it. It then starts a second app on a location
 * that is not known yet, whose header asks the user to search.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.ui.WeatherApp;
import app.ui.location.search.LocationButton;
import app.ui.location.search.MainHudScene;
import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheHomeLocationInTheHeaderAndATapActs() {
        MainFragment fragment = start();
        LocationButton button = button(fragment.getApp());
        // The title fills in only after the location is resolved, so the test waits for it before
        // reading the subtitle.
        await(() -> "London".equals(title(button).getText()));
        assertEquals("England, GB", subtitle(button).getText());
        // geolocation is off (the default): no fix is asked for
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class))
                .getLocationUpdateListeners().isEmpty());
        Location home = YoHost.getInstance().getModel().getHomeLocation();
        // Waits for both current weather and forecast, so the start's downloads are done before
        // the touches.
        await(() -> home.weather.current.have() && home.weather.forecast.have());

        // AtomicInteger gives the listener lambda a counter it can change.
        AtomicInteger actions = new AtomicInteger();
        ((MainHudScene) fragment.getApp().getView().getScene()).getHeaderController().getLocationController()
                .onAction.add(e -> actions.incrementAndGet());
        View stageView = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down and up at (200, 60) px, 50 ms apart, on the same down time, make exactly one
        // action.
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 60, 0));
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 60, 0));
        assertEquals(1, actions.get());
        // a touch that ends outside the header is no tap
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 200, 60, 0));
        // The up lands at y 600, away from the header, and the count must stay 1.
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 600, 0));
        assertEquals(1, actions.get());
    }

    @Test
    public void headerSubtitleFollowsGeolocationRegionSettingDistrictsAndStubs() {
        MainFragment fragment = start();
        LocationButton button = button(fragment.getApp());
        await(() -> "London".equals(title(button).getText()));
        assertTrue(subtitle(button).isVisible());

        // the geolocation's place shows no region unless the setting asks for it
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        // The geolocation's place id is set before geolocation is switched on, so the header shows
        // that place, whose subtitle is hidden by default.
        manager.getGeoLocationInfo().setLocationId("gn:2643743");
        manager.setGeoLocationEnabled(true);
        await(() -> !subtitle(button).isVisible());
        // commit writes the setting at once; geolocation is then switched off and on again, and
        // the test relies on that switch to update the header.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putBoolean("show_region_in_header", true).commit();
        manager.setGeoLocationEnabled(false);
        manager.setGeoLocationEnabled(true);
        await(() -> subtitle(button).isVisible());
        // ... but never for a district
        LocationInfoCollection.geti().get("2643743").getServerInfo().featureCode = "PPLX";
        manager.setGeoLocationEnabled(false);
        manager.setGeoLocationEnabled(true);
        await(() -> !subtitle(button).isVisible());
        // Only the subtitle changes; the title stays London.
        assertEquals("London", title(button).getText());

        // a place not known yet asks to search for a location
        WeatherApp app = new WeatherApp(fragment, 1, new Location(manager, "stub"));
        app.getView().start();
        LocationButton stubButton = button(app);
        await(() -> "Tap to search for a location".equals(title(stubButton).getText()));
        assertFalse(subtitle(stubButton).isVisible());
    }
}
