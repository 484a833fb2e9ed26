package rs.lib.mp.time

/**
 * A time pattern in the letters of java.text.SimpleDateFormat ("H:mm:ss").
 */
class TimeFormat private constructor(val pattern: String) {
    companion object {
        fun create(pattern: String) = TimeFormat(pattern)
    }
}
