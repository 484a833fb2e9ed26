/*
 * Robolectric tests cover the report-weather dialog opened from the main screen's menu. Picking a
 * weather type writes it at once into the process-wide UserWeather, which the moment models then
 * show with precipitation source "user". The send button enqueues the unique "reportWeather" work,
 * which delivers the report to the weather server. The tests cover the keep interval, a failed
 * send left waiting for its retry and then cancelled when the same type is picked again, a kept
 * report read back from disk after a new start, and a cancel that restores the earlier user
 * weather. UserWeather is cleared before and after each test because it survives between tests.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.activity.AppTest;
import yo.activity.MainFragment;
import rs.lib.mp.file.FileSystem;
import rs.lib.mp.json.JsonHelper;
import yo.app.R;
import yo.host.YoHost;
import yo.host.model.options.ReportWeatherOptions;
import yo.host.ui.weather.view.WeatherTypeView;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.UserWeather;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;

public class ReportWeatherTest extends AppTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private Location home;
    /**
     * The manager's shared instance: state set here is seen by every later test unless it is
     * cleared.
     */
    private final UserWeather userWeather = WeatherManager.Companion.geti().userWeather;

    @Before
    public void startMain() {
        userWeather.clear();
        // other test classes may have left a London without coordinates in the shared collection
        LocationInfoDownloadTask download = YoHost.getInstance().getModel().getLocationManager().downloadLocationInfo("2643743");
        await(download::isFinished);
        start();
        home = YoHost.getInstance().getModel().getHomeLocation();
        // The dialog and the moment checks need the home weather to be loaded first.
        await(() -> home.weather.current.have());
    }

    @After
    public void clearUserWeather() {
        userWeather.clear();
    }

    /** The dialog, opened as a user does: the main screen's menu entry. */
    private Dialog openFromMenu() {
        // clickMenuItem reports whether the item was handled, so a missing or disabled entry fails
        // here.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.report_weather));
        // Running the main looper lets the fragment transaction finish and the dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is a child of the main fragment, found by its tag.
        MainFragment main = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        Dialog dialog = ((ReportWeatherDialogFragment) main.getChildFragmentManager()
                .findFragmentByTag(MainFragment.REPORT_WEATHER_TAG)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs the work a click posts, so callers see its effects right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<WorkInfo> reportWork() throws Exception {
        // Looked up by unique name; get() blocks until the list of infos is ready.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("reportWeather").get();
    }

    @Test
    public void rainShowsAtOnceAndSendDeliversTheHomeReportThroughTheWorker() {
        // A separate moment with its weather controller enabled; apply is called on each poll
        // because the user weather reaches it asynchronously.
        MomentModel moment = new MomentModel(home, "test");
        moment.weatherController.setEnabled(true);
        Dialog dialog = openFromMenu();

        click(dialog, R.id.weather_1);
        assertTrue(userWeather.weather.sky.precipitation.isRain());
        // A new report is not expired right away.
        assertFalse(userWeather.isExpired());
        await(() -> {
            moment.apply();
            return "user".equals(moment.weather.sky.precipitation.source);
        });
        assertTrue(moment.weather.sky.precipitation.isRain());

        // keep for 30 minutes
        click(dialog, R.id.keep_weather_section);
        // The latest alert dialog is the intervals list; item 1 is kept for 1800000 ms, which is
        // 30 × 60000.
        AlertDialog intervals = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(intervals).clickOnItem(1);
        assertEquals(1800000L, ReportWeatherOptions.INSTANCE.getKeepWeatherMs());
        assertEquals("30 m", ((TextView) dialog.findViewById(R.id.keep_weather_interval)).getText().toString());

        click(dialog, R.id.button);
        assertFalse(dialog.isShowing());
        assertEquals(1L, ReportWeatherOptions.INSTANCE.getReportCount());
        // The worker sends in the background, so the stub's record of the report is awaited.
        await(() -> weatherServer.getReport("2643743") != null);
        Map<String, String> report = weatherServer.getReport("2643743");
        LocationInfo london = LocationInfoCollection.geti().get("gn:2643743");
        assertEquals("gn:2643743", report.get("location"));
        assertEquals("true", report.get("rain"));
        assertEquals("1800000", report.get("expirationAgeMs"));
        // The report's timestamp must be within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(report.get("gmt"))) < 60000);
        assertEquals(london.getEarthPosition().latitude, Double.parseDouble(report.get("lat")), 1e-9);
        assertEquals(london.getEarthPosition().longitude, Double.parseDouble(report.get("lon")), 1e-9);
    }

    @Test
    public void choosingTheSameAgainClearsTheUserWeatherAndCancelsThePendingReport() throws Exception {
        // Kept so that the finally block can restore it; otherwise later tests would go on sending
        // to a port with nothing listening.
        String url = System.getProperty("weather.server.url");
        int closedPort;
        // Port 0 binds a free port; closing the socket at once leaves that port with nothing
        // listening, so the send fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("weather.server.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            Dialog dialog = openFromMenu();
            click(dialog, R.id.weather_1);
            click(dialog, R.id.button);
            // the send failed: the report waits for its retry
            await(() -> {
                try {
                    WorkInfo info = reportWork().get(0);
                    // One attempt made and state ENQUEUED means the first send failed and the work
                    // waits for its retry.
                    return info.getRunAttemptCount() == 1 && info.getState() == WorkInfo.State.ENQUEUED;
                } catch (Exception e) {
                    // Checked exceptions from the future cannot leave the lambda, so they are
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            System.setProperty("weather.server.url", url);
        }

        MomentModel moment = YoHost.getInstance().getModel().getHomeMoment();
        await(() -> {
            moment.apply();
            return "user".equals(moment.weather.sky.precipitation.source);
        });
        Dialog dialog = openFromMenu();
        // The highlight shows the weather type that was reported before.
        assertTrue(((WeatherTypeView) dialog.findViewById(R.id.weather_1)).isHighLighted());
        click(dialog, R.id.weather_1);
        // Picking the same type again expires the user weather at once.
        assertTrue(userWeather.isExpired());
        // the home moment weather is the provider's again, and the saved file holds no report
        await(() -> {
            moment.apply();
            return !"user".equals(moment.weather.sky.precipitation.source);
        });
        // The file the weather cache saves the user weather in.
        File saved = new File(WeatherManager.Companion.geti().getWeatherCachePath(), WeatherCache.USER_WEATHER_FILE_NAME);
        // The save is written asynchronously, so the file is polled until "rain" is gone.
        await(() -> !read(saved).contains("rain"));
        assertFalse(((WeatherTypeView) dialog.findViewById(R.id.weather_1)).isHighLighted());
        // With nothing selected there is nothing to send.
        assertFalse(dialog.findViewById(R.id.button).isEnabled());
        await(() -> {
            try {
                return reportWork().get(0).getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Turns IOException into an unchecked exception so that the method can be called inside await
     * lambdas.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aReportKeptForAnHourIsShownAgainAfterANewStart() throws Exception {
        // A rain report kept for an hour, saved as JSON where a start reads it, then cleared from
        // memory.
        userWeather.selectRainOrNot(true);
        userWeather.expirationAgeMs = HOUR;
        File file = new File(FileSystem.instance.getRootPath(), "weather/" + WeatherCache.USER_WEATHER_FILE_NAME);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), JsonHelper.toJsonString(userWeather.toJson()).getBytes(StandardCharsets.UTF_8));
        // a new start in the same process: the weather is in memory, the report only on disk
        userWeather.clear();

        // Starting the host again loads the saved report into the home moment.
        MomentModel moment = YoHost.start(RuntimeEnvironment.getApplication()).getModel().getHomeMoment();
        await(() -> {
            moment.apply();
            return "user".equals(moment.weather.sky.precipitation.source);
        });
        assertTrue(moment.weather.sky.precipitation.isRain());
    }

    @Test
    public void cancelRestoresTheUserWeatherAsItWas() {
        // The earlier state that cancel must restore: no rain, kept an hour, applied.
        userWeather.selectRainOrNot(false);
        userWeather.expirationAgeMs = HOUR;
        userWeather.apply();
        // The observation time must also survive the cancel, not only the weather type.
        long observed = userWeather.gmtObserved;

        Dialog dialog = openFromMenu();
        // weather_2 is highlighted because the current user weather is "no rain".
        assertTrue(((WeatherTypeView) dialog.findViewById(R.id.weather_2)).isHighLighted());
        click(dialog, R.id.weather_1);
        assertTrue(userWeather.weather.sky.precipitation.isRain());

        // Idling after cancel lets the restore run before the asserts.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no", userWeather.weather.sky.precipitation.mode);
        assertEquals(observed, userWeather.gmtObserved);
        assertEquals(HOUR, userWeather.expirationAgeMs);
        // Nothing was sent, so the report count stays at zero.
        assertEquals(0L, ReportWeatherOptions.INSTANCE.getReportCount());
    }
}
