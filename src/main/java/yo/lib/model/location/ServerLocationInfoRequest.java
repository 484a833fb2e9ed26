package yo.lib.model.location;

/**
 * What to ask the location server about: a location id, or coordinates when the id is null.
 */
public class ServerLocationInfoRequest {
    private final String locationId;
    /**
     * NaN until setCoordinates(). The coordinates are used only when the location id is null.
     */
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    /** Names the client part that asks, sent along for the server's statistics. */
    public String clientItem;

    public ServerLocationInfoRequest(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * Sent rounded to four decimals by LocationManager.formatEarthCoordinate().
     */
    public void setCoordinates(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
