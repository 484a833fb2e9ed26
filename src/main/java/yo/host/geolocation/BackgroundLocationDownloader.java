/*
 * Forwards location-info downloads to the host's shared background downloader, passing the fix's
 * latitude, longitude, altitude and accuracy, and remembers the last fix passed in. Pending state
 * and cancellation are read from and sent to that shared downloader.
 */
package yo.host.geolocation;

import android.location.Location;

import yo.host.YoHost;

public class BackgroundLocationDownloader extends LocationDownloader {

    protected Location androidLocation;

    @Override
    public void cancel() {
        YoHost.getInstance().getBackgroundDownloader().cancel();
    }

    @Override
    public void download(Location location, boolean isManual) {
        if (location == null) throw new IllegalStateException("androidLocation is null");
        if (isPending()) throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
        this.androidLocation = location;
        YoHost.getInstance().getBackgroundDownloader().download(androidLocation.getLatitude(), androidLocation.getLongitude(), androidLocation.getAltitude(), androidLocation.getAccuracy(), "blid");
    }

    @Override
    public Location getLocation() {
        return androidLocation;
    }

    @Override
    public boolean isPending() {
        // Before the first download no fix is stored, so this stays false even while the shared
        // downloader is busy.
        return YoHost.getInstance().getBackgroundDownloader().isDownloading() && (androidLocation != null);
    }

    public void cancelDownload() {
        cancel();
    }
}
