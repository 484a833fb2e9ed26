/*
 * Holds one geographic fix and its settings: coordinates, altitude, accuracy, location id with its
 * timestamp, landscape, current and forecast provider ids, and season. Changes are batched. A
 * setter that changes a value calls requestDelta to open or reuse a pending LocationInfoDelta.
 * Some setters also set that delta's all flag. apply then sends the delta once as a CHANGE
 * DeltaEvent on onChange and clears it. readJson and read fill the object through the same
 * setters, and writeJson serializes it. When mainThreadProtectionEnabled is true, most accessors
 * call assertThread, which makes the main thread controller check the calling thread.
 */
package yo.lib.model.location.geo;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.ErrorReporter;
import app.log.Logger;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.thread.ThreadManager;
import rs.lib.mp.time.TimeUtil;

import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationManager;

public final class GeoLocationInfo {
    /**
     * Transient, so it is left out of Java serialization. apply dispatches each batched DeltaEvent
     * through it.
     */
    private transient EventDispatcher<AnimationEvent> onChange;
    private String locationId;
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private String landscape;
    private long locationIdTimestamp;
    /**
     * Only this flag and onChange are reachable without going through assertThread.
     */
    private boolean mainThreadProtectionEnabled;
    private String _currentProviderId;
    private String _forecastProviderId;
    private String seasonId;
    /**
     * Pending change set. Null means nothing has changed since the last apply.
     */
    private transient LocationInfoDelta myDelta;

    private void assertThread() {
        if (!this.mainThreadProtectionEnabled) {
            return;
        } else {
            ThreadManager.getMainController().checkThread();
            return;
        }
    }

    /**
     * Repeated calls within one batch return the same delta, so flags such as all accumulate until
     * apply takes it.
     */
    public final LocationInfoDelta requestDelta() {
        this.assertThread();
        return this.myDelta != null ? this.myDelta : (this.myDelta = new LocationInfoDelta());
    }

    public final void apply() {
        this.assertThread();
        LocationInfoDelta delta = this.myDelta;
        if (delta != null) {
            DeltaEvent event = new DeltaEvent(AnimationEvent.CHANGE, delta);
            // Cleared before dispatch. A listener that changes a field during the event therefore
            // opens a fresh delta and does not modify the one being delivered.
            this.myDelta = null;
            this.onChange.dispatch(event);
        }
    }

    public final double getLatitude() {
        this.assertThread();
        return this.latitude;
    }

    public final double getLongitude() {
        this.assertThread();
        return this.longitude;
    }

    public final float getAccuracy() {
        this.assertThread();
        return this.accuracy;
    }

    public final double getAltitude() {
        this.assertThread();
        return this.altitude;
    }

    public final String getLandscape() {
        this.assertThread();
        return this.landscape;
    }

    public final long getLocationIdTimestamp() {
        this.assertThread();
        return this.locationIdTimestamp;
    }

    private final void setLocationIdTimestamp(long tick) {
        this.assertThread();
        this.locationIdTimestamp = tick;
    }

    public final String getLocationId() {
        this.assertThread();
        return this.locationId;
    }

    public final String getSeasonId() {
        this.assertThread();
        return this.seasonId;
    }

    public final EventDispatcher<AnimationEvent> getOnChange() {
        return this.onChange;
    }

    public final boolean getMainThreadProtectionEnabled() {
        return this.mainThreadProtectionEnabled;
    }

    public final void setMainThreadProtectionEnabled(boolean b) {
        this.mainThreadProtectionEnabled = b;
    }

    public final void setOnChange(EventDispatcher<AnimationEvent> onChange) {
        this.onChange = onChange;
    }

    /**
     * NaN marks a value as unknown. writeJson leaves NaN fields out, and readJson sets coordinates
     * only when both parsed values are non-NaN.
     */
    public GeoLocationInfo() {
        this.onChange = new EventDispatcher<>();
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.altitude = Double.NaN;
        this.accuracy = Float.NaN;
    }

