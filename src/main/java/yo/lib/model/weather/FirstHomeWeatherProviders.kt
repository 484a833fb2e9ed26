/*
 * Remembers, per weather request id, the provider id that the server info of one location gave,
 * and stores it as JSON together with the location id.
 */
package yo.lib.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.model.location.LocationInfoCollection

/**
 * The providers the server chose for the first home location, kept so that they stay the
 * defaults when the home changes.
 */
class FirstHomeWeatherProviders(manager: WeatherManager, val id: String?) {
    private val providers = LinkedHashMap<String, String>()

    /**
     * A null id or a location missing from the collection leaves the map empty; only request ids
     * that have a provider are stored.
     */
    init {
        val info = id?.let { LocationInfoCollection.geti().get(it) }
        for (requestId in WeatherRequest.WEATHER_REQUESTS) {
            info?.serverInfo?.getProviderId(requestId)?.let { providers[requestId] = it }
        }
    }

    fun getProvider(requestId: String): String? = providers[requestId]

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        for ((requestId, providerId) in providers) JsonHelper.putString(map, requestId, providerId)
    }

    companion object {
        fun buildFromJson(manager: WeatherManager, json: JsonObject?): FirstHomeWeatherProviders? {
            if (json == null) return null
            // The constructor first fills providers from the collection; values read from the JSON
            // then overwrite them per request id. Null JSON gives null.
            val result = FirstHomeWeatherProviders(manager, JsonHelper.getString(json, "id"))
            for (requestId in WeatherRequest.WEATHER_REQUESTS) {
                JsonHelper.getString(json, requestId)?.let { result.providers[requestId] = it }
            }
            return result
        }
    }
}
