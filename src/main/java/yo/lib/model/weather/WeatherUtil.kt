/*
 * Turns a MomentWeather moment into display strings: the sky description, temperatures, dew point,
 * humidity, pressure, wind, visibility and the age of the data. Most formatters first check
 * weather.have, the error of the part they show and often isExpired, and return "?" or "" when the
 * check fails. Past that check, numbers go through UnitSystem.current() and labels through
 * Localizer. The update-time text is built from getWeatherAgeSec, isUpdatedJustNow and a title
 * picked by the data source. Wind bearings map onto 8 or 16 compass sectors, and rain rates map
 * onto the intensity strings that compareIntensity ranks.
 */
package yo.lib.model.weather

import app.data.entity.FloatEntity
import app.log.Logger
import rs.lib.mp.locale.Localizer
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.unit.UnitSymbols
import rs.lib.mp.unit.UnitSystem
import rs.lib.time.TimeFormatter
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

object WeatherUtil {
    /**
     * Width of one 16-point compass sector, 22.5 degrees; half of it, 11.25, is the offset that
     * formatWindDirection uses for sector edges.
     */
    private const val WIND_SECTOR_DEGREES = 360 / 16F
    /**
     * Placeholder used by formatFeelsLike; the other temperature formatters return a literal "?".
     */
    const val TEMPERATURE_UNKNOWN = "?"