    /**
     * Copies through the setters, so only differing fields enter the delta, and the single apply
     * at the end sends at most one event. locationIdTimestamp is not copied: when the id differs,
     * setLocationId stamps the current time instead.
     */
    public final void read(GeoLocationInfo ob) {
        this.assertThread();
        setLocationId(ob.getLocationId());
        setCoordinates(ob.getLatitude(), ob.getLongitude());
        setAltitude(ob.getAltitude());
        setAccuracy(ob.getAccuracy());
        setLandscape(ob.getLandscape());
        setProviderId("current", ob._currentProviderId);
        setProviderId("forecast", ob._forecastProviderId);
        setSeasonId(ob.getSeasonId());
        apply();
    }

    /**
     * Returns false only when yLocation is null. Landscape and provider ids always come from
     * yLocation. The coordinates, location id, altitude, accuracy and season come from
     * latLonSource when it is given. No apply is done here, so the caller must call it to deliver
     * the changes.
     */
    public final boolean readJson(JsonObject yLocation, JsonObject latLonSource) {
        this.assertThread();
        if (yLocation == null) {
            return false;
        }
        setLandscape(JsonHelper.getString(yLocation, "landscape"));
        // Provider ids are assigned directly rather than through setProviderId, so they add
        // nothing to the delta and never reach ErrorReporter. An empty string is turned into null
        // below.
        this._currentProviderId = JsonHelper.getString(yLocation, "currentProviderId");
        this._forecastProviderId = JsonHelper.getString(yLocation, "forecastProviderId");
        if ("".equals(this._currentProviderId)) {
            this._currentProviderId = null;
        }
        if ("".equals(this._forecastProviderId)) {
            this._forecastProviderId = null;
        }
        if (latLonSource != null) {
            yLocation = latLonSource;
        }
        double lat = JsonHelper.getDouble(yLocation, "latitude");
        double lon = JsonHelper.getDouble(yLocation, "longitude");
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            setCoordinates(lat, lon);
            setLocationId(JsonHelper.getString(yLocation, "locationId"));
            // Runs after setLocationId, which stamped the current time, so the timestamp stored in
            // the JSON overwrites it.
            setLocationIdTimestamp(TimeUtil.parseTimestamp(JsonHelper.getString(yLocation, "locationIdTimestamp")));
        }
        setAltitude(JsonHelper.getDouble(yLocation, "altitude"));
        setAccuracy(JsonHelper.getFloat(yLocation, "accuracy"));
        setSeasonId(JsonHelper.getString(yLocation, "seasonId"));
        return true;
    }

    public final void setCoordinates(double latitude, double longitude) {
        this.assertThread();
        Logger.log("GeoLocationInfo.setCoordinates(), lat=" + latitude + ", lon=" + longitude);
        // Plain == comparison. NaN never equals NaN, so setting NaN while the value is already NaN
        // still requests a delta. setAccuracy and setAltitude behave the same way.
        if (getLatitude() == latitude && getLongitude() == longitude) {
            return;
        }
        this.latitude = latitude;
        this.longitude = longitude;
        // Coordinate, accuracy and altitude changes only open the delta. Landscape, provider,
        // season and location id changes also set all to true.
        requestDelta();
    }

    public final void setAccuracy(float accuracy) {
        this.assertThread();
        if (this.accuracy == accuracy) {
            return;
        }
        this.accuracy = accuracy;
        requestDelta();
    }

    public final void setAltitude(double altitude) {
        this.assertThread();
        if (this.altitude == altitude) {
            return;
        }
        this.altitude = altitude;
        requestDelta();
    }

    public final void setLandscape(String landscapeId) {
        this.assertThread();
        if (Intrinsics.areEqual(this.landscape, landscapeId)) {
            return;
        }
        this.landscape = landscapeId;
        requestDelta().all = true;
    }
    /**
     * Any requestId other than "current" or "forecast" gives null.
     */
    public final String getProviderId(String requestId) {
        this.assertThread();
        if (Intrinsics.areEqual("current", requestId)) {
            return this._currentProviderId;
        } else if (Intrinsics.areEqual("forecast", requestId)) {
            return this._forecastProviderId;
        } else {
            return null;
        }
    }

    public final void setProviderId(String requestId, String providerId) {
        this.assertThread();
        // An empty id is reported to ErrorReporter, tagged with its requestId, and then stored as
        // null.
        if ("".equals(providerId)) {
            ErrorReporter.setString("requestId", requestId);
            ErrorReporter.logException(new IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"));
            providerId = null;
        }
        // For an unknown requestId, getProviderId returns null. So a null providerId returns here
        // quietly, while a non-null one reaches the throw below.
        if (Intrinsics.areEqual(getProviderId(requestId), providerId)) {
            return;
        }
        String str = requestId;
        // Switches on the string's hashCode, then equals confirms the match. Anything unmatched
        // breaks out to the exception.
        switch (str.hashCode()) {
            case 466733563: 
                if (str.equals("forecast")) {
                    this._forecastProviderId = providerId;
                    requestDelta().all = true;
                    return;
                }
                break;
            case 1126940025:
                if (str.equals("current")) {
                    this._currentProviderId = providerId;
                    requestDelta().all = true;
                    return;
                }
                break;
        }
        throw new IllegalStateException("Unexpected requestId=" + requestId);
    }

    public final void setSeasonId(String seasonId) {
        this.assertThread();
        if (Intrinsics.areEqual(this.seasonId, seasonId)) {
            return;
        }
        this.seasonId = seasonId;
        requestDelta().all = true;
    }

    public final void setLocationId(String id) {
        this.assertThread();
        if (Intrinsics.areEqual(this.locationId, id)) {
            return;
        }
        this.locationId = id;
        // Every change of id restamps the time. readJson then overwrites this stamp with the
        // stored value when it has one.
        setLocationIdTimestamp(TimeUtil.getCurrentTime());
        requestDelta().all = true;
    }

    /**
     * Latitude and longitude are written only as a pair, when both are known. Altitude and
     * accuracy are skipped while NaN. All four numbers go out as strings from
     * formatEarthCoordinate. The string fields are written as they are held.
     */
    public final void writeJson(Map<String, JsonElement> parent) {
        this.assertThread();
        if (!Double.isNaN(getLatitude()) && !Double.isNaN(getLongitude())) {
            JsonHelper.putString(parent, "latitude", LocationManager.Companion.formatEarthCoordinate(getLatitude()));
            JsonHelper.putString(parent, "longitude", LocationManager.Companion.formatEarthCoordinate(getLongitude()));
        }
        if (!Double.isNaN(getAltitude())) {
            JsonHelper.putString(parent, "altitude", LocationManager.Companion.formatEarthCoordinate(getAltitude()));
        }
        if (!Float.isNaN(getAccuracy())) {
            JsonHelper.putString(parent, "accuracy", LocationManager.Companion.formatEarthCoordinate(getAccuracy()));
        }
        JsonHelper.putString(parent, "locationId", getLocationId());
        JsonHelper.putString(parent, "locationIdTimestamp", TimeUtil.formatTimestamp(getLocationIdTimestamp()));
        JsonHelper.putString(parent, "landscape", getLandscape());
        JsonHelper.putString(parent, "currentProviderId", this._currentProviderId);
        JsonHelper.putString(parent, "forecastProviderId", this._forecastProviderId);
        JsonHelper.putString(parent, "seasonId", getSeasonId());
    }

    public String toString() {
        this.assertThread();
        String s = ("locatoinId=" + getLocationId() + " latitude=" + getLatitude() + "\n") + "longitude=" + getLongitude() + "\n";
        s += "altitude=" + getAltitude() + "\n";
        s += "accuracy=" + getAccuracy() + "\n";
        s += "landscape=" + getLandscape() + "\n";
        s += "currentProviderId=" + this._currentProviderId + "\n";
        s += "forecastProviderId=" + this._forecastProviderId + "\n";
        return s + "seasonId=" + getSeasonId();
    }
}
