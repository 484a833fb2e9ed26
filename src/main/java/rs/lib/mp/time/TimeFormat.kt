package rs.lib.mp.time

/**
 * A time pattern in the letters of java.text.SimpleDateFormat ("H:mm:ss").
 */
class TimeFormat private constructor(val pattern: String) {
    companion object {
        fun create(pattern: String) = TimeFormat(pattern)

        /** An ISO time ("2024-05-01T12:00:00Z", or with a fraction of a second) in ms; 0 for unreadable text. */
        fun parseIsoMillis(iso: String): Long {
            val dot = iso.indexOf('.')
            if (dot < 0) return TimeUtil.parseJsonDate(iso)
            // Fraction digits are fitted to milliseconds: ".5Z" gives 500 and ".123456Z" gives
            // 123; the seconds are parsed without the fraction.
            val millis = iso.substring(dot + 1).trimEnd('Z').padEnd(3, '0').take(3).toLongOrNull() ?: 0L
            return TimeUtil.parseJsonDate(iso.substring(0, dot) + "Z") + millis
        }
    }
}