    @JvmStatic
    fun compareIntensity(value1: String?, value2: String?): Int {
        // Positive when value1 is the stronger intensity; null and unknown strings both rank 0, so
        // "heavy" against null gives 3 - 0 = 3.
        return getIntensityInt(value1) - getIntensityInt(value2)
    }

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val sky = weather.sky
        val description = sky.description
        var text: String
        // Expiry is not checked here, so an expired moment still shows its description as long as
        // it has no error.
        if (description.error == null && weather.have) {
            // A description with neither an error nor a value is treated as a broken state and
            // throws.
            text = description.value ?: throw IllegalStateException("param.value is null")
            if (!description.noTranslate) {
                // The lookup is keyed by the raw description text; with no entry, or with
                // noTranslate set, the raw text is shown as is.
                val locale = SkyDescriptionLocale.get(text)
                if (locale != null) {
                    text = locale
                }
            }
        } else {
            text = Localizer.translate("Description") + " ?"
        }
        return text
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val part = weather.dewPoint
        var result = Localizer.translate("Dew point")
        // Unlike feels-like and humidity, dew point is also hidden once the moment has expired.
        if (part.error != null || !weather.have || weather.isExpired()) {
            return "$result ?"
        }
        var text = UnitSystem.current().formatValue("temperature", part.value, false)
        // The degree sign is appended here rather than a unit symbol, so the result looks like
        // "Dew point 12°".
        text += "°"
        return "$result $text"
    }

    /**
     * Formatted feels like temperature.
     * `Feels like ?` or `Feels like -25°`
     */
    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        var result = Localizer.translate("Feels like") + " "
        val part = weather.feelsLikeTemperature
        var value: String
        // Expiry is not checked, so an expired moment without an error still shows its feels-like
        // value.
        if (part.error != null || !weather.have) {
            value = TEMPERATURE_UNKNOWN
        } else {
            value = UnitSystem.current().formatValue("temperature", part.getValue(), false)
            value += "°"
        }
        result += value
        return result
    }

    /**
     * "Forecast from NWS"
     */
    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        // Any provider id not listed yields an empty string; at most one branch can match.
        var result = ""
        if ("yrno" == providerId) {
            result = Localizer.translateFormat("Forecast from {0}", "MET Norway")
        }
        if ("nws" == providerId) {
            result = Localizer.translateFormat("Forecast from {0}", "NWS")
        }
        if ("owm" == providerId) {
            result = Localizer.translateFormat("Forecast from {0}", "OWM")
        }
        if ("foreca" == providerId) {
            result = Localizer.translateFormat("Forecast from {0}", "Foreca")
        }
        return result
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val humidityPart = weather.humidity
        val humidityValue: String;
        if (humidityPart.error == null && weather.have) {
            // NaN without an error is logged along with the whole moment but still shows "?", so
            // the screen keeps working.
            if (humidityPart.value.isNaN()) {
                Logger.log("weather", weather.toString())
                Logger.error(IllegalStateException("Humidity is null"))
                humidityValue = "?"
            } else {
                // Humidity is held as a fraction: 0.734 becomes 73.4, rounds to 73 and shows as
                // "73%".
                humidityValue = (humidityPart.value * 100).roundToInt().toString() + "%"
            }
        } else {
            humidityValue = "?"
        }
        return "${Localizer.translate("Humidity") } $humidityValue"
    }

    /**
     * Formatted pressure in current unit.
     */
    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressureRaw = weather.pressure
        var pressureValue = pressureRaw.value
        // In sea mode the sea-level value replaces the station value; no have or error check is
        // done before formatting.
        if (UnitSystem.current().settings().pressureMode() == "sea") {
            pressureValue = pressureRaw.valueSea
        }
        return UnitSystem.current().formatValue("pressure", pressureValue, true)
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        // Same guard as formatWindDirection(weather); here a variable direction gives "" instead
        // of the translated "Variable".
        if (!weather.have || weather.isExpired() || wind.error != null) {
            return ""
        }
        val direction = wind.direction
        // Short names in 8-point mode, so only N, NE, E and so on appear.
        return if (direction.variable) "" else formatWindDirection(direction.value, true, false)
    }

    /**
     * Formatted wind direction.
     * `""` - no wind direction, empty string
     * `Variable`
     * `N-W`
     */
    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        if (!weather.have || weather.isExpired() || wind.error != null) {
            return ""
        }
        val direction = wind.direction
        return if (direction.variable) Localizer.translate("Variable") else formatWindDirection(
            direction.value, true, false
        )
    }

    /**
     * Formatted wind speed.
     *
     *  * `?` - missing, have = false
     *  * `Calm` - below threshold
     *  * `0-4 m/s`
     *
     */
    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind = weather.wind
        val speedMs = wind.speed.value
        if (!weather.have || weather.isExpired() || wind.error != null) {
            return "?"
        }
        // Calm is checked before the speed number, so a calm wind shows the label whatever speed
        // it carries.
        if (wind.speed.calm) {
            return Localizer.translate("Calm")
        }
        // Sign is dropped from speed and gusts, so only their magnitudes are shown.
        var result = UnitSystem.current().formatValue("wind_speed", abs(speedMs), false)
        var gusts = wind.gustsSpeed.value
        if (!gusts.isNaN()) {
            gusts = abs(gusts)
            // Gusts form a range only if they differ from the speed by more than 0.01 and still
            // differ once formatted: a speed of 3 with gusts of 7 gives "3-7", while gusts of
            // 3.004 add nothing.
            if (abs(abs(speedMs) - gusts) > 0.01) {
                val textGusts = UnitSystem.current().formatValue("wind_speed", gusts, false)
                if (textGusts != result) {
                    result += "-$textGusts"
                }
            }
        }
        // Throws when the settings hold no wind speed unit.
        val unit = UnitSystem.current().settings().unit("wind_speed")
            ?: throw IllegalStateException("Required value was null.")
        return "$result ${UnitSymbols.symbolFor(unit)}"
    }

    /**
     * Formatted temperature of the moment.
     */
    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: MomentWeather, addUnitSymbol: Boolean, forceDegree: Boolean = false): String {
        // Uses the moment's main temperature entity; formatTemperature(weather, tem, ...) takes
        // any other entity with the same checks.
        return formatTemperature(weather, weather.temperature, addUnitSymbol, forceDegree)
    }

    /**
     * Formatted moment update time.
     * Examples:
     * `Updated\: 4 min ago`
     * `Updated\: just now`
     * `Observed\: just now`
     * `Forecast issued\: 2 hr ago`
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, isChance: Boolean): String {
        val title = formatUpdateTimeTitle(weather, isChance)
        val data = formatUpdateTimeWhen(weather)
        var result: String
        // The colon is added only before "Just now". This gives "Updated: just now" but "Updated 4
        // min ago" and "Updated ?".
        if (getWeatherAgeSec(weather) != -1L && isUpdatedJustNow(weather)) {
            result = "$title: "
        } else {
            result = "$title "
        }
        result += data
        return result
    }

    /**
     * Title for the update time, depending on the weather source.
     */
    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, isChance: Boolean): String {
        var fallbackTimeLabel = ""
        val s = weather.getSource()
        // Only two cases differ from "Updated": current data from a known, unsubstituted station
        // reads "Observed", and forecast data reads "Forecast issued".
        if (s == "current") {
            fallbackTimeLabel = Localizer.translate("Observed")
            if (weather.stationId == null || weather.isSubstituted()) {
                fallbackTimeLabel = Localizer.translate("Updated")
            }
        }
        else if (s == "nowcasting" && isChance) {
            fallbackTimeLabel = Localizer.translate("Updated")
        }
        else if (s == "forecast") {
            fallbackTimeLabel = Localizer.translate("Forecast issued")
        }
        else fallbackTimeLabel = Localizer.translate("Updated")
        return fallbackTimeLabel
    }

    @JvmStatic
    fun formatUpdateTimeWhen(weather: MomentWeather): String {
        val timeSec = getWeatherAgeSec(weather)
        var data = "?"
        // -1 means no update time, which shows "?"; otherwise the age in seconds is phrased as
        // time ago.
        if (timeSec != -1L) {
            data = TimeFormatter.formatTimeAgo(timeSec.toFloat(), false)
            // Any age up to 60 seconds is replaced by "Just now".
            if (isUpdatedJustNow(weather)) {
                data = Localizer.translate("Just now")
            }
        }
        return data
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val visibilityPart = weather.visibility.raw
        var visibility = Localizer.translate("Visibility")
        if (visibilityPart.error != null || !weather.have) {
            return "$visibility ?"
        }
        visibility += " "
        // Unlimited visibility skips the distance and the unit choice entirely.
        if (visibilityPart.isUnlimited()) {
            visibility += Localizer.translate("Unlimited")
        }
        else {
            val distance = visibilityPart.distance
            var unit = UnitSystem.current().settings().unit("distance")
            // Short distances switch to the smaller unit of the same system, miles to feet and km
            // to metres; any other unit setting is kept.
            if (distance < 2000) {
                if (unit == "mile") {
                    unit = "foot"
                }
                else if (unit == "km") {
                    unit = "m"
                }
            }
            visibility += UnitSystem.current().format("distance", distance, true, unit)
        }
        return visibility
    }

    @JvmStatic
    private fun getIntensityInt(value: String?): Int {
        // Null and any unknown string both rank 0, the same as no intensity.
        if (value == null) return 0
        when (value) {
            "light" -> {
                return 1
            }
            "regular" -> {
                return 2
            }
            "heavy" -> {
                return 3
            }
            else -> {
                return 0
            }
        }
    }

    /**
     * Weather moment age in seconds.
     */
    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val time = weather.updateTime.longValue
        // An update time of 0 means none was set, reported as -1 so callers can tell it apart from
        // an age of zero.
        if (time == 0L) {
            return -1
        }
        // Milliseconds are divided into seconds and floored: 90500 ms gives 90. An update time in
        // the future gives a negative age and is clamped to 0.
        val result = floor((TimeUtil.milli() - time) / 1000f).toLong()
        if (result > 0) {
            return result
        }
        return 0
    }

    @JvmStatic
    fun isUpdatedJustNow(weather: MomentWeather): Boolean {
        val ageSec = getWeatherAgeSec(weather)
        // The bound is inclusive, so an age of exactly 60 seconds still counts as just now.
        return ageSec <= 60
    }

    /**
     * Converts rate to 'light', 'regular' or 'heavy'
     */
    @JvmStatic
    fun mapRainRateToIntensity(rate: Float?): String? {
        // A null rate throws through !!, while NaN means no rate and gives no intensity.
        if (rate!!.isNaN()) return null
        var r: Float = rate
        if (r < 0) {
            Logger.info("rate < 0")
            r = 0f
        }
        // For example, 0.5 and 1 are light, 2.5 and 4 are regular, 4.1 is heavy, and 0 or a
        // clamped negative rate gives null.
        return if (r == 0f) null else if (r <= 1) "light" else if (r <= 4) "regular" else "heavy"
    }

    /**
     * Formatted temperature.
     * "?"
     * "-10.5°"
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, tem: FloatEntity, addUnitSymbol: Boolean, forceDegree: Boolean): String {
        // Expired, missing or failed data shows "?" before any unit work is done.
        if (!weather.have || weather.isExpired() || tem.error != null) {
            return "?"
        }
        return formatTemperature(tem.getValue(), addUnitSymbol, forceDegree)
    }

    /**
     * Converts value in °C to a string representation
     * for example "-6°"
     */
    @JvmStatic
    fun formatTemperature(value: Float, addUnitSymbol: Boolean, forceDegree: Boolean): String {
        // The setting that hides the degree sign is ignored when forceDegree is set; addUnitSymbol
        // replaces either choice with the full unit symbol.
        var deg = if (!forceDegree && UnitSystem.current().settings().isDegreeHidden()) "" else "°"
        if (addUnitSymbol) {
            val unit =
            UnitSystem.current().settings().unit("temperature") ?: error("Required value was null.")
            deg = UnitSymbols.symbolFor(unit)
        }
        return UnitSystem.current().formatValue("temperature", value, false) + deg
    }

    /**
     * Formatted wind direction.
     * "N"
     * "N-W"
     *
     * @param short format "N" instead of "North". Current locale may be used for better compatibility.
     */
    @JvmStatic
    fun formatWindDirection(dir: Float, short: Boolean, includeNotable: Boolean): String {
        // A NaN bearing means no direction and gives an empty string.
        if (dir.isNaN()) {
            return ""
        }
        // Without the notable points each of the 8 names covers the 45 degrees centred on its
        // bearing: the 16-point thresholds below, half a sector later.
        @Suppress("NAME_SHADOWING")
        val dir = if (includeNotable) dir else dir - WIND_SECTOR_DEGREES / 2
        val lang = Localizer.normalizeLanguage(Localizer.currentLanguage())
        var n = Localizer.translate("North")
        if (short) {
            // Short mode keeps the first letter of the translated word; the listed languages get
            // fixed short forms instead.
            n = n.substring(0, 1)
            if ("pl" == lang) {
                n = "N"
            }
            else if ("uk" == lang) {
                n = "Пн"
            }
        }
        var s = Localizer.translate("South")
        if (short) {
            s = s.substring(0, 1)
            if ("pl" == lang) {
                s = "S"
            }
            else if ("uk" == lang) {
                s = "Пд"
            }
        }
        var w = Localizer.translate("West")
        if (short) {
            w = w.substring(0, 1)
            if ("pl" == lang) {
                w = "W"
            }
            else if ("hu" == lang) {
                w = "NY"
            }
        }
        var e = Localizer.translate("East")
        if (short) {
            if ("pl" == lang) {
                e = "E"
            }
            e = e.substring(0, 1)
        }
        // North covers both ends of the circle: below 11.25 or above 348.75 after any shift.
        if (dir < WIND_SECTOR_DEGREES / 2 || dir > 360 - WIND_SECTOR_DEGREES / 2) {
            return n
        }
        // @formatter:off
        var dash = if (short) "" else "-"
        // @formatter:on

        if (includeNotable && dir < WIND_SECTOR_DEGREES * 1.5) {
            return "$n$dash$n$dash$e"
        }
        if (dir < WIND_SECTOR_DEGREES * 2.5) {
            return n + dash + e
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 3.5) {
            return "$e$dash$n$dash$e"
        }
        if (dir < WIND_SECTOR_DEGREES * 4.5) {
            return e
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 5.5) {
            return "$e$dash$s$dash$e"
        }
        if (dir < WIND_SECTOR_DEGREES * 6.5) {
            return "$s$dash$e"
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 7.5) {
            return "$s$dash$s$dash$e"
        }
        if (dir < WIND_SECTOR_DEGREES * 8.5) {
            return s
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 9.5) {
            return "$s$dash$s$dash$w"
        }
        if (dir < WIND_SECTOR_DEGREES * 10.5) {
            return s + dash + w
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 11.5) {
            return "$w$dash$s$dash$w"
        }
        if (dir < WIND_SECTOR_DEGREES * 12.5) {
            return w
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 13.5) {
            return "$w$dash$n$dash$w"
        }
        if (dir < WIND_SECTOR_DEGREES * 14.5) {
            return n + dash + w
        }
        if (includeNotable && dir < WIND_SECTOR_DEGREES * 15.5) {
            return "$n$dash$n$dash$w"
        }
        // In 8-point mode a shifted bearing above 326.25 falls back to north, which covers
        // original bearings from 337.5 up to 360.
        if (dir < WIND_SECTOR_DEGREES * 16.5) {
            return n
        }
        Logger.info("WindArrow, text not found for direction")
        return ""
    }
}
