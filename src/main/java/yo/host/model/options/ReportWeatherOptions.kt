package yo.host.model.options

import android.content.Context
import android.content.SharedPreferences
import app.core.RsSystemContext

/**
 * The weather report's options, kept in the app's preferences: how many reports were sent, how
 * long a reported weather is kept, and whether the report button shows.
 */
object ReportWeatherOptions {
    private const val REPORT_COUNT = "reportWeather.count"
    private const val KEEP_WEATHER_MS = "reportWeather.keepWeatherMs"
    private const val SHOW_BUTTON = "reportWeather.showButton"

    /**
     * The same "app" preferences file that YoHost.Preferences reads. It is looked up on each
     * access and needs RsSystemContext to be initialised first.
     */
    private val preferences: SharedPreferences
        get() = RsSystemContext.geti().context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Returns 0 when no report has been counted yet.
     */
    fun getReportCount(): Long = preferences.getLong(REPORT_COUNT, 0L)

    fun setReportCount(value: Long) {
        // apply() writes to disk later, but a read right after it already sees the new value.
        preferences.edit().putLong(REPORT_COUNT, value).apply()
    }

    /** One hour unless the user chose another time. */
    fun getKeepWeatherMs(): Long = preferences.getLong(KEEP_WEATHER_MS, 3600000L)

    fun setKeepWeatherMs(value: Long) {
        preferences.edit().putLong(KEEP_WEATHER_MS, value).apply()
    }

    /**
     * Returns the caller's default when the user never set a value.
     */
    fun isShowWeatherReportButton(default: Boolean): Boolean = preferences.getBoolean(SHOW_BUTTON, default)

    fun setShowWeatherReportButton(value: Boolean) {
        preferences.edit().putBoolean(SHOW_BUTTON, value).apply()
    }
}
