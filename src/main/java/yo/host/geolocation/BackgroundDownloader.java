package yo.host.geolocation;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The host's one downloader of the place of a fix while the app is in the background; the place
 * goes to the geolocation monitor. A new download cancels the one that runs.
 */
public class BackgroundDownloader {
    private LocationInfoDownloadTask task;

    public void download(double latitude, double longitude, double altitude, float accuracy, String clientItem) {
        // Only the latest fix's download is kept; a download that is still running is cancelled
        // first.
        cancel();
        LocationManager lm = YoHost.getInstance().getLocationService().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        // The coordinates are narrowed to float, and updateLocation gets these float values back,
        // not the doubles.
        request.setCoordinates((float) latitude, (float) longitude);
        request.clientItem = clientItem;
        LocationInfoDownloadTask t = new LocationInfoDownloadTask(request, lm);
        task = t;
        t.onFinishSignal.add(e -> {
            // The field is cleared only if it still holds this task, since a newer download may
            // already have replaced it.
            if (task == t) task = null;
            if (t.isSuccess()) {
                ((GeoLocationMonitor) lm.getGeoLocationMonitor()).updateLocation(request.getLatitude(), request.getLongitude(), altitude, accuracy, t.getInfo());
            }
        });
        t.start();
    }

    public boolean isDownloading() {
        return task != null;
    }

    public void cancel() {
        LocationInfoDownloadTask t = task;
        // The field is cleared before cancel(), so isDownloading() is false from then on.
        task = null;
        if (t != null) t.cancel();
    }
}
