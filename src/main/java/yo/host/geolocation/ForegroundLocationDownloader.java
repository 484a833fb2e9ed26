/*
 * Resolves location info for a device fix in the foreground. download() stores the fix, listens
 * for connectivity and location-settings changes, and starts a LocationInfoDownloadTask. The
 * task's finish signal reaches infoListener, which takes a success path or an error path. On
 * success the result goes to the GeoLocationMonitor and listening stops; on error the scheduler is
 * marked failed. The scheduler reruns startLoad(false) through its runnable, and a regained
 * connection or auto location being switched off can start a load again. A fix close to the last
 * success within ten minutes is not downloaded again.
 */
package yo.host.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import core.android.LoadScheduler;
import app.log.Logger;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.geo.GeoUtils;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class ForegroundLocationDownloader extends LocationDownloader {

    private Context context;

    private LoadScheduler scheduler;

    /**
     * Run by the scheduler; it reuses the fix stored by download(), so it only works after
     * download() has set location.
     */
    private final Runnable myDownloadRunnable = () -> startLoad(false);

    private EventListener infoListener = new EventListener<AnimationEvent>() {
        @Override
        public void onEvent(AnimationEvent event) {
            // currentTask is cleared before any check, so isPending() no longer sees this task
            // whatever its outcome; a cancelled task then ends here with no error or success
            // handling.
            LocationInfoDownloadTask task = currentTask;
            currentTask = null;
            task.onFinishSignal.removeListener(this);
            if (GeoLocationMonitor.debug) {
                Logger.debug("onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled());
                if (task.isCancelled()) {
                    Logger.debug("cancelled stack...\n" + Logger.stackTraceToString(new Exception()));
                }
            }

            if (task.isCancelled()) return;

            if (task.getError() != null) {
                onTaskError(task);
            } else {
                onTaskSuccess(task);
            }
        }
    };

    private Location location;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context);
            }
        }
    };

    /**
     * Switching auto location on cancels the load, subject to allowCancel; switching it off marks
     * the load requested again and restarts it if the scheduler has one pending.
     */
    private final EventListener locationSettingsListener = (event) -> {
            if (YoHost.getInstance().getLocationSettings().isAutoLocation()) {
                cancelTask();
            } else {
                resume();
            }
    };

    /**
     * When true, enabling auto location cancels the running download.
     */
    public boolean allowCancel = true;
    private LocationInfoDownloadTask currentTask = null;
    private boolean connected = false;
    /**
     * NaN until the first successful download; download() skips the distance check while either
     * coordinate is NaN.
     */
    private float lastLatitude = Float.NaN;
    private float lastLongitude = Float.NaN;
    private String lastLocationId;
    /**
     * Time of the last success from TimeUtil.now(), compared against a 600000 ms (ten-minute)
     * window in download().
     */
    private long lastDownloadTime = 0;
    /**
     * Guards stop() so the receiver and settings listener are removed only when download() added
     * them.
     */
    private boolean receiverRegistered;

    public ForegroundLocationDownloader(Context context) {
        this.context = context;
        scheduler = new LoadScheduler(myDownloadRunnable);
        scheduler.name = "ForegroundLocationInfoDownloader";
    }

    /**
     * With fake location on, only latitude and longitude are replaced; the real fix is still
     * stored on the task, so altitude and accuracy on success come from the device. Coordinates
     * are narrowed to float for the request.
     */
    private LocationInfoDownloadTask createTask(Location location, boolean manual) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (GeoLocationMonitor.useFakeLocation) {
            double fakeLatitude = GeoLocationMonitor.fakeLatitude;
            double fakeLongitude = GeoLocationMonitor.fakeLongitude;
            latitude = fakeLatitude;
            longitude = fakeLongitude;
        }

        LocationManager lm = YoHost.getInstance().getLocationService().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float)latitude, (float)longitude);
        request.clientItem = "foregroundDownloader";

        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, lm);
        task.androidLocation = location;
        task.manual = manual;
        task.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");
        return task;
    }

    /**
     * Called on success, cancel and dispose, so listening lasts only from download() until one of
     * those.
     */
    private void stop() {
        scheduler.clear();
        if (receiverRegistered) {
            context.unregisterReceiver(connectivityReceiver);
            YoHost.getInstance().getLocationSettings().changed.removeListener(locationSettingsListener);
        }
        receiverRegistered = false;
    }

    private void cancelTask() {
        // With allowCancel false this returns at once and the task goes on.
        if (!allowCancel) return;

        LocationInfoDownloadTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
        this.scheduler.setRequested(false);
    }

    private void resume() {
        scheduler.setRequested(true);

        // Only a load the scheduler holds as pending is restarted at once, and it runs as a manual
        // load.
        if (scheduler.isPending()) {
            scheduler.clear();
            startLoad(true);
        }
    }

    private void onConnectivityChanged(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        boolean networkConnected = networkInfo != null && networkInfo.isConnected();
        // Only a change in connection state acts, so repeated broadcasts with the same state are
        // ignored; connected starts false, so the first connected broadcast counts as a change.
        if (this.connected == networkConnected) return;

        this.connected = networkConnected;
        if (GeoLocationMonitor.debug) {
            Logger.debug("onConnectivityAction(), networkConnected=" + networkConnected);
        }

        // A load runs on reconnect only when no task is in flight, for example after an error left
        // currentTask null.
        if (networkConnected &&  currentTask == null) {
            // start a new task automatically when connection restored
            startLoad(true);
        }
    }

    private void onTaskError(LocationInfoDownloadTask task) {
        // No task is restarted here; startLoad runs again only through the scheduler's runnable, a
        // regained connection or resume().
        this.scheduler.markFailed();
    }

    private void onTaskSuccess(LocationInfoDownloadTask task) {
        this.scheduler.clear();
        GeoLocationMonitor geoLocationMonitor = (GeoLocationMonitor) YoHost.getInstance().getLocationService().getLocationManager().getGeoLocationMonitor();
        // Latitude and longitude come from the request, so fake coordinates reach the monitor when
        // enabled, while altitude and accuracy come from the device fix.
        geoLocationMonitor.updateLocation(
                task.getRequest().getLatitude(),
                task.getRequest().getLongitude(),
                task.androidLocation.getAltitude(),
                task.androidLocation.getAccuracy(),
                task.getInfo());
        // These values feed the distance check in download().
        this.lastLatitude = task.getRequest().getLatitude();
        this.lastLongitude = task.getRequest().getLongitude();
        this.lastDownloadTime = TimeUtil.now();
        this.lastLocationId = task.getInfo().getId();
        this.stop();
    }

    private void startLoad(boolean isManual) {
        // Any running task is cancelled before a new task is built from the stored fix; isManual
        // is recorded on the new task.
        LocationInfoDownloadTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
        currentTask = createTask(location, isManual);
        currentTask.onFinishSignal.addListener(infoListener);
        if (GeoLocationMonitor.debug) {
            Logger.debug("ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
        }
        currentTask.start();
    }

    @Override
    public void cancel() {
        Logger.debug("ForegroundLocationInfoDownloader.cancel()");
        // Clearing currentTask here makes isPending() depend only on the scheduler, which stop()
        // then clears.
        LocationInfoDownloadTask task = currentTask;
        if (task != null) {
            task.cancel();
            this.currentTask = null;
        }
        stop();
    }

    @Override
    public void download(Location androidLocation, boolean manually) {
        if (androidLocation == null) {
            throw new IllegalStateException("androidLocation is null");
        }

        Logger.debug("ForegroundLocationInfoDownloader.download()");

        // Requested is set and the scheduler cleared before the pending check, so an earlier
        // scheduled retry is dropped; the call still throws if a task is in flight.
        scheduler.setRequested(true);
        scheduler.clear();

        if (isPending()) throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");

        /*
         * Check if previous location matches before downloading a new one.
         */
        long now = TimeUtil.now();
        // Skips the download when the last success was under ten minutes ago and the new fix lies
        // within 100 m of it. Example: success at time T and a new fix 40 m away at T plus 5
        // minutes gives now < T + 600000, so the case is reported and the downloader cancelled; at
        // T plus 11 minutes the download goes ahead.
        if (!Float.isNaN(lastLatitude) &&
                !Float.isNaN(lastLongitude) &&
                (now < lastDownloadTime + 600000L) &&
                !Double.isNaN(androidLocation.getLatitude()) &&
                !Double.isNaN(androidLocation.getLongitude())) {
            double distanceMeters = GeoUtils.distance(lastLatitude, lastLongitude, androidLocation.getLatitude(), androidLocation.getLongitude());
            if (distanceMeters <  100) {
                ErrorReporter.setString("gmt", TimeUtil.formatDateTime(TimeUtil.now()));
                ErrorReporter.setDouble("distanceMeters", distanceMeters);
                ErrorReporter.setString("myLastLocationId", lastLocationId);
                ErrorReporter.setFloat("myLastLatitude", lastLatitude);
                ErrorReporter.setFloat("myLastLongitude", lastLongitude);
                ErrorReporter.setDouble("androidLocation.getLatitude()", androidLocation.getLatitude());
                ErrorReporter.setDouble("androidLocation.getLongitude()", androidLocation.getLongitude());
                ErrorReporter.reportException(new IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short" +
                        " after successfull location download, download task cancelled"));

                // cancel() also stops listening and clears any task, leaving nothing pending.
                this.cancel();
                return;
            }
        }

        // The flag is set before registering so stop() will later remove both the receiver and the
        // settings listener.
        receiverRegistered = true;
        location = androidLocation;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, intentFilter);
        YoHost.getInstance().getLocationSettings().changed.addListener(locationSettingsListener);

        startLoad(manually);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isPending() {
        // A scheduled retry counts as pending even with no task running.
        return currentTask != null || scheduler.isPending();
    }

    public void dispose() {
        stop();
        LocationInfoDownloadTask task = currentTask;
        if (task != null) {
            task.cancel();
            currentTask = null;
        }
        // The scheduler is released and nulled, so the object must not be used after dispose().
        this.scheduler.release();
        this.scheduler = null;
    }
}
