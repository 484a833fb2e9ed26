/*
 * Feeds device locations to the LocationMonitor base class through the fused location provider
 * client. onStart() begins continuous updates with a request whose interval, distance and priority
 * depend on test mode and battery saving. onRestart() rebuilds that request if updates are
 * running, and onStop() ends them. Each callback batch hands its last location to
 * handleLocation(), failures become a "Permission required" error through handleError(), and
 * createTask() gives a one-shot task that reads the last known location. updatesRunning keeps
 * start and stop paired, since each throws when called in the wrong state.
 */
package yo.host.geolocation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import app.log.Logger;

import core.android.platform.location.LocationMonitor;
import core.android.platform.location.LocationTask;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.TimeUtil;

@TargetApi(11)
public final class GoogleGeoLocationMonitor extends LocationMonitor {
    /**
     * True from startUpdates() until stopUpdates(); it is set before the request is made, so it
     * stays true even if the request later fails.
     */
    private boolean updatesRunning;

    private final Context context;
    private final FusedLocationProviderClient locationClient;
    private final LocationCallback locationCallback;
    private final OnFailureListener failureListener;
    /**
     * Null when no update request is active or the client returned no task; stopUpdates() removes
     * the callback only when this is set.
     */
    private Task<Void> updateTask;

    public GoogleGeoLocationMonitor(Context context) {
        super();
        this.context =  context;
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Every location in the batch is only logged; just the last one is forwarded.
                List locationList = locationResult.getLocations();
                if (LocationMonitor.debug) {
                    Logger.debug("Locations fix available, size=" + locationList.size());
                }

                int i = 0;
                for (int size = locationList.size(); i < size; ++i) {
                    Location location = (Location)locationList.get(i);
                    if (LocationMonitor.debug) {
                        Logger.debug("location, " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider() + ", time=" + TimeUtil.formatTime(location.getTime()));
                    }
                }

                Location bestLocation = locationResult.getLastLocation();
                if (LocationMonitor.debug) {
                    Logger.debug("GeoLocationManager.onLocationChanged()");
                    StringBuilder stringBuilder = (new StringBuilder()).append("bestLocation: ");
                    String bestLocationString;
                    if (bestLocation == null) {
                        bestLocationString = "null";
                    } else {
                        bestLocationString = "" + bestLocation.getLatitude() + ", " + bestLocation.getLongitude() + ", accuracy=" + bestLocation.getAccuracy();
                    }
                    Logger.debug(stringBuilder.append(bestLocationString).append(", time=").append(bestLocation == null ? "" : new Date(bestLocation.getTime())).toString());
                }
                // A batch with no last location is dropped without notifying the monitor.
                if (bestLocation == null) return;

                GoogleGeoLocationMonitor.notifyLocation(GoogleGeoLocationMonitor.this, bestLocation);
            }
        };
        this.failureListener = new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                // Any failure, whatever the exception, is reported to the monitor as the same
                // localized permission error.
                if (e instanceof ApiException) {
                    Logger.error("onFailureLocationUpdates, ApiException", ((ApiException)e).getStatusMessage());
                } else {
                    Logger.error("onFailureLocationUpdates", e.getMessage());
                }

                RsError error = new RsError("error", Localizer.get("Permission required"));
                GoogleGeoLocationMonitor.notifyError(GoogleGeoLocationMonitor.this, error);
            }
        };
    }

    /**
     * These static accessors let the anonymous callbacks and task reach the monitor's client and
     * handlers.
     */
    public static final FusedLocationProviderClient getLocationClient(GoogleGeoLocationMonitor monitor) {
        return monitor.locationClient;
    }

    public static final void notifyLocation(GoogleGeoLocationMonitor monitor, Location location) {
        monitor.handleLocation(location);
    }

    public static final void notifyError(GoogleGeoLocationMonitor monitor, RsError error) {
        monitor.handleError(error);
    }

    /**
     * Test mode asks for high accuracy with zero interval, zero fastest interval and zero
     * distance. Battery saving gives a 60000 ms interval (one minute), a 30000 ms fastest interval
     * and 100 m displacement at high accuracy. Otherwise the request uses 300000 ms (five
     * minutes), a 120000 ms fastest interval and 1000 m at balanced power.
     */
    private final LocationRequest createRequest() {
        LocationRequest request = new LocationRequest();
        long minTime = 0;
        float minDistanceMeters = 0;
        int priority = 0;
        long fastestMinTime = 0;
        if (LocationMonitor.testMode) {
            minTime = 0L;
            minDistanceMeters = 0.0F;
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else {
            if (this.isBatterySaving()) {
                minTime = 60000L;
                minDistanceMeters = 100f;
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                fastestMinTime = 30000L;
            } else {
                minTime = 300000L;
                minDistanceMeters = 1000f;
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                fastestMinTime = 120000L;
            }

        }

        request.setPriority(priority);
        if (LocationMonitor.debug) {
            Logger.debug("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
        }

        request.setInterval(minTime);
        request.setFastestInterval(fastestMinTime);
        request.setSmallestDisplacement(minDistanceMeters);
        return request;
    }

    /**
     * Stops first when running because startUpdates() throws if updates are already on.
     */
    private final void restartUpdates() {
        if (this.updatesRunning) {
            this.stopUpdates();
        }

        this.startUpdates(this.createRequest());
    }

    @SuppressLint(value = {"MissingPermission"})
    private final void startUpdates(LocationRequest request) {
        if (this.updatesRunning) {
            throw new IllegalStateException("location updates already running");
        }

        this.updatesRunning = true;
        Task task = this.locationClient.requestLocationUpdates(request, this.locationCallback, null);
        this.updateTask = task;
        if (task != null) {
            task.addOnFailureListener(this.failureListener);
        }
    }

    private final void stopUpdates() {
        if (!this.updatesRunning) {
            throw new IllegalStateException("location updates are not running");
        } else {
            this.updatesRunning = false;
            if (this.updateTask != null) {
                // Only the callback registration is removed; the stored task is dropped without
                // being waited on.
                this.locationClient.removeLocationUpdates(this.locationCallback);
                this.updateTask = null;
            }

        }
    }

    @Override
    protected LocationTask createTask() {
        return new LocationTask() {
            @Override
            @SuppressLint(value = {"MissingPermission"})
            protected void doStart() {
                // A task cancelled before start never queries the client.
                if (this.isCancelled()) {
                    return;
                }

                Task task = GoogleGeoLocationMonitor.getLocationClient(GoogleGeoLocationMonitor.this).getLastLocation();
                if (task != null)
                    task.addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public final void onComplete(Task task) {
                            // An unsuccessful lookup finishes with a generic localized error; a
                            // successful one passes the result to onLocation() before done().
                            if (!task.isSuccessful()) {
                                errorFinish(new RsError("error", Localizer.get("Error")));
                                return;
                            }

                            Location location = (Location) task.getResult();
                            onLocation(location);
                            done();
                        }
                    });
            }
        };
    }

    @Override
    protected void onRestart() {
        // Only rebuilds the request while updates run, so restarting a stopped monitor does not
        // start them.
        if (this.updatesRunning) {
            this.restartUpdates();
        }

    }

    @Override
    protected void onStart() {
        // Throws if updates are already running, so each onStart() must be matched by onStop()
        // before the next.
        this.startUpdates(this.createRequest());
    }

    @Override
    protected void onCreate() {
    }

    @Override
    protected void onStop() {
        if (this.updatesRunning) {
            this.stopUpdates();
        }

    }
}
