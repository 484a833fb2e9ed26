/*
 * Holds the weather readings for one moment as entity objects, reads them from and writes them to
 * JSON maps, and tracks error, expiry, source, provider and station. The derived parts (feels-like
 * temperature, dew point and smart visibility) are built over the same temperature, humidity, wind
 * and sky instances, so they read the raw values directly. Mutating methods only mark the object
 * invalid. apply() then recomputes the derived parts and dispatches onChange once, so callers
 * batch their changes and call apply afterwards. clone shares the entity instances, while
 * setContent writes another instance's values into this object's own entities.
 */
package yo.lib.model.weather

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.data.entity.FloatEntity
import app.data.entity.IntEntity
import app.data.entity.KeyedStringEntity
import app.data.entity.LongEntity
import app.log.Logger
import rs.lib.mp.RsError
import rs.lib.mp.text.TextUtil
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventDispatcher
import yo.lib.model.weather.part.DewPoint
import yo.lib.model.weather.part.FeelsLikeTemperature
import yo.lib.model.weather.part.Pressure
import yo.lib.model.weather.part.SmartVisibility
import yo.lib.model.weather.part.Water
import yo.lib.model.weather.part.WeatherLink
import yo.lib.model.weather.part.WeatherSky
import yo.lib.model.weather.part.Wind

class MomentWeather : Cloneable {
    @JvmField
    var have = false

    @JvmField
    var onChange = EventDispatcher<AnimationEvent>()
    private var error: RsError? = null

    private var isExpired = false
    private var isLimited = false

    /**
     * Starts true; every mutator sets it false through invalidate, and apply resets it after
     * recomputing.
     */
    private var myIsValid = true

    @JvmField
    var temperature: FloatEntity
    @JvmField
    var feelsLikeTemperature: FeelsLikeTemperature
    @JvmField
    var sky: WeatherSky
    @JvmField
    var wind: Wind
    @JvmField
    var water: Water
    @JvmField
    var humidity: FloatEntity
    @JvmField
    var pressure: Pressure
    @JvmField
    var visibility: SmartVisibility
    /**
     * Derived from the shared temperature and humidity instances; it is recomputed in validate and
     * is not cleared or read from JSON directly.
     */
    var dewPoint: DewPoint
    @JvmField
    var ultraVioletIndex: IntEntity
    @JvmField
    var updateTime: LongEntity

    /**
     * isSubstituted reports true when this object's source is non-null; clone deep-copies it,
     * unlike the other parts.
     */
    @JvmField
    var originalWeather = MomentWeatherOriginal()
    private var source: String? = null
    @JvmField
    var providerId: String? = null
    var stationId: String? = null
    @JvmField
    var link: WeatherLink? = null


