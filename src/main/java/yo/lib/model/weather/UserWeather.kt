/*
 * Holds the user's weather choice with its observation time and validity span; selectRainOrNot
 * fills it, setContent copies another instance, and toJson/readJson round-trip it with the weather
 * under the "weather" key.
 */
package yo.lib.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.time.TimeUtil

/**
 * Weather the user reported ("rain or not"), observed at gmtObserved and valid for
 * expirationAgeMs. apply() tells the listeners and marks it for saving.
 */
class UserWeather {
    @JvmField
    val onChange = Signal<UserWeather?>()

    @JvmField
    var isSavePending = false

    @JvmField
    var weather = MomentWeather()

    @JvmField
    var gmtObserved = 0L

    @JvmField
    var expirationAgeMs = 0L

    /**
     * Expired when the observation time is undefined or the age has passed: observed at 1,000,000
     * with an age of 60,000, it expires once now exceeds 1,060,000.
     */
    fun isExpired(): Boolean = TimeUtil.isUndefined(gmtObserved) || TimeUtil.getNowGmt() > gmtObserved + expirationAgeMs

    fun clear() {
        weather.clear()
        gmtObserved = 0L
        expirationAgeMs = 0L
    }

    fun setContent(other: UserWeather) {
        weather.setContent(other.weather)
        weather.sky.precipitation.setContent(other.weather.sky.precipitation)
        gmtObserved = other.gmtObserved
        expirationAgeMs = other.expirationAgeMs
    }

    fun selectRainOrNot(rain: Boolean) {
        weather.clear()
        // Only the precipitation mode is set after the clear; expirationAgeMs keeps its previous
        // value.
        weather.sky.precipitation.mode = if (rain) "rain" else "no"
        weather.sky.precipitation.error = null
        weather.have = true
        gmtObserved = TimeUtil.getNowGmt()
    }

    fun apply() {
        // The pending flag is set before dispatch, so listeners already see the record marked for
        // saving.
        isSavePending = true
        onChange.dispatch(this)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putLong(map, "gmtObserved", gmtObserved)
        JsonHelper.putLong(map, "expirationAgeMs", expirationAgeMs)
        val weatherMap = LinkedHashMap<String, JsonElement>()
        weather.writeJson(weatherMap)
        JsonHelper.putObject(map, "weather", JsonObject(weatherMap))
        return JsonObject(map)
    }

    fun readJson(json: JsonObject?) {
        // Missing keys read as 0.
        gmtObserved = JsonHelper.getLongOr(json, "gmtObserved", 0L)
        expirationAgeMs = JsonHelper.getLongOr(json, "expirationAgeMs", 0L)
        weather.readJson(JsonHelper.getObject(json, "weather"))
    }
}
