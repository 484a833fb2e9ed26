/*
 * Keeps one platform location monitor running while any demand is open (monitoring holds,
 * high-accuracy holds or request tasks), and stops it once all are zero. Fixes arrive in
 * onLocation, which remembers the fix and starts a place download. The downloaded place comes back
 * through updateLocation, which fills the shared GeoLocationInfo, records the visited id and tells
 * listeners. Request tasks hear of each place or error until they remove themselves.
 */
package yo.host.geolocation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import core.android.platform.location.LocationMonitor;
import rs.lib.mp.RsError;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.Signal;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;

/**
 * The device's geolocation: runs the platform monitor while monitoring, high accuracy or a
 * request asks for it, hands each fix to the foreground downloader while an activity of the app
 * is started, else to the background one, and puts the place downloaded for a fix into the
 * location manager's GeoLocationInfo. Requests end with that place.
 */
public class GeoLocationMonitor implements IGeoLocationMonitor {
    public static boolean debug = false;
    /** Downloads the place of the fake coordinates instead of the fix's. */
    public static boolean useFakeLocation = false;
    public static double fakeLatitude;
    public static double fakeLongitude;

    private final Application application;
    private final LocationManager locationManager;
    private final LocationMonitor monitor;
    private final ForegroundLocationDownloader foregroundDownloader;
    private final BackgroundLocationDownloader backgroundDownloader = new BackgroundLocationDownloader();
    private final Signal<AnimationEvent> onLastGeoLocationChange = new Signal<>();
    /**
     * Ids of each place the geolocation has resolved to, each kept once, in the order first seen;
     * the getter hands out this same list.
     */
    private final ArrayList<String> visitedLocationIds = new ArrayList<>();
    /**
     * Open request tasks; their count also keeps the monitor running in updateMonitor.
     */
    private final ArrayList<GeoLocationRequestTask> requests = new ArrayList<>();
    private final ActivityCounter activities = new ActivityCounter();
    private Location lastLocation;
    private LocationInfo lastLocationInfo;
    /**
     * Holds taken by requestMonitoring and requestHighAccuracy; each release must follow a
     * matching request, or the sum drops below what callers hold and the monitor can stop while
     * one still needs it.
     */
    private int monitoringCount;
    private int highAccuracyCount;

    public GeoLocationMonitor(Context context, LocationManager locationManager) {
        this.application = (Application) context.getApplicationContext();
        this.locationManager = locationManager;
        monitor = new GoogleGeoLocationMonitor(context);
        monitor.onLocation.add(this::onLocation);
        monitor.onError.add(this::onError);
        foregroundDownloader = new ForegroundLocationDownloader(context);
        application.registerActivityLifecycleCallbacks(activities);
    }

    private void onLocation(Location location) {
        lastLocation = location;
        // Fixes go to the foreground downloader while at least one activity is started; a pending
        // download of an older fix is cancelled so only the newest fix's place is fetched.
        LocationDownloader downloader = activities.started > 0 ? foregroundDownloader : backgroundDownloader;
        if (downloader.isPending()) downloader.cancel();
        downloader.download(location, false);
        // a fix near the last one downloads nothing: its place is the last one
        if (!downloader.isPending() && lastLocationInfo != null) notifyRequests(lastLocationInfo, null);
    }

    private void onError(RsError error) {
        notifyRequests(null, error);
    }

    private void notifyRequests(LocationInfo info, RsError error) {
        // Iterates a copy, so a request that calls removeRequest from inside onLocationReceived
        // does not disturb the loop.
        for (GeoLocationRequestTask request : new ArrayList<>(requests)) {
            request.onLocationReceived(lastLocation, info, error);
        }
    }

    /** The place downloaded for a fix becomes the geolocation. */
    public void updateLocation(float latitude, float longitude, double altitude, float accuracy, LocationInfo info) {
        // Stored first so that a later fix that starts no download can reuse this place in
        // onLocation.
        lastLocationInfo = info;
        GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
        geoInfo.setCoordinates(latitude, longitude);
        geoInfo.setAltitude(altitude);
        geoInfo.setAccuracy(accuracy);
        geoInfo.setLocationId(info.getId());
        // Publishes the fields set above together; info must not be null, since its id is read.
        geoInfo.apply();
        if (!visitedLocationIds.contains(info.getId())) visitedLocationIds.add(info.getId());
        // Listeners hear of the change before the request tasks get the place.
        onLastGeoLocationChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE));
        notifyRequests(info, null);
    }

    public LocationInfo getLastLocationInfo() {
        return lastLocationInfo;
    }

    public void addRequest(GeoLocationRequestTask request) {
        requests.add(request);
        updateMonitor();
        // Besides starting the monitor, asks it for its last known location at once.
        monitor.requestLastLocation();
    }

    public void removeRequest(GeoLocationRequestTask request) {
        // Removes one entry only; a task added twice must be removed twice before it stops
        // counting.
        requests.remove(request);
        updateMonitor();
    }

    private void updateMonitor() {
        // Example: one monitoring hold and no requests give 1, so the monitor runs; after
        // releaseMonitoring the sum is 0 and it stops.
        if (monitoringCount + highAccuracyCount + requests.size() > 0) monitor.start();
        else monitor.stop();
    }

    @Override
    public Signal<AnimationEvent> getOnLastGeoLocationChange() {
        return onLastGeoLocationChange;
    }

    @Override
    public ArrayList<String> getVisitedLocationIds() {
        return visitedLocationIds;
    }

    @Override
    public void requestMonitoring() {
        monitoringCount++;
        updateMonitor();
    }

    @Override
    public void releaseMonitoring() {
        monitoringCount--;
        updateMonitor();
    }

    @Override
    public void requestHighAccuracy() {
        highAccuracyCount++;
        updateMonitor();
    }

    @Override
    public void releaseHighAccuracy() {
        highAccuracyCount--;
        updateMonitor();
    }

    @Override
    public void dispose() {
        // Stops the monitor whatever the hold counts are, and ends both downloaders.
        application.unregisterActivityLifecycleCallbacks(activities);
        monitor.stop();
        foregroundDownloader.dispose();
        backgroundDownloader.cancel();
    }

    /** Counts the app's started activities: the app is in the foreground while there is one. */
    private static class ActivityCounter implements Application.ActivityLifecycleCallbacks {
        int started;

        @Override
        public void onActivityStarted(Activity activity) {
            // A count, not a flag: with two activities started and one stopped it stays 1, so
            // fixes still go to the foreground downloader.
            started++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
