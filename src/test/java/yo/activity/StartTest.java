package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ui.WeatherApp;
import app.ui.location.search.LocationButton;
import app.ui.location.search.MainHudScene;
import rs.lib.pixi.text.TextField;
import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.stubs.server.LocationServerStub;
import yo.stubs.server.WeatherServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private static WeatherServerStub weatherServer;
    private static LocationServerStub locationServer;
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServers() {
        weatherServer = WeatherServerStub.start();
        locationServer = LocationServerStub.start();
        System.setProperty("weather.server.url", weatherServer.getUrl());
        System.setProperty("location.server.url", locationServer.getUrl());
    }

    @AfterClass
    public static void stopServers() {
        weatherServer.stop();
        locationServer.stop();
    }

    @After
    public void finish() {
        // lets the start's downloads and saves end before Robolectric resets the main looper
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        controller.close();
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private MainFragment start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static LocationButton button(WeatherApp app) {
        return ((MainHudScene) app.getView().getScene()).getHeaderController().getLocationController().getButton();
    }

    private static TextField title(LocationButton button) {
        return (TextField) button.getContent().getChildren().get(0);
    }

    private static TextField subtitle(LocationButton button) {
        return (TextField) button.getContent().getChildren().get(1);
    }

    @Test
    public void startShowsTheHomeLocationInTheHeaderAndATapActs() {
        MainFragment fragment = start();
        LocationButton button = button(fragment.getApp());
        await(() -> "London".equals(title(button).getText()));
        assertEquals("England, GB", subtitle(button).getText());
        Location home = YoHost.getInstance().getModel().getHomeLocation();
        await(() -> home.weather.current.have() && home.weather.forecast.have());

        AtomicInteger actions = new AtomicInteger();
        ((MainHudScene) fragment.getApp().getView().getScene()).getHeaderController().getLocationController()
                .onAction.add(e -> actions.incrementAndGet());
        View stageView = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 60, 0));
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 60, 0));
        assertEquals(1, actions.get());
        // a touch that ends outside the header is no tap
        stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 200, 60, 0));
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
        manager.getGeoLocationInfo().setLocationId("gn:2643743");
        manager.setGeoLocationEnabled(true);
        await(() -> !subtitle(button).isVisible());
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
        assertEquals("London", title(button).getText());

        // a place not known yet asks to search for a location
        WeatherApp app = new WeatherApp(fragment, 1, new Location(manager, "stub"));
        app.getView().start();
        LocationButton stubButton = button(app);
        await(() -> "Tap to search for a location".equals(title(stubButton).getText()));
        assertFalse(subtitle(stubButton).isVisible());
    }
}
