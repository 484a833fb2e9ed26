package yo.activity;

import android.app.Activity;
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
import java.time.Duration;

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
import org.robolectric.shadows.ShadowLog;

import yo.stubs.server.LocationServerStub;
import yo.stubs.server.WeatherServerStub;

/**
 * "Start the program": starts the server replacements on 127.0.0.1, points the app at them, starts
 * the launcher activity under Robolectric, runs the main looper a few seconds, prints the views
 * and the stage's display tree, and saves a screenshot. Not run by a plain `mvn test`; run it with
 * mvn -q test -Dtest=LaunchApp [-Dapp.seconds=3] [-Dshot.file=target/shot.png] [-Dhome.location.id=2643743]
 * [-Dapp.open=weather_station|header]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private static WeatherServerStub weatherServer;
    private static LocationServerStub locationServer;

    @BeforeClass
    public static void startServers() {
        ShadowLog.stream = System.out;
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

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher intent: " + launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            long seconds = Long.getLong("app.seconds", 3);
            runLooper(seconds);
            Activity shown = c.get();
            String open = System.getProperty("app.open");
            if (open != null) {
                shown = open(c.get(), open);
                runLooper(seconds);
            }
            ShadowLog.stream = null;
            View root = shown.getWindow().getDecorView();
            System.out.println("views:");
            dump(root, "  ");
            if (shown == c.get()) {
                MainFragment fragment = (MainFragment) ((FragmentActivity) c.get()).getSupportFragmentManager()
                        .findFragmentById(android.R.id.content);
                System.out.println("stage:");
                System.out.print(fragment.getApp().getView().getStage().dump());
            }
            File png = new File(System.getProperty("shot.file", "target/shot.png")).getAbsoluteFile();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }

    private static void runLooper(long seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * -Dapp.open=header taps the location header (the locations list); another value is the id
     * of a main-screen menu entry (weather_station). The screen that starts is shown.
     */
    private static Activity open(Activity main, String what) throws ClassNotFoundException {
        if (what.equals("header")) {
            View stageView = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            stageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 60, 0));
            stageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 60, 0));
        } else {
            Shadows.shadowOf(main).clickMenuItem(main.getResources().getIdentifier(what, "id", main.getPackageName()));
        }
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("opened: " + next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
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
