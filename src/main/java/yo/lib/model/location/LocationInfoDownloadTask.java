/*
 * Builds a location_info URL from a place id, or from coordinates when the id is null, and
 * downloads its JSON. On completion it reads the "location" object into a new LocationInfo and
 * hands it to LocationManager.putLocationInfo. The task finishes only after that save task
 * finishes, and it takes the save's error if there is one.
 */
package yo.lib.model.location;

import app.res.location.server.api.LocationApi;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.Task;

/**
 * Downloads what the location server knows about a place (by id or by coordinates) and hands it
 * to the location manager, which keeps it; the task finishes once the info is stored.
 */
public class LocationInfoDownloadTask extends JsonDownloadTask {
    private final ServerLocationInfoRequest request;
    private final LocationManager locationManager;
    private LocationInfo info;
    /** The device fix the coordinates come from, if any. */
    public android.location.Location androidLocation;
    public boolean manual;

    public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
        super(createUrl(request));
        this.request = request;
        this.locationManager = locationManager;
    }

    /**
     * The id goes through stripGn. Coordinates get four decimals and a point, so 51.5 becomes
     * 51.5000. citem is added only when clientItem is set.
     */
    private static String createUrl(ServerLocationInfoRequest request) {
        String url = LocationApi.getUrl() + "?request=location_info";
        if (request.getLocationId() != null) {
            url += "&location=" + LocationUtil.stripGn(request.getLocationId());
        } else {
            url += "&lat=" + LocationManager.formatEarthCoordinate(request.getLatitude())
                    + "&lon=" + LocationManager.formatEarthCoordinate(request.getLongitude());
        }
        return request.clientItem != null ? url + "&citem=" + request.clientItem : url;
    }

    public ServerLocationInfoRequest getRequest() {
        return request;
    }

    public LocationInfo getInfo() {
        return info;
    }

    @Override
    protected void doJsonComplete() {
        JsonObject json = JsonHelper.getObject(getMpJson(), "location");
        if (json == null) {
            errorFinish(new RsError("loadError", Localizer.get("Error"), "No location in " + getUrl()));
            return;
        }
        // For a coordinate request the id passed here is null; readJson replaces it whenever the
        // JSON has an id.
        info = new LocationInfo(request.getLocationId());
        info.readJson(json);
        Task save = locationManager.putLocationInfo(info);
        save.onFinishSignal.add(e -> {
            if (save.getError() != null) errorFinish(save.getError());
            else done();
        });
    }
}
