/*
 * Draws the clock widget as a launcher would and prints what it shows. It reuses LaunchApp's
 * server setup and teardown, sets Robolectric's clock to the real time, and can put an alarm into
 * the alarm provider stub. It then idles until the home place has current weather or 10 s have
 * passed, creates the widget with size options, gives the provider those options, lays the
 * resulting view out at the matching pixel size, prints its tree and saves it as a PNG.
 */
package yo.activity;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import core.android.ui.util.DisplayUtil;
import yo.alarm.lib.data.Alarm;
import yo.app.R;
import yo.host.YoHost;
import yo.stubs.alarm.AlarmProviderStub;
import yo.widget.ClockWidgetProvider;

/**
 * Starts the clock widget as a launcher would: the server replacements on 127.0.0.1, the app, the
 * home place's weather, then a widget of the given size (dp) in Robolectric's AppWidgetManager;
 * prints the applied RemoteViews' view tree and saves a screenshot. Not run by a plain `mvn test`:
 * mvn -q test -Dtest=LaunchWidget [-Dwidget.width=250] [-Dwidget.height=110] [-Dwidget.alarm=7:30]
 *     [-Dshot.file=target/widget.png] [-Dhome.location.id=2643743]
 * widget.alarm puts an alarm (hour:minutes) into the alarm provider's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchWidget {
    @BeforeClass
    public static void startServers() {
        // Calls LaunchApp's static setup, so the same servers and properties are used, including
        // auto location when geo.lat is set.
        LaunchApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        LaunchApp.stopServers();
    }

    @Test
    public void run() throws Exception {
        // Robolectric's clock (which TextClock reads) starts at 1970: set it to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // An empty default means no alarm. "7:30" gives hour 7 and minutes 30, enabled; the value
        // needs the colon, or the index 1 lookup throws.
        String alarm = System.getProperty("widget.alarm", "");
        if (!alarm.isEmpty()) {
            // The provider stub is registered under the alarm authority only when an alarm is
            // asked for, just before the insert that goes to it.
            Robolectric.setupContentProvider(AlarmProviderStub.class, Alarm.AUTHORITY);
            ContentValues values = new ContentValues();
            values.put(Alarm.HOUR, Integer.parseInt(alarm.split(":")[0]));
            values.put(Alarm.MINUTES, Integer.parseInt(alarm.split(":")[1]));
            values.put(Alarm.ENABLED, 1);
            app.getContentResolver().insert(Alarm.CONTENT_URI, values);
        }
        // Unlike AppTest.await, this loop does not fail on timeout: after 10 s the widget is drawn
        // with whatever weather it has.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !YoHost.getInstance().getModel().getHomeLocation().weather.current.have(); ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Logging stops here, so the printed tree is not mixed with log lines.
        ShadowLog.stream = null;

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = Shadows.shadowOf(manager);
        int id = shadow.createWidget(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        int width = Integer.getInteger("widget.width", 250);
        int height = Integer.getInteger("widget.height", 110);
        Bundle options = new Bundle();
        // The options carry the size in dp as the widget's minimum width and height.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        manager.updateAppWidgetOptions(id, options);
        // The provider's options handler is also called directly with the same bundle, so it runs
        // with that size.
        shadow.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options);

        View view = shadow.getViewFor(id);
        int widthPx = DisplayUtil.dpToPx(app, width);
        int heightPx = DisplayUtil.dpToPx(app, height);
        // Exact measure specs force the view to the widget's pixel size before layout, so the
        // drawing and the dump match that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, widthPx, heightPx);
        System.out.println("widget " + width + "x" + height + " dp:");
        dump(view, "  ");
        File png = new File(System.getProperty("shot.file", "target/widget.png")).getAbsoluteFile();
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void dump(View v, String indent) {
        // A GONE view is skipped together with its subtree; an INVISIBLE one is printed with a
        // marker.
        if (v.getVisibility() == View.GONE) return;
        // Only views with a positive id print their resource entry name, so views without an id
        // print none.
        String name = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\" "
                + Math.round(((TextView) v).getTextSize() / v.getResources().getDisplayMetrics().density) + "dp" : "";
        String hidden = v.getVisibility() == View.INVISIBLE ? " (invisible)" : "";
        System.out.println(indent + v.getClass().getSimpleName() + name + text + hidden);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
