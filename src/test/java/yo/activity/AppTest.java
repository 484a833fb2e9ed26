/*
 * Shared base for tests that start the whole app. Class setup starts the weather and location stub
 * servers and writes their URLs into system properties before any test runs. A test calls start(),
 * which builds MainActivity through its full setup and returns its main fragment, and it then uses
 * await to drive the main looper until a condition holds. After each test, finish keeps the looper
 * running for half a second before it closes the activity. The static helpers reach the location
 * button in the header and its title and subtitle text fields.
 */
package yo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ui.WeatherApp;
import app.ui.location.search.LocationButton;
import app.ui.location.search.MainHudScene;
import rs.lib.pixi.text.TextField;
import yo.stubs.server.LocationServerStub;
import yo.stubs.server.WeatherServerStub;

/** Base of the tests that start the app: the server replacements on 127.0.0.1, the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected static WeatherServerStub weatherServer;
    protected static LocationServerStub locationServer;
    /**
     * Set by start(); it stays null in a test that never starts the activity, and that is why
     * finish checks it.
     */
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServers() {
        weatherServer = WeatherServerStub.start();
        locationServer = LocationServerStub.start();
        // Runs in @BeforeClass, so these properties are in place before any activity of the class
        // starts.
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
        // await is used here as a plain delay: for 500 ms of real time the main looper keeps being
        // idled, so work posted by the start still runs.
        await(() -> System.currentTimeMillis() > end);
        if (controller != null) controller.close();
    }

    /**
     * Checks done before each pass, so a condition that is already true returns at once. Otherwise
     * each pass idles the main looper and sleeps 10 ms of real time so that background threads can
     * post their results. The test fails with "timed out" once 10 s of wall time have passed.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wraps the interruption in an unchecked exception, so callers of await and their
                // lambdas need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    protected MainFragment start() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // controller is kept so finish can close it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The main fragment must sit in android.R.id.content, or the cast or a later call fails.
        return (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected static LocationButton button(WeatherApp app) {
        // The cast assumes that the app's current scene is the main HUD scene.
        return ((MainHudScene) app.getView().getScene()).getHeaderController().getLocationController().getButton();
    }

    protected static TextField title(LocationButton button) {
        // The title is child 0 of the button's content and the subtitle is child 1; both casts
        // rely on that order.
        return (TextField) button.getContent().getChildren().get(0);
    }

    protected static TextField subtitle(LocationButton button) {
        return (TextField) button.getContent().getChildren().get(1);
    }
}
