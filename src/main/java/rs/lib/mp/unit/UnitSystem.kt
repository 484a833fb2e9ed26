/*
 * Settings map each aspect name to a unit code; formatValue looks that unit up, and format
 * converts from the base unit, rounds, and adds the symbol from UnitSymbols on request. One
 * process-wide current system, by default °C, hPa, m/s and km, is read with current and replaced
 * with setCurrent.
 */
package rs.lib.mp.unit

import kotlin.math.roundToInt

/**
 * Converts and formats values kept in base units (temperature °C, pressure hPa, wind speed m/s,
 * distance m) into the units chosen for each aspect.
 */
class UnitSystem(private val settings: Settings) {
    class Settings(
        private val units: Map<String, String>,
        private val pressureMode: String = "station",
        private val degreeHidden: Boolean = false,
    ) {
        fun unit(aspect: String): String? = units[aspect]
        fun pressureMode(): String = pressureMode
        fun isDegreeHidden(): Boolean = degreeHidden
    }

    fun settings(): Settings = settings

    fun formatValue(aspect: String, value: Float, addSymbol: Boolean): String =
        format(aspect, value, addSymbol, settings.unit(aspect))

    fun format(aspect: String, value: Float, addSymbol: Boolean, unit: String?): String {
        // NaN gives "?" before the unit is looked up, so even an aspect without a unit prints "?".
        if (value.isNaN()) return "?"
        // An aspect missing from the settings throws here.
        val u = unit ?: throw IllegalArgumentException("No unit for $aspect")
        val converted = convert(value, u)
        // One decimal for inHg always, and for km below 10: 2500 m is 2.5 km and shows "2.5",
        // 12400 m is 12.4 km and shows "12"; String.format uses the default locale's decimal mark.
        val decimals = if (u == "inhg" || (u == "km" && converted < 10)) 1 else 0
        val text = if (decimals == 0) converted.roundToInt().toString() else String.format("%.1f", converted)
        return if (addSymbol) "$text ${UnitSymbols.symbolFor(u)}" else text
    }

    private fun convert(value: Float, unit: String): Float = when (unit) {
        "c", "hpa", "mps", "m" -> value
        "f" -> value * 9 / 5 + 32
        "mm" -> value * 0.750062f
        "inhg" -> value * 0.02953f
        "kph" -> value * 3.6f
        "mph" -> value * 2.23694f
        "kn" -> value * 1.94384f
        "km" -> value / 1000
        "mile" -> value / 1609.344f
        "foot" -> value * 3.28084f
        else -> throw IllegalArgumentException("Unknown unit $unit")
    }

    companion object {
        private var current = UnitSystem(Settings(mapOf(
            "temperature" to "c", "pressure" to "hpa", "wind_speed" to "mps", "distance" to "km")))

        @JvmStatic
        fun current(): UnitSystem = current

        @JvmStatic
        fun setCurrent(system: UnitSystem) {
            current = system
        }
    }
}
