package yo.lib.model.location;

import java.util.List;
import java.util.Locale;

import rs.lib.mp.background.BackgroundTask;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * The app's places: keeps the LocationInfo of each place in the location table (so it survives a
 * restart), knows the home location (a fixed id, or the geolocation's place), builds the weather
 * requests of a place and owns the live timer that ticks every minute.
 */
public class LocationManager {
    public static final Companion Companion = new Companion();
    public static final String HOME_ID = "#home";

    /** Dispatched when the home location changes. */
    public final EventDispatcher<AnimationEvent> onChange = new EventDispatcher<>();
    private final GeoLocationInfo geoLocationInfo = new GeoLocationInfo();
    private final LocationDao dao;
    private String homeId;
    private boolean geoLocationEnabled;
    private IGeoLocationMonitor geoLocationMonitor;
    private Timer liveTimer;

    public LocationManager(LocationDao dao) {
        this.dao = dao;
        // the geolocation's new place is a new home place
        geoLocationInfo.getOnChange().add(e -> {
            // Only while geolocation is enabled; otherwise the home place is homeId, which this
            // change does not touch.
            if (geoLocationEnabled) onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE));
        });
    }

    /** Degrees with four decimals and a point, as the servers read them. */
    public static String formatEarthCoordinate(double value) {
        // Locale.US keeps a decimal point whatever the device locale. For example, 55.75583 gives
        // "55.7558".
        return String.format(Locale.US, "%.4f", value);
    }

    /** Puts the info in LocationInfoCollection and stores it; the returned task ends when it is stored. */
    public Task putLocationInfo(LocationInfo info) {
        // The collection is updated at once, before the background insert. Readers see the info
        // even if storing it fails.
        LocationInfoCollection.geti().put(info);
        LocationEntity entity = new LocationEntity();
        entity.locationId = LocationUtil.normalizeIdNotNull(info.getId());
        entity.locationInfo = info;
        Task task = new BackgroundTask<Void>() {
            @Override
            protected void doRun() {
                // Runs on a background thread, not the caller's.
                dao.insertAll(entity);
            }
        };
        task.start();
        return task;
    }

    /** Downloads the info of a place from the location server and keeps it. */
    public LocationInfoDownloadTask downloadLocationInfo(String locationId) {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(locationId), this);
        task.start();
        return task;
    }

    /** Reads the stored infos into LocationInfoCollection, at start. */
    public Task readLocationInfos() {
        Task task = new BackgroundTask<Void>() {
            private List<LocationEntity> entities;

            @Override
            protected void doRun() {
                entities = dao.getAll();
            }

            @Override
            protected void doFinish(TaskEvent e) {
                // Entities stay null if doRun() did not complete; then nothing is added.
                if (entities == null) return;
                for (LocationEntity entity : entities) {
                    // A stored info replaces any entry of the same id already in the collection.
                    LocationInfoCollection.geti().put(entity.locationInfo);
                }
            }
        };
        task.start();
        return task;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String id) {
        // The id is normalized before comparing, so the same place spelled differently dispatches
        // nothing. Null clears the home id.
        id = LocationUtil.normalizeIdOrNull(id);
        if (java.util.Objects.equals(homeId, id)) return;
        homeId = id;
        onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE));
    }

    /** The home location is the place where the device is. */
    public boolean isGeoLocationEnabled() {
        return geoLocationEnabled;
    }

    public void setGeoLocationEnabled(boolean value) {
        // Listeners are told only of a real change.
        if (geoLocationEnabled == value) return;
        geoLocationEnabled = value;
        onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE));
    }

    public GeoLocationInfo getGeoLocationInfo() {
        return geoLocationInfo;
    }

    /** The device's geolocation, which the host sets. */
    public IGeoLocationMonitor getGeoLocationMonitor() {
        return geoLocationMonitor;
    }

    public void setGeoLocationMonitor(IGeoLocationMonitor monitor) {
        geoLocationMonitor = monitor;
    }

    /** The id of the home place: the geolocation's place when it is enabled. */
    public String resolveHomeId() {
        // With geolocation enabled this is null until the geolocation knows its place.
        return geoLocationEnabled ? geoLocationInfo.getLocationId() : homeId;
    }

    public Timer getLiveTimer() {
        if (liveTimer == null) {
            // 60000 ms, one tick a minute. The timer is created and started on the first call and
            // is not stopped here.
            liveTimer = new Timer(60000);
            liveTimer.start();
        }
        return liveTimer;
    }

    public WeatherRequest createWeatherRequest(String locationId, String requestId) {
        return createWeatherRequest(locationId, requestId, null);
    }

    /** A request for the provider given, else for the one chosen for the place. */
    public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
        WeatherRequest request = new WeatherRequest(locationId, requestId);
        // A provider given by the caller always wins over the chosen one.
        request.setProviderId(providerId != null ? providerId : findProviderId(locationId, requestId));
        // the station chosen for the place answers its current weather
        LocationInfo info = request.getInfo();
        // Only the current-weather request is bound to the place's station.
        if (WeatherRequest.CURRENT.equals(requestId) && info != null && info.stationInfo != null) {
            request.setStationId(info.stationInfo.id);
        }
        return request;
    }

    /** The provider chosen for the geolocation's place or in the settings; null for the server's. */
    public String findProviderId(String locationId, String requestId) {
        // The geolocation's own provider applies only to the geolocated place, and only while
        // geolocation is enabled. Other places use the settings.
        if (geoLocationEnabled && locationId != null && locationId.equals(geoLocationInfo.getLocationId())) {
            String providerId = geoLocationInfo.getProviderId(requestId);
            if (providerId != null) return providerId;
        }
        return WeatherManager.geti().getProviderId(requestId);
    }

    public String resolveProviderId(String locationId, String requestId) {
        String providerId = findProviderId(locationId, requestId);
        // Unlike findProviderId(), this falls back to WeatherManager's default provider when none
        // is chosen.
        return providerId != null ? providerId : WeatherManager.geti().resolveDefaultProviderId(requestId);
    }

    /**
     * The cached record of the geolocation's present place for the request, null when there is
     * none or, with updatedOnly, when it is out of date.
     */
    public void findBestTransientWeatherRecord(boolean updatedOnly, String requestId, WeatherCacheRecord.Callback callback) {
        // The geolocation's place is used whether or not geolocation is enabled as the home
        // location.
        String locationId = geoLocationInfo.getLocationId();
        if (locationId == null) {
            callback.run(null);
            return;
        }
        WeatherManager.geti().getCache().asyncRequestRecord(createWeatherRequest(locationId, requestId),
                record -> callback.run(record == null || updatedOnly && !record.isUpdated() ? null : record));
    }

    public static final class Companion {
        private Companion() {
        }

        public String formatEarthCoordinate(double value) {
            return LocationManager.formatEarthCoordinate(value);
        }
    }
}
