package rs.lib.mp.geo;

import android.location.Location;

public final class GeoUtils {
    private GeoUtils() {
    }

    /** Metres between two points on the earth, in degrees. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // Android measures on the WGS84 ellipsoid and returns a float in metres.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }
}
