package rs.lib.mp

import app.log.Logger

/**
 * Crash-report values and non-fatal errors. Stand-in for the crash reporting service: the values
 * are kept in a map and each report is logged with them.
 */
object ErrorReporter {
    @JvmStatic
    val values = LinkedHashMap<String, String?>()

    @JvmStatic
    fun setString(key: String, value: String?) {
        values[key] = value
    }

    @JvmStatic
    fun setLong(key: String, value: Long) = setString(key, value.toString())

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())

    @JvmStatic
    fun report(error: Throwable) {
        Logger.log("ErrorReporter", "$error, values=$values")
    }
}
