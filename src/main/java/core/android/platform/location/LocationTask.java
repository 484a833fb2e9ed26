package core.android.platform.location;

import android.location.Location;

import rs.lib.mp.task.Task;

/**
 * Asks the platform once for a location; the task ends with it (null when the platform has none)
 * or with an error.
 */
public abstract class LocationTask extends Task {
    private Location location;

    public void onLocation(Location location) {
        // Null is kept as it is and means the platform had no location.
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
