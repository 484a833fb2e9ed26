package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Times are epoch milliseconds. A "local" time is the wall-clock time of a zone written as if it
 * were GMT: gmt + timeZone hours.
 */
object TimeUtil {
    const val DAY_MS = 86400000L

    @JvmStatic
    fun getNowGmt(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getCurrentGmtTime(): Long = getNowGmt()

    @JvmStatic
    fun getCurrentGmt(): Long = getNowGmt()

    @JvmStatic
    fun now(): Long = getNowGmt()

    @JvmStatic
    fun milli(): Long = getNowGmt()

    @JvmStatic
    fun currentTimeMillis(): Long = getNowGmt()

    /** 0 stands for a time that is not set. */
    @JvmStatic
    fun isUndefined(time: Long): Boolean = time == 0L

    @JvmStatic
    fun gmtToLocal(gmt: Long, timeZone: Float): Long = gmt + (timeZone * 3600000f).toLong()

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * 3600000f).toLong()

    @JvmStatic
    fun getLocalNow(timeZone: Float): Long = gmtToLocal(getNowGmt(), timeZone)

    /**
     * floorDiv rounds down for times before the epoch too: -1 gives -86400000, not 0.
     */
    @JvmStatic
    fun floorToDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun getDayStart(time: Long): Long = floorToDay(time)

    @JvmStatic
    fun getDayIndex(time: Long): Long = Math.floorDiv(time, DAY_MS)

    @JvmStatic
    fun getDayDelta(t1: Long, t2: Long): Long = dayDelta(t1, t2)

    /**
     * Negative values and those above 9 are not padded: 7 gives "07", -7 gives "-7".
     */
    @JvmStatic
    fun formatTwoDigits(value: Int): String = if (value in 0..9) "0$value" else value.toString()

    @JvmStatic
    fun formatDateTime(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    @JvmStatic
    fun formatTimestamp(time: Long): String = format("yyyy-MM-dd HH:mm:ss.SSS", time)

    @JvmStatic
    fun formatReadable(time: Long): String = if (isUndefined(time)) "undefined" else formatDateTime(time)

    @JvmStatic
    fun formatJsonDate(time: Long): String = format(JSON_DATE, time)

    /** A JSON date ("2024-05-01T12:00:00Z") in ms; 0 for null or unreadable text. */
    @JvmStatic
    fun parseJsonDate(text: String?): Long {
        if (text == null) return 0L
        return try {
            // parse(String) reads from the start of the text and may ignore trailing text; a text
            // that does not match throws ParseException.
            dateFormat(JSON_DATE).parse(text)?.time ?: 0L
        } catch (e: java.text.ParseException) {
            0L
        }
    }

    private const val JSON_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    private fun dateFormat(pattern: String): SimpleDateFormat {
        // Locale.US keeps digits and month names fixed; the GMT zone adds no offset, so a local
        // time prints as its wall-clock time.
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format
    }

    /**
     * A new SimpleDateFormat for each call, as instances of that class must not be shared across
     * threads.
     */
    private fun format(pattern: String, time: Long): String = dateFormat(pattern).format(Date(time))

    @JvmStatic
    fun getGmtNow(): Long = getNowGmt()

    @JvmStatic
    fun getCurrentTime(): Long = getNowGmt()

    @JvmStatic
    fun currentTimeMs(): Long = getNowGmt()

    @JvmStatic
    fun isUnset(time: Long): Boolean = isUndefined(time)

    @JvmStatic
    fun isNaN(time: Long): Boolean = isUndefined(time)

    @JvmStatic
    fun isMissing(time: Long): Boolean = isUndefined(time)

    /** Whole hours since the epoch. */
    @JvmStatic
    fun toHours(time: Long): Long = Math.floorDiv(time, 3600000L)

    /** Hour of the day, 0..23. */
    @JvmStatic
    fun getHours(time: Long): Int = (Math.floorMod(time, DAY_MS) / 3600000L).toInt()

    /** Whole days from the day of t2 to the day of t1. */
    @JvmStatic
    fun dayDelta(t1: Long, t2: Long): Long = getDayIndex(t1) - getDayIndex(t2)

    /** Start of today in the zone, as a local time. */
    @JvmStatic
    fun localTodayStart(timeZone: Float): Long = floorToDay(getLocalNow(timeZone))

    /** Month of the year, 0 for January. */
    @JvmStatic
    fun getMonthIndex(time: Long): Int = calendar(time).get(java.util.Calendar.MONTH)

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = calendar(time).get(java.util.Calendar.DAY_OF_MONTH)

    @JvmStatic
    fun formatTime(time: Long): String = format("HH:mm:ss", time)

    @JvmStatic
    fun formatGmt(time: Long): String = formatReadable(time)

    @JvmStatic
    fun gmtToString(time: Long): String = formatReadable(time)

    @JvmStatic
    fun timeToString(time: Long): String = formatReadable(time)

    /** A time written by formatTimestamp in ms; 0 for null or unreadable text. */
    @JvmStatic
    fun parseTimestamp(text: String?): Long =
        text?.let { dateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(it, java.text.ParsePosition(0))?.time } ?: 0L

    /** Minutes the app's clock is set off the system clock: none, the app keeps the system's time. */
    @JvmStatic
    fun getOffsetMinutes(): Int = 0

    /** Whether the locale writes this time of day with an AM or PM marker (a 12-hour clock). */
    @JvmStatic
    fun isAmPm(locale: Locale, time: Long): Boolean {
        // Formatted in GMT, so the hour checked is the one the time holds as written.
        val format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale)
        format.timeZone = TimeZone.getTimeZone("GMT")
        val text = format.format(Date(time))
        // Empty markers are skipped, as every text contains the empty string.
        return java.text.DateFormatSymbols.getInstance(locale).amPmStrings.any { it.isNotEmpty() && text.contains(it) }
    }

    private fun calendar(time: Long): java.util.Calendar {
        // GMT matches the formatting, so month and day are those of the time as written.
        val calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
        calendar.timeInMillis = time
        return calendar
    }
}
