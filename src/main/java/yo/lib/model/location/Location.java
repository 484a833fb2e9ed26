package yo.lib.model.location;

import android.os.Looper;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadController;

import yo.lib.model.location.weather.LocationWeather;

/**
 * A place the app shows: the id it was selected with (a location id or "#home"), the main id that
 * id stands for and the place's weather. onChange tells of a new place (a DeltaEvent, after
 * apply()) and of weather changes.
 */
public class Location {
    public final EventDispatcher<AnimationEvent> onChange = new EventDispatcher<>();
    public final LocationWeather weather;
    public String clientItem;
    private final LocationManager locationManager;
    private final String name;
    /**
     * Work of this location runs on the main thread, posted through its own controller. What is
     * posted there carries weather records and user weather, so cancelPending() (called by the
     * moment weather before it recomputes) keeps it: running it late only repeats an invalidation.
     */
    private final ThreadController threadController = new ThreadController(Looper.getMainLooper()) {
        @Override
        public void cancelPending() {
        }
    };
    private String id;
    private String mainId;
    private LocationInfoDelta delta;
    private boolean isDisposed;

    /**
     * Weather changes are passed on as plain AnimationEvents carrying the weather event's data,
     * not as the DeltaEvent that apply() sends.
     */
    private final EventListener<Event> onWeatherChange = e -> onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE, e.data));

    public Location(LocationManager locationManager, String name) {
        this.locationManager = locationManager;
        this.name = name;
        weather = new LocationWeather(this);
        weather.getOnChange().add(onWeatherChange);
    }

    /** Shows the place of the id ("#home" for the home location); its LocationInfo must be known. */
    public void select(String id) {
        // Selection must happen on the main thread, where this location's controller runs.
        threadController.checkThread();
        this.id = id;
        // "#home" resolves through the manager, so it follows the geolocation's place when that is
        // enabled. Any other id is normalized and may come out null.
        mainId = LocationManager.HOME_ID.equals(id) ? locationManager.resolveHomeId() : LocationUtil.normalizeIdOrNull(id);
        // The delta is marked before the weather learns of the selection. It goes out only in
        // apply(), so anything added in between arrives in the same single DeltaEvent.
        getDelta().all = true;
        weather.locationSelected();
        apply();
    }

    /** Dispatches the pending change, if any. */
    public void apply() {
        LocationInfoDelta delta = this.delta;
        if (delta == null) return;
        // This is cleared before dispatch, so a listener that changes the location starts a new
        // delta instead of editing the one being delivered.
        this.delta = null;
        onChange.dispatch(new DeltaEvent(AnimationEvent.CHANGE, delta));
    }

    /** The pending change, created on first use. */
    public LocationInfoDelta getDelta() {
        if (delta == null) delta = new LocationInfoDelta();
        return delta;
    }

    public String getId() {
        return id;
    }

    public String getMainId() {
        return mainId;
    }

    public LocationInfo getMainInfo() {
        // Null when no main id is set, or when the collection does not know the place yet.
        return mainId != null ? LocationInfoCollection.geti().get(mainId) : null;
    }

    public LocationInfo getInfo() {
        return getMainInfo();
    }

    public String getName() {
        return name;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public boolean isHome() {
        // Compared with the home id resolved at call time, so the answer changes when the home id
        // or the geolocation changes.
        return mainId != null && mainId.equals(locationManager.resolveHomeId());
    }

    /** The home location while it follows the device. */
    public boolean isMainGeoLocation() {
        return locationManager.isGeoLocationEnabled() && isHome();
    }

    public boolean isDisposed() {
        return isDisposed;
    }

    public void dispose() {
        isDisposed = true;
        // The listener is removed before the weather is disposed, so nothing the weather sends
        // while disposing is forwarded.
        weather.getOnChange().remove(onWeatherChange);
        weather.dispose();
    }
}