    /**
     * Order matters: temperature, humidity and wind must exist before FeelsLikeTemperature and
     * DewPoint receive them, and visibility is linked to sky so that it can use the sky readings.
     */
    init {
        this.temperature = FloatEntity()
        sky = WeatherSky()
        wind = Wind()
        water = Water()
        humidity = FloatEntity()
        feelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)
        dewPoint = DewPoint(temperature, humidity)
        pressure = Pressure()
        visibility = SmartVisibility()
        visibility.sky = sky
        ultraVioletIndex = IntEntity()
        updateTime = LongEntity()
    }

    /**
     * Resets the flag first, then recomputes each derived part from the current raw values.
     */
    private fun validate() {
        myIsValid = true
        feelsLikeTemperature.validate()
        visibility.validate()
        dewPoint.validate()
    }

    /**
     * Does nothing while valid, so several apply calls after one batch of changes dispatch only
     * one event; the event itself is null.
     */
    fun apply() {
        if (myIsValid) return
        validate()
        onChange.dispatch(null)
    }

    /**
     * Resets only the raw values; the derived parts are refreshed at the next apply. providerId,
     * stationId, error, link and the expired flag are left unchanged.
     */
    fun clear() {
        invalidate()
        temperature.clear()
        feelsLikeTemperature.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        visibility.raw.clear()
        ultraVioletIndex.clear()
        source = null
        updateTime.clear()
        have = false
        originalWeather.clear()
    }

    /**
     * Apart from originalWeather, the clone shares every entity instance with this object, so
     * changing a value through the clone also changes the original. The clone gets its own
     * onChange dispatcher.
     */
    public override fun clone(): Any {
        val newInstance = MomentWeather()
        newInstance.temperature = temperature
        newInstance.feelsLikeTemperature = feelsLikeTemperature
        newInstance.sky = sky
        newInstance.wind = wind
        newInstance.water = water
        newInstance.humidity = humidity
        newInstance.pressure = pressure
        newInstance.dewPoint = dewPoint
        newInstance.visibility = visibility
        newInstance.ultraVioletIndex = ultraVioletIndex
        newInstance.source = source
        newInstance.updateTime = updateTime
        newInstance.error = error
        newInstance.providerId = providerId
        newInstance.stationId = stationId
        newInstance.link = link
        newInstance.have = have
        newInstance.isExpired = isExpired
        newInstance.isLimited = isLimited
        newInstance.myIsValid = myIsValid
        newInstance.originalWeather = originalWeather.clone() as MomentWeatherOriginal
        return newInstance
    }

    fun getError(): RsError? {
        return error
    }

    fun getSource(): String? {
        return source
    }

    fun invalidate() {
        myIsValid = false
    }

    fun isExpired(): Boolean {
        return isExpired
    }

    fun isSubstituted(): Boolean {
        return originalWeather.source != null
    }

    /**
     * A null argument clears everything. Otherwise each part reflects its own sub-object, and the
     * provider and station ids are read from their "id" keys.
     */
    fun readJson(json: JsonObject?) {
        invalidate()
        if (json == null) {
            clear()
            return
        }
        temperature.reflectJson(JsonHelper.getObject(json, "temperature"))
        feelsLikeTemperature.customValue.reflectJson(JsonHelper.getObject(json, "feelsLike"))
        sky.reflectJson(JsonHelper.getObject(json, "sky"))
        wind.reflectJson(JsonHelper.getObject(json, "wind"))
        water.reflectJson(JsonHelper.getObject(json, "water"))
        humidity.reflectJson(JsonHelper.getObject(json, "humidity"))
        pressure.reflectJson(JsonHelper.getObject(json, "pressure"))
        visibility.raw.reflectJson(JsonHelper.getObject(json, "visibility"))
        ultraVioletIndex.reflectJson(JsonHelper.getObject(json, "ultraVioletIndex"))
        updateTime.reflectJson(JsonHelper.getObject(json, "updateTime"))

        providerId = JsonHelper.getString(JsonHelper.getObject(json, "provider"), "id")
        stationId = JsonHelper.getString(JsonHelper.getObject(json, "station"), "id")
        have = !JsonHelper.instance.isEmptyObject(json)

        // Example: {"error":{"id":"x"}} has one key, so have becomes false and error is set;
        // adding "temperature" gives two keys, so have stays true. An error without an id throws
        // NullPointerException.
        val withError = json["error"] as? JsonObject != null
        error = null
        if (withError) {
            have = json.size > 1
            val errorJson = JsonHelper.getObject(json, "error")
            val id = JsonHelper.getString(errorJson, "id") ?: throw NullPointerException("id is null")
            val message = JsonHelper.getString(errorJson, "message")
            error = RsError(id, message)
        }
    }

    /**
     * Copies through the entities' own setters, keeping this object's instances. providerId, link,
     * originalWeather and the expired and limited flags are not copied, and the error is stored as
     * a new RsError.
     */
    fun setContent(w: MomentWeather) {
        invalidate()
        temperature.setNumber(w.temperature)
        feelsLikeTemperature.setContent(w.feelsLikeTemperature)
        sky.setContent(w.sky)
        wind.setContent(w.wind)
        water.setContent(w.water)
        humidity.setNumber(w.humidity)
        pressure.setContent(w.pressure)
        // Sky has already been copied above, so visibility is recomputed right away from the new
        // raw value and this object's sky.
        visibility.clear()
        visibility.raw.set(w.visibility.raw)
        visibility.validate()
        ultraVioletIndex.copyFrom(w.ultraVioletIndex)
        source = w.getSource()
        stationId = w.stationId
        updateTime.copyFrom(w.updateTime)
        have = w.have
        error = if (w.error != null) RsError(w.error!!) else null
    }

    /**
     * Stores a copy, so later changes to the caller's error object are not seen here.
     */
    fun setError(error: RsError) {
        this.error = RsError(error)
        invalidate()
    }


    fun setExpired(b: Boolean) {
        isExpired = b
        invalidate()
    }

    fun setSource(source: String?) {
        this.source = source
        invalidate()
    }

    /**
     * Prints only the parts that are provided, one per line, with sky and wind indented, and ends
     * with a blank line.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (!have) {
            sb.append("no weather")
            sb.append("\n")
        }
        if (temperature.isProvided) {
            if (java.lang.Float.isNaN(temperature.value)) Logger.warn("nan")
            sb.append("temperature: " + temperature.value.roundToInt())
            sb.append("\n")
        }
        if (feelsLikeTemperature.isProvided) {
            sb.append("feels like: " + feelsLikeTemperature.value.roundToInt())
            sb.append("\n")
        }
        if (sky.isProvided) {
            sb.append("sky:\n" + TextUtil.indent("" + sky))
            sb.append("\n")
        }
        if (wind.isProvided) {
            sb.append("wind:\n" + TextUtil.indent("" + wind))
            sb.append("\n")
        }
        if (water.isProvided) {
            sb.append("water: " + water)
            sb.append("\n")
        }
        if (humidity.isProvided) {
            sb.append("humidity: " + humidity)
            sb.append("\n")
        }
        if (pressure.isProvided) {
            sb.append("pressure: " + pressure)
            sb.append("\n")
        }
        if (dewPoint.isProvided) {
            sb.append("dew point: " + dewPoint)
            sb.append("\n")
        }
        if (visibility.raw.isProvided) {
            sb.append("visibility: " + visibility.raw)
            sb.append("\n")
        }

        if (ultraVioletIndex.isProvided) {
            sb.append("uv:" + ultraVioletIndex)
            sb.append("\n")
        }
        if (error != null) {
            sb.append("error: " + error)
            sb.append("\n")
        }
        if (source != null) {
            sb.append("source: " + source)
            sb.append("\n")
        }
        if (updateTime.isProvided) {
            sb.append("update time:" + updateTime)
            sb.append("\n")
        }
        sb.append("\n")
        return sb.toString()
    }

    /**
     * The link is written only when present. Provider and station are wrapped as objects under
     * "id", matching what readJson reads; error, source and expiry are not written.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        link?.let { map.put("link", it.toJsonObject()) }

        JsonHelper.putObject(map, "sky", sky.toJsonObject())
        JsonHelper.putObject(map, "temperature", temperature.toJsonObject())
        JsonHelper.putObject(map, "wind", wind.toJsonObject())
        JsonHelper.putObject(map, "water", water.toJsonObject())
        JsonHelper.putObject(map, "humidity", humidity.toJsonObject())
        JsonHelper.putObject(map, "pressure", pressure.toJsonObject())
        JsonHelper.putObject(map, "visibility", visibility.raw.toJsonObject())
        JsonHelper.putObject(map, "ultraVioletIndex", ultraVioletIndex.toJsonObject())
        JsonHelper.putObject(map, "updateTime", updateTime.toJsonObject())
        JsonHelper.putObject(map, "provider", KeyedStringEntity(providerId, "id").toJsonObject())
        JsonHelper.putObject(map, "station", KeyedStringEntity(stationId, "id").toJsonObject())
    }

    fun dispose() {

    }
}
