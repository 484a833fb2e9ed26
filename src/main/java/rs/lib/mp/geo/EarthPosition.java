package rs.lib.mp.geo;

/**
 * A point on the earth in degrees.
 */
public class EarthPosition {
    /**
     * Degrees, with north and east positive; both fields are mutable.
     */
    public double latitude;
    public double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
