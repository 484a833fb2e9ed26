package yo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import yo.host.LocationSettings;
import yo.stubs.server.LocationServerStub;
import yo.stubs.server.ShowcaseServerStub;
import yo.stubs.server.CommentsServerStub;
import yo.stubs.server.GoogleTokenServerStub;
import yo.stubs.server.WeatherServerStub;

/**
 * "Start the program": starts the server replacements on 127.0.0.1, points the app at them, starts
 * the launcher activity under Robolectric, runs the main looper a few seconds, prints the views
 * and the stage's display tree, and saves a screenshot. Not run by a plain `mvn test`; run it with
 * mvn -q test -Dtest=LaunchApp [-Dapp.seconds=3] [-Dshot.file=target/shot.png] [-Dhome.location.id=2643743]
 * [-Dgeo.lat=52.51 -Dgeo.lon=13.39] (auto location, with a fix there)
 * [-Dapp.menu=report_weather] (opens that entry of the main screen's menu; -Dapp.menu=landscape the card)
 * [-Dapp.tap=200,60] (a tap on the main screen at x,y px: there the location header opens the locations list)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private static WeatherServerStub weatherServer;
    private static LocationServerStub locationServer;
    private static ShowcaseServerStub showcaseServer;
    private static CommentsServerStub commentsServer;
    private static GoogleTokenServerStub tokenServer;

    @BeforeClass
    public static void startServers() {
        ShadowLog.stream = System.out;
        weatherServer = WeatherServerStub.start();
        locationServer = LocationServerStub.start();
        System.setProperty("weather.server.url", weatherServer.getUrl());
        System.setProperty("location.server.url", locationServer.getUrl());
        showcaseServer = ShowcaseServerStub.start();
        System.setProperty("showcase.server.url", showcaseServer.getUrl());
        System.setProperty("landscape.server.url", showcaseServer.getUrl().replaceAll("/$", ""));
        // the card's comments, signing in as -Dgoogle.account=EMAIL
        commentsServer = CommentsServerStub.start();
        System.setProperty("comments.server.url", commentsServer.getUrl());
        tokenServer = GoogleTokenServerStub.start();
        System.setProperty("google.token.url", tokenServer.getUrl());
        if (System.getProperty("geo.lat") != null) System.setProperty(LocationSettings.AUTO_LOCATION_PROPERTY, "true");
    }

    @AfterClass
    public static void stopServers() {
        weatherServer.stop();
        locationServer.stop();
        showcaseServer.stop();
        commentsServer.stop();
        tokenServer.stop();
    }

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher intent: " + launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            if (System.getProperty("geo.lat") != null) {
                android.location.Location fix = new android.location.Location(android.location.LocationManager.FUSED_PROVIDER);
                fix.setLatitude(Double.parseDouble(System.getProperty("geo.lat")));
                fix.setLongitude(Double.parseDouble(System.getProperty("geo.lon")));
                fix.setTime(System.currentTimeMillis());
                Shadows.shadowOf(c.get().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
            }
            long seconds = Long.getLong("app.seconds", 3);
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = c.get().getWindow().getDecorView();
            String menu = System.getProperty("app.menu"), tap = System.getProperty("app.tap");
            if (tap != null) {
                View stageView = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
                String[] xy = tap.split(",");
                long t = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    stageView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
            }
            if (menu != null || tap != null) { // a main-menu entry by its id name, e.g. report_weather; a dialog it opens is shown
                if (menu != null) Shadows.shadowOf(c.get()).clickMenuItem(c.get().getResources().getIdentifier(menu, "id", c.get().getPackageName()));
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) root = dialog.getWindow().getDecorView();
                Intent started = Shadows.shadowOf(c.get()).getNextStartedActivity();
                if (started != null) { // a screen it opens is shown
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                    root = Robolectric.buildActivity(screen, started).setup().get().getWindow().getDecorView();
                    for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                        Shadows.shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                }
            }
            ShadowLog.stream = null;
            System.out.println("views:");
            dump(root, "  ");
            MainFragment fragment = (MainFragment) ((FragmentActivity) c.get()).getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            System.out.println("stage:");
            System.out.print(fragment.getApp().getView().getStage().dump());
            File png = new File(System.getProperty("shot.file", "target/shot.png")).getAbsoluteFile();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
