package yo.host.worker

/**
 * A user's "rain or not" report: where (the place's id, or none for the geolocation's raw
 * coordinates), when it was observed and for how long it holds.
 */
class WeatherReport {
    var isRain = false
    /**
     * An expiration age and a time of 0 are still sent as 0.
     */
    var expirationAgeMs = 0L
    var gmt = 0L
    /**
     * NaN means unknown; the worker leaves such values out of the report.
     */
    var latitude = Double.NaN
    var longitude = Double.NaN
    var altitude = Double.NaN
    var accuracy = Float.NaN
    var locationId: String? = null
}
