/*
 * Carries a WeatherReport from start to doWork through WorkManager input Data and turns it into
 * one GET request on the weather API endpoint. start writes every field under the companion's
 * keys, and doWork reads them back and uses the same keys as query parameter names. Coordinates
 * and accuracy left as NaN are left out of the query, and so is a null place id. An HTTP error or
 * an IOException makes WorkManager retry, and success ends the work.
 */
package yo.host.worker

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.log.Logger
import app.res.weather.server.api.WeatherApi
import okhttp3.HttpUrl.Companion.toHttpUrl
import rs.lib.mp.network.OkHttpClientProvider
import okhttp3.Request
import java.io.IOException

/**
 * Sends a weather report to the weather server in the background ("request=report"); a failed
 * send is tried again later, as WorkManager's back-off allows. One report is pending at a time.
 */
class ReportWeatherWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val data = inputData
        // Missing keys read as false or 0, so rain, gmt and expirationAgeMs are always sent.
        val url = WeatherApi.endpoint.url.toHttpUrl().newBuilder()
            .addQueryParameter("request", "report")
            .addQueryParameter("rain", data.getBoolean(RAIN, false).toString())
            .addQueryParameter("gmt", data.getLong(GMT, 0L).toString())
            .addQueryParameter("expirationAgeMs", data.getLong(EXPIRATION_AGE_MS, 0L).toString())
        for (key in arrayOf(LATITUDE, LONGITUDE, ALTITUDE)) {
            val value = data.getDouble(key, Double.NaN)
            // NaN marks an unset coordinate: a report with only a locationId and NaN lat, lon and
            // alt sends just request, rain, gmt, expirationAgeMs and location.
            if (!value.isNaN()) url.addQueryParameter(key, value.toString())
        }
        val accuracy = data.getFloat(ACCURACY, Float.NaN)
        if (!accuracy.isNaN()) url.addQueryParameter(ACCURACY, accuracy.toString())
        data.getString(LOCATION_ID)?.let { url.addQueryParameter(LOCATION_ID, it) }
        return try {
            // use closes the response whatever the outcome.
            OkHttpClientProvider.client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
                Logger.log("ReportWeatherWorker", "HTTP " + response.code)
                // Any non-2xx status, for example 503, is treated as a failure to retry rather
                // than a final one.
                if (response.isSuccessful) Result.success() else Result.retry()
            }
        } catch (e: IOException) {
            Logger.log("ReportWeatherWorker", "failed: $e")
            Result.retry()
        }
    }

    companion object {
        /**
         * The unique work name that start and cancel share.
         */
        private const val WORK_NAME = "reportWeather"
        private const val RAIN = "rain"
        private const val GMT = "gmt"
        private const val EXPIRATION_AGE_MS = "expirationAgeMs"
        private const val LATITUDE = "lat"
        private const val LONGITUDE = "lon"
        private const val ALTITUDE = "alt"
        private const val ACCURACY = "accuracy"
        private const val LOCATION_ID = "location"

        /** Sends the report in place of one still pending. */
        @JvmStatic
        fun start(context: Context, report: WeatherReport) {
            val data = Data.Builder()
                .putBoolean(RAIN, report.isRain)
                .putLong(GMT, report.gmt)
                .putLong(EXPIRATION_AGE_MS, report.expirationAgeMs)
                .putDouble(LATITUDE, report.latitude)
                .putDouble(LONGITUDE, report.longitude)
                .putDouble(ALTITUDE, report.altitude)
                .putFloat(ACCURACY, report.accuracy)
                .putString(LOCATION_ID, report.locationId)
                .build()
            val request = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java).setInputData(data).build()
            // REPLACE cancels the pending or running report of this name and queues this one.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /** Drops the pending report, if any. */
        @JvmStatic
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
