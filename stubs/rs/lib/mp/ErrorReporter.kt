package rs.lib.mp

import app.log.Logger

/**
 * Crash-report values and non-fatal errors. Stand-in for the crash reporting service: the values
 * are kept in a map and each report is logged with them.
 */
object ErrorReporter {
    @JvmField
    val instance = this

    @JvmField
    val reporter = this

    @JvmStatic
    val values = LinkedHashMap<String, String?>()

    @JvmStatic
    fun setString(key: String, value: String?) {
        values[key] = value
    }

    @JvmStatic
    fun putValue(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun setParam(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun setCustomKey(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun setLong(key: String, value: Long) = setString(key, value.toString())

    @JvmStatic
    fun setInt(key: String, value: Int) = setString(key, value.toString())

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())

    @JvmStatic
    fun setDouble(key: String, value: Double) = setString(key, value.toString())

    @JvmStatic
    fun setFloat(key: String, value: Float) = setString(key, value.toString())

    @JvmStatic
    fun report(error: Throwable) {
        Logger.log("ErrorReporter", "$error, values=$values")
    }

    @JvmStatic
    fun logException(error: Throwable) = report(error)

    @JvmStatic
    fun recordException(error: Throwable) = report(error)

    @JvmStatic
    fun reportException(error: Throwable) = report(error)
}
