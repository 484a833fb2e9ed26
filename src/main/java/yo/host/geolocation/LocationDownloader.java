/*
 * Contract for downloaders that fetch info for an Android fix, report pending state and cancel.
 */
package yo.host.geolocation;

import android.location.Location;

public abstract class LocationDownloader {
    public abstract Location getLocation();
    public abstract boolean isPending();
    public abstract void download(Location location, boolean isManual);
    public abstract void cancel();
}
