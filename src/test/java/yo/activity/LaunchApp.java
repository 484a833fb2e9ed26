/*
 * Runs the app under Robolectric to look at it rather than to check it. Class setup starts six
 * stub servers and writes their URLs, and optionally the auto-location switch, into system
 * properties before anything starts. run() launches the activity that the package manager names as
 * launcher and drives its looper for a set time. After that, in a fixed order, it may install a
 * landscape of the user's own, tap the stage, pick a menu entry and follow a dialog or the screens
 * it opens, each of which can replace the root view that is printed and photographed. LaunchWidget
 * reuses the static server setup and teardown.
 */
package yo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.stubs.server.LocationServerStub;
import yo.stubs.server.ShowcaseServerStub;
import yo.stubs.server.CommentsServerStub;
import yo.stubs.server.GoogleTokenServerStub;
import yo.stubs.server.SkyEraserServerStub;
import yo.stubs.server.WeatherServerStub;

/**
 * "Start the program": starts the server replacements on 127.0.0.1, points the app at them, starts
 * the launcher activity under Robolectric, runs the main looper a few seconds, prints the views
 * and the stage's display tree, and saves a screenshot. Not run by a plain `mvn test`; run it with
 * mvn -q test -Dtest=LaunchApp [-Dapp.seconds=3] [-Dshot.file=target/shot.png] [-Dhome.location.id=2643743]
 * [-Dgeo.lat=52.51 -Dgeo.lon=13.39] (auto location, with a fix there)
 * [-Dapp.menu=report_weather] (opens that entry of the main screen's menu; -Dapp.menu=landscape the card)
 * [-Dapp.tap=200,60] (a tap on the main screen at x,y px: there the location header opens the locations list)
 * [-Dapp.ownLandscape=true -Dapp.menu=landscape -Dapp.action=action_edit] (the card of a landscape of the
 * user's own, and the sky eraser that its Edit opens)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * Static, because startServers and stopServers are also called from LaunchWidget, and the same
     * servers must then be stopped.
     */
    private static WeatherServerStub weatherServer;
    private static LocationServerStub locationServer;
    private static ShowcaseServerStub showcaseServer;
    private static CommentsServerStub commentsServer;
    private static GoogleTokenServerStub tokenServer;
    private static SkyEraserServerStub skyEraserServer;

    @BeforeClass
    public static void startServers() {
        // Sends Robolectric's log to standard output during the start; it is turned off again
        // before the dumps, so the printed trees are not mixed with log lines.
        ShadowLog.stream = System.out;
        weatherServer = WeatherServerStub.start();
        locationServer = LocationServerStub.start();
        System.setProperty("weather.server.url", weatherServer.getUrl());
        System.setProperty("location.server.url", locationServer.getUrl());
        showcaseServer = ShowcaseServerStub.start();
        System.setProperty("showcase.server.url", showcaseServer.getUrl());
        // The replaceAll removes one trailing slash, so the landscape URL has none while the
        // showcase URL keeps it.
        System.setProperty("landscape.server.url", showcaseServer.getUrl().replaceAll("/$", ""));
        // the card's comments, signing in as -Dgoogle.account=EMAIL
        commentsServer = CommentsServerStub.start();
        System.setProperty("comments.server.url", commentsServer.getUrl());
        tokenServer = GoogleTokenServerStub.start();
        System.setProperty("google.token.url", tokenServer.getUrl());
        // Auto location is switched on only when geo.lat is given, and before the activity starts.
        if (System.getProperty("geo.lat") != null) System.setProperty(LocationSettings.AUTO_LOCATION_PROPERTY, "true");
        skyEraserServer = SkyEraserServerStub.start();
        System.setProperty("skyeraser.server.url", skyEraserServer.getUrl().replaceAll("/$", ""));
    }

    @AfterClass
    public static void stopServers() {
        weatherServer.stop();
        locationServer.stop();
        showcaseServer.stop();
        commentsServer.stop();
        tokenServer.stop();
        skyEraserServer.stop();
    }

    @Test
    public void run() throws Exception {
        // The activity class comes from the launcher intent's component, so whichever activity the
        // manifest names as launcher is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher intent: " + launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // try-with-resources closes the controller once the screenshot has been written.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            if (System.getProperty("geo.lat") != null) {
                android.location.Location fix = new android.location.Location(android.location.LocationManager.FUSED_PROVIDER);
                fix.setLatitude(Double.parseDouble(System.getProperty("geo.lat")));
                // geo.lon must be given together with geo.lat, because parsing a missing property
                // throws.
                fix.setLongitude(Double.parseDouble(System.getProperty("geo.lon")));
                fix.setTime(System.currentTimeMillis());
                Shadows.shadowOf(c.get().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
            }
            // app.seconds defaults to 3; the loop idles the looper every 20 ms of real time until
            // the wall clock passes the end, so 3 s gives about 150 passes.
            long seconds = Long.getLong("app.seconds", 3);
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Runs only after the start loop, because it writes into the host model's home
            // location.
            if (Boolean.getBoolean("app.ownLandscape")) ownLandscape(c.get());
            View root = c.get().getWindow().getDecorView();
            String menu = System.getProperty("app.menu"), tap = System.getProperty("app.tap");
            if (tap != null) {
                // Touches go to the stage view, the first child of the content frame, at x,y given
                // in pixels.
                View stageView = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
                String[] xy = tap.split(",");
                long t = SystemClock.uptimeMillis();
                // Down and then up at the same time and the same point make a single tap; app.tap
                // must hold two numbers separated by a comma.
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    stageView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
            }
            if (menu != null || tap != null) { // a main-menu entry by its id name, e.g. report_weather; a dialog it opens is shown
                if (menu != null) Shadows.shadowOf(c.get()).clickMenuItem(c.get().getResources().getIdentifier(menu, "id", c.get().getPackageName()));
                // One idle pass lets the work posted by the tap or the click run before the dialog
                // and started screens are looked up.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A dialog, if one was shown, replaces the main window as the root that is printed
                // and photographed.
                if (dialog != null) root = dialog.getWindow().getDecorView();
                Activity screen = started(c.get());
                String action = System.getProperty("app.action");
                if (screen != null && action != null) { // an entry of that screen's menu, e.g. the card's action_edit
                    Shadows.shadowOf(screen).clickMenuItem(screen.getResources().getIdentifier(action, "id", screen.getPackageName()));
                    // If the action opens no screen, screen becomes null and the root stays the
                    // dialog's or the main window's, not that of the first screen.
                    screen = started(screen);
                }
                // A started screen takes precedence over any dialog.
                if (screen != null) root = screen.getWindow().getDecorView(); // a screen it opens is shown
            }
            ShadowLog.stream = null;
            System.out.println("views:");
            dump(root, "  ");
            // The stage is always dumped from the launcher activity's main fragment, whatever root
            // was printed; the launcher must be a FragmentActivity.
            MainFragment fragment = (MainFragment) ((FragmentActivity) c.get()).getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            System.out.println("stage:");
            System.out.print(fragment.getApp().getView().getStage().dump());
            // The default is target/shot.png; the absolute path is printed so the file is easy to
            // find.
            File png = new File(System.getProperty("shot.file", "target/shot.png")).getAbsoluteFile();
            // The bitmap takes the root's laid-out size, and the native graphics mode set on the
            // class draws real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }

    /** The screen that the activity started, set up and run for 2 s; null if it started none. */
    private static Activity started(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // screen started, if any.
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        if (started == null) return null;
        System.out.println("opened: " + started);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        // The screen is built from the captured intent, extras included, and then gets the same
        // idle loop as the main start, for 2 s.
        Activity screen = Robolectric.buildActivity(cls, started).setup().get();
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return screen;
    }

    /** The home place shows a landscape of the user's own: a folder with a photo, sky over grass. */
    private static void ownLandscape(Context context) throws Exception {
        // The folder sits under the app's files dir at landscapes/own; its file URI later becomes
        // the landscape's id.
        File dir = new File(context.getFilesDir(), "landscapes/own");
        dir.mkdirs();
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(110, 170, 240));
        // A second canvas on the same photo is clipped to rows 140 to 240, so the green fills only
        // the lower 100 rows and the blue stays as sky above them.
        Canvas ground = new Canvas(photo);
        ground.clipRect(0, 140, 320, 240);
        ground.drawColor(Color.rgb(70, 140, 50));
        // The photo and the manifest take the file names that the sky eraser uses.
        try (FileOutputStream out = new FileOutputStream(new File(dir, SkyEraserActivity.PHOTO_FILE))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Files.write(new File(dir, SkyEraserActivity.MANIFEST_FILE).toPath(), "{\"name\": \"My garden\"}".getBytes(StandardCharsets.UTF_8));
        String url = Uri.fromFile(dir).toString();
        // The landscape is registered in the collection under the folder URL, and the home
        // location is pointed at that URL.
        LandscapeInfoCollection.geti().put(new LandscapeInfo(url, context));
        YoHost.getInstance().getModel().getHomeLocation().getInfo().landscape = url;
    }

    private static void dump(View v, String indent) {
        // TextViews also print their text in quotes; other views print their class name only.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
