/*
 * Keeps one cached weather moment for a location and request. doReadWeatherJson fills the
 * MomentWeather from a JSON object, writeWeatherJson writes it back through the same object, and
 * createCopy builds a new record around a clone of it.
 */
package yo.lib.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.ErrorReporter
import rs.lib.mp.json.JsonHelper

import yo.lib.model.weather.MomentWeather

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    @JvmField
    var weather = MomentWeather()

    /**
     * Might return 0.
     */
    val updateTime: Long
        get() = weather.updateTime.longValue

    /**
     * The copy gets the object returned by weather.clone() instead of the same reference, and it
     * keeps the location, request and provider ids.
     */
    override fun createCopy(): WeatherCacheRecord {
        val result = CurrentWeatherRecord(locationId, requestId, providerId)
        result.weather = weather.clone() as MomentWeather
        return result
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        if (json == null) return
        // JSON that carries an "intervals" object is reported with the request id and the
        // pretty-printed JSON, but reading still goes on.
        if (json["intervals"] as? JsonObject != null) {
            ErrorReporter.reporter.setString("requestId", requestId)
            ErrorReporter.reporter.setString("jsonWeather", JsonHelper.toPrettyString(json))
            ErrorReporter.reporter.logException(IllegalStateException("Current weather includes intervals"))
        }
        val providerNode = json["provider"] as? JsonObject
        // sourceProviderId becomes null when the "provider" node or its "id" is missing or is not
        // a primitive.
        sourceProviderId = (providerNode?.get("id") as? JsonPrimitive)?.content
        weather.readJson(json)
        isWeatherLoaded = true
    }

    override fun toString(): String {
        return (super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId
                + ", have = " + weather.have)
    }

    override fun writeWeatherJson(result: MutableMap<String, JsonElement>) {
        weather.writeJson(result)
    }
}
