/*
 * Gives the printed symbol for a unit code, such as "kph" to "km/h"; an unknown code comes back
 * unchanged.
 */
package rs.lib.mp.unit

object UnitSymbols {
    private val symbols = mapOf(
        "c" to "°C", "f" to "°F", "hpa" to "hPa", "mm" to "mmHg", "inhg" to "inHg",
        "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "kn" to "kn",
        "m" to "m", "km" to "km", "mile" to "mi", "foot" to "ft")

    fun symbolFor(unit: String): String = symbols[unit] ?: unit
}
