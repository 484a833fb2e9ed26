/*
 * Robolectric tests of the clock home-screen widget, with the home place set to Mumbai for the
 * whole class. Before each test the app clock is synced and the test waits until the home place
 * has current weather. widget() builds a real widget through ClockWidgetProvider at a given dp
 * size, and the tests read its views. The tests check what the widget shows, how ClockTextFitter
 * and ClockWidgetModel size the clock and pick the small or large layout, and how
 * AlarmTimeFormatter finds the next alarm through a stub content provider.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import core.android.ui.util.DisplayUtil;
import yo.alarm.lib.data.Alarm;
import yo.activity.AppTest;
import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.stubs.alarm.AlarmProviderStub;
import yo.stubs.server.LocationServerStub;
import yo.stubs.server.WeatherServerStub;
import yo.widget.clock.layout.AlarmTimeFormatter;
import yo.widget.clock.layout.ClockData;
import yo.widget.clock.layout.ClockTextFitter;
import yo.widget.clock.layout.ClockWidgetModel;

/**
 * Native graphics gives real text measurement and real drawables, which the size comparisons and
 * the weather icon check rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest extends AppTest {
    private Application app;

    /**
     * Runs once before any test of the class, so the host reads this home id; the "Mumbai" name
     * and GMT+0530 zone asserted below come from it.
     */
    @BeforeClass
    public static void homeInMumbai() {
        // Mumbai, GMT+05:30
        System.setProperty(YoHost.HOME_ID_PROPERTY, "1275339");
    }

    /**
     * Clears the home id after the class so that later test classes do not get Mumbai as their
     * home.
     */
    @AfterClass
    public static void clearHome() {
        System.clearProperty(YoHost.HOME_ID_PROPERTY);
    }

    @Before
    public void awaitHomeWeather() {
        // Under Robolectric, SystemClock keeps its own fake time; setting it to the wall clock
        // keeps app times in line with System.currentTimeMillis in the assertions.
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Location home = YoHost.getInstance().getModel().getHomeLocation();
        // Blocks until the home place has current weather, since the first test expects a
        // temperature and a weather icon.
        await(() -> home.weather.current.have());
    }

    /** A widget of the size (dp) made by the provider, as the launcher shows it. */
    private View widget(int width, int height) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        // Binds a new widget id to the provider with the small clock layout.
        int id = shadow.createWidget(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        manager.updateAppWidgetOptions(id, options);
        // The provider callback is called directly, so the provider rebuilds the views for these
        // min width and height options before the view is read.
        shadow.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options);
        return shadow.getViewFor(id);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Locale.US keeps month and day names in English whatever the default locale; the zone makes
     * the text match the widget's zone.
     */
    private static String format(String pattern, TimeZone zone, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(time));
    }

    @Test
    public void widgetShowsTheHomePlaceTimeDateNameAndWeatherWithoutAlarmLine() {
        // The time is taken before rendering, so a minute that turns over during the test still
        // matches one of the two formatted times.
        long before = System.currentTimeMillis();
        View widget = widget(250, 110);
        TimeZone zone = TimeZone.getTimeZone("GMT+05:30");
        TextClock clock = widget.findViewById(R.id.clock);
        assertEquals("GMT+0530", clock.getTimeZone());
        String time = clock.getText().toString();
        assertTrue(time, time.equals(format("h:mm", zone, before)) || time.equals(format("h:mm", zone, System.currentTimeMillis())));
        String date = text(widget, R.id.date);
        // contains is used because the widget's date can hold more, e.g. "Monday, December 14"
        // contains "December 14".
        assertTrue(date, date.contains(format("MMMM dd", zone, before)));
        assertEquals("Mumbai", text(widget, R.id.location_name));
        MomentModel home = YoHost.getInstance().getModel().getHomeMoment();
        // The expected text comes from the same formatter the widget uses, so the test does not
        // depend on the weather server's value or units.
        assertEquals(WeatherUtil.formatTemperature(home.weather, true), text(widget, R.id.temperature));
        ImageView icon = widget.findViewById(R.id.weather_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        // No alarm provider is registered in this test, so the alarm line stays hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.alarm).getVisibility());
    }

    @Test
    public void clockTextFitsTheHeightAndWidthAndTheLargeLayoutStartsAt145dp() {
        ClockTextFitter fitter = new ClockTextFitter(app);
        // With no size or width set, the fitter returns the requested size unchanged.
        assertEquals(123, fitter.fitTextSize(123));
        fitter.setMaxWidth(10000);
        fitter.setSize(100);
        // The width is set very large so that only the height limits the size; doubling the height
        // from 100 to 200 must grow the size more than 1.8 times.
        int small = fitter.fitTextSize(1);
        fitter.setSize(200);
        int large = fitter.fitTextSize(1);
        assertTrue(small + " " + large, large > small * 1.8);
        fitter.setMaxWidth(200);
        // A 200 px width must cap the size below the height-only result.
        assertTrue(fitter.fitTextSize(1) < large);

        ClockWidgetModel model = new ClockWidgetModel(app);
        model.setMoment(YoHost.getInstance().getModel().getHomeMoment());
        model.setDateText("Monday, December 14");
        // At 144 dp tall the model uses the small layout's date size; at 145 dp it switches to the
        // big layout's.
        model.updateSize(DisplayUtil.dpToPx(app, 600), DisplayUtil.dpToPx(app, 144));
        ClockData smallLayout = model.buildData();
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size), smallLayout.dateTextSize);
        model.updateSize(DisplayUtil.dpToPx(app, 600), DisplayUtil.dpToPx(app, 145));
        ClockData largeLayout = model.buildData();
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size), largeLayout.dateTextSize);
        // a taller widget has a larger clock
        model.updateSize(DisplayUtil.dpToPx(app, 600), DisplayUtil.dpToPx(app, 200));
        ClockData tall = model.buildData();
        assertTrue(smallLayout.clockTextSize + " " + tall.clockTextSize, tall.clockTextSize > smallLayout.clockTextSize * 1.3);
    }

    @Test
    public void nextAlarmIsTheEarliestAlarmThatIsOn() {
        // Before the stub provider is registered there are no alarms, and the result is null.
        assertNull(AlarmTimeFormatter.getNextAlarmText(app));
        Robolectric.setupContentProvider(AlarmProviderStub.class, Alarm.AUTHORITY);
        Calendar now = Calendar.getInstance();
        Calendar next = null;
        // Each pair is {minutes from now, enabled}: +120 on, +60 on, +30 off, so the earliest
        // alarm that is on is +60.
        for (int[] alarm : new int[][]{{120, 1}, {60, 1}, {30, 0}}) {
            Calendar time = (Calendar) now.clone();
            time.add(Calendar.MINUTE, alarm[0]);
            ContentValues values = new ContentValues();
            // Only hour and minute are stored, so the formatter works out the day of the next
            // occurrence itself.
            values.put(Alarm.HOUR, time.get(Calendar.HOUR_OF_DAY));
            values.put(Alarm.MINUTES, time.get(Calendar.MINUTE));
            values.put(Alarm.ENABLED, alarm[1]);
            app.getContentResolver().insert(Alarm.CONTENT_URI, values);
            if (alarm[0] == 60) next = time;
        }
        // Expected text such as "Mon 3:05 PM", in the default zone the alarms were set in.
        String expected = format("EEE h:mm a", TimeZone.getDefault(), next.getTimeInMillis());
        String text = AlarmTimeFormatter.getNextAlarmText(app);
        // Each whitespace character in the formatter's text becomes a plain space before
        // comparing.
        assertEquals(expected, text.replaceAll("\\s", " "));
        // A 180 dp tall widget, which shows the alarm line when an alarm is on.
        View widget = widget(250, 180);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.alarm).getVisibility());
        assertEquals(text, text(widget, R.id.alarm));
    }
}
