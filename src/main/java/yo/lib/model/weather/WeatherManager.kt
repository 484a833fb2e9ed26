/*
 * Coordinates weather loading for the app as a single shared instance: it picks a weather provider
 * for each request kind, tracks running load tasks and checks the results of weather downloads. A
 * provider is chosen in three steps: an explicit id set for "current" or "forecast", then the
 * first-home provider when firstHomeProviderIsDefault is true, then a fixed default. Setting
 * changes go through invalidate(), which marks the state dirty, and apply(), which then fires
 * onChange once. Download tasks report their start and finish here, so repeated successful
 * requests within a minute are reported and checked responses are passed to the cache. Most entry
 * points assert that they run on the main thread.
 */
package yo.lib.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.DebugFlags
import rs.lib.mp.ErrorReporter
import app.log.Logger
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileSystem
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskFinishEvent
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.url.UrlParameters
import rs.lib.mp.url.UrlUtil
import yo.lib.model.weather.cache.WeatherCache

/**
 * The constructor is private, so the companion's lazy instance is the only WeatherManager.
 */
class WeatherManager private constructor() {
    /**
     * Dirty flag set by invalidate() and cleared by apply(). Several invalidate() calls before one
     * apply() still produce a single onChange dispatch.
     */
    private var isInvalid = false

    var onNewTask = Signal<AnimationEvent>()

    @JvmField
    val onChange = Signal<AnimationEvent>()

    @JvmField
    val onWeatherTaskFinish = Signal<AnimationEvent?>()
    /**
     * Null until createFirstHomeWeatherProviders() or readJson() assigns it. It is read only when
     * firstHomeProviderIsDefault is true.
     */
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set

    @JvmField
    var firstHomeProviderIsDefault: Boolean = true

    /**
     * Weather load tasks that are running now. A task is added on launch and removed on finish.
     * Every access checks for the main thread.
     */
    private val taskPool = ArrayList<WeatherLoadTask>()

    val weatherCachePath: String = FileSystem.instance.getRootPath() + "/weather"
    /**
     * The getter checks for the main thread on every read, including the reads in
     * onUserWeatherChange and handleWeatherDownloadTaskFinish.
     */
    val cache = WeatherCache(weatherCachePath)
        get() {
            ThreadManager.getMainController().checkThread()
            return field
        }

    @JvmField
    val userWeather = UserWeather()

    // In the US only
    private var usaForecastProviderId: String = "nws"

    /**
     * Null means the user has made no explicit choice, so resolveProviderId() falls back to the
     * default rules.
     */
    private var currentProviderId: String? = null

    private var forecastProviderId: String? = null

    /**
     * Keys are normalized URLs with "citem" removed. Entries older than 60000 ms are dropped in
     * checkDuplicateAutoDownload, and entries for a key are dropped when a download of that key
     * fails.
     */
    private val successfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()

    /**
     * The cache is told that user weather is pending before invalidate() and apply(), so onChange
     * listeners see the cache already flagged.
     */
    private val onUserWeatherChange: EventListener<UserWeather?> = object : EventListener<UserWeather?> {
        override fun onEvent(event: UserWeather?) {
            cache.userWeatherPending()
            invalidate()
            apply()
        }
    }

    init {
        userWeather.onChange.add(this.onUserWeatherChange)
    }

    /**
     * Two URLs that differ only in "citem" count as the same request. A match is logged through
     * ErrorReporter and is never thrown, so the download still goes ahead. This method only reads
     * the history; successful requests are added in handleWeatherDownloadTaskFinish.
     */
    private fun checkDuplicateAutoDownload(url: String) {
        val citem = UrlParameters.getParameter(url, "citem")
        val parseURL = UrlUtil.instance.normalize(url)
        val key = UrlUtil.instance.removeParameter(parseURL, "citem")
        val gmtNow = TimeUtil.getCurrentGmtTime()

        val i = this.successfulServerRequestHistory.iterator()
        while (i.hasNext()) {
            val item = i.next()
            // remove old items (outdated)
            if (gmtNow - item.timestamp > 60000) {
                i.remove()
                continue
            }

            // Keys that contain "manual" anywhere are exempt, so repeated manual requests are not
            // reported.
            if (key == item.url && key.indexOf("manual") == -1) {
                ErrorReporter.instance.setParam("prev.timestamp", TimeUtil.formatTimestamp(item.timestamp))
                ErrorReporter.instance.setParam("prev.url", item.url)
                ErrorReporter.instance.setParam("prev.citem", item.citem)
                ErrorReporter.instance.setParam("url", key)
                ErrorReporter.instance.setParam("citem", citem)
                ErrorReporter.instance.setParam("gmtNow", TimeUtil.formatTimestamp(gmtNow))
                ErrorReporter.instance.logException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }

    /**
     * Returns true for tasks that did not succeed, so the caller still runs its failure handling.
     * Returns false only when a successful response has no "weather" object and the build is not a
     * debug build.
     */
    private fun validateDownloadTaskInput(task: WeatherDownloadTask): Boolean {
        if (!task.isSuccess()) {
            return true
        }

        // A successful task is expected to carry JSON; checkNotNull throws if it does not.
        val jsonData = checkNotNull(task.getJson()).jsonObject

        val weatherJson = JsonHelper.getObject(jsonData, "weather")
        if (weatherJson == null) {
            ErrorReporter.instance.setParam("json", jsonData.toString())
            ErrorReporter.instance.setParam("response.data", task.debugGetData())
            ErrorReporter.instance.setParam("url", task.getUrl())
            val e = IllegalStateException("weather is null")
            // Debug builds throw so that a malformed response stops execution. Release builds log
            // the error and reject the response instead.
            if (DebugFlags.isDebug) {
                throw e
            }
            ErrorReporter.instance.logException(e)
            return false
        }

        val url = task.getUrl()
        // Debug-only check of forecast intervals. A cloud value or precipitation intensity outside
        // the fixed sets throws. Missing values pass.
        if (DebugFlags.isDebug) {
            val requestId = task.request.requestId
            if ("forecast" == requestId) {
                val intervalsJson = JsonHelper.getArray(JsonHelper.getObject(weatherJson, "intervals"), "interval")
                if (intervalsJson != null) {
                    var i = 0
                    val l = intervalsJson.size
                    while (i < l) {
                        var value: String?
                        val intervalJson = intervalsJson[i] as JsonObject
                        val cloudsJson = JsonHelper.getObject(intervalJson, "sky/clouds")
                        value = JsonHelper.getString(cloudsJson, "value")
                        if (value != null
                                && value != "clear"
                                && value != "fair"
                                && value != "partlyCloudy"
                                && value != "mostlyCloudy"
                                && value != "overcast") {
                            throw RuntimeException("unexpected cloud value, value=\"" + value + "\"\n"
                                    + "url=" + url)
                        }

                        val precipitationJson = JsonHelper.getObject(intervalJson, "sky/precipitation")
                        if (precipitationJson != null) {
                            value = JsonHelper.getString(precipitationJson, "intensity")
                            if (value != null
                                    && value != "unknown"
                                    && value != "heavy"
                                    && value != "regular"
                                    && value != "light") {
                                throw RuntimeException("unexpected intensity value, value=\"" + value + "\"\n"
                                        + "url=" + url)
                            }
                        }

                        i++
                    }
                }
            }
        }

        return true
    }

    /**
     * Dispatches a null event, so listeners have to query the state themselves.
     */
    fun apply() {
        if (!this.isInvalid) return
        this.isInvalid = false
        this.onChange.dispatch(null)
    }

    /**
     * Only invalidates. The caller must call apply() for onChange to fire.
     */
    fun createFirstHomeWeatherProviders(id: String?): FirstHomeWeatherProviders? {
        this.firstHomeWeatherProviders = FirstHomeWeatherProviders(this, id)
        invalidate()
        return this.firstHomeWeatherProviders
    }

    /**
     * Returns the first task whose locationId and requestId match. A null providerId matches a
     * task of any provider.
     */
    fun findWeatherTask(
        locationId: String, requestId: String, providerId: String?
    ): WeatherLoadTask? {
        ThreadManager.getMainController().checkThread()
        for (task in this.taskPool) {
            val request = task.request
            if (request.locationId != locationId ||
                request.requestId != requestId) {
                continue
            }

            if (providerId != null && providerId != request.providerId) {
                continue
            }
            return task
        }
        return null
    }

    /**
     * Same values as CURRENT_PROVIDER_DEFAULT and FORECAST_PROVIDER_DEFAULT. Any request kind
     * other than "current", including "nowcasting", gets "yrno".
     */
    fun getDefaultProviderId(requestId: String): String {
        return if (requestId == "current") "metar" else "yrno"
    }

    /**
     * "nowcasting" always returns a fixed id. Request kinds other than "current", "forecast" and
     * "nowcasting" throw.
     */
    fun getProviderId(requestId: String): String? {
        ThreadManager.getMainController().checkThread()
        if (requestId == "current") {
            return this.currentProviderId
        }
        if (requestId == "forecast") return this.forecastProviderId
        if (requestId == "nowcasting") return "foreca-nowcasting"
        throw IllegalArgumentException("Unexpected requestId=" + requestId)
    }

    /**
     * Falls back to the name of the default provider when providerId is null or has no name.
     * Example: ("forecast", "xyz") gives "MET Norway", while ("forecast", "nws") gives "NWS".
     */
    fun getProviderName(requestId: String, providerId: String?): String? {
        val result = providerId?.let { getProviderName(it) }
        if (result != null) return result
        return getProviderName(this.getDefaultProviderId(requestId))
    }

    fun getUsaForecastProviderId(): String {
        ThreadManager.getMainController().checkThread()
        return this.usaForecastProviderId
    }

    /**
     * Steps in order: cancelled tasks are ignored, rejected responses stop here, the cache gets
     * the task, then the history is updated. A task that neither succeeded nor has an error leaves
     * the history unchanged.
     */
    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        if (task.isCancelled()) return

        if (!this.validateDownloadTaskInput(task)) {
            return
        }

        this.cache.afterWeatherDownload(task)

        val url = task.getUrl()
        val citem = UrlParameters.getParameter(url, "citem")
        val parseURL = UrlUtil.instance.normalize(url)
        val key = UrlUtil.instance.removeParameter(parseURL, "citem")

        // The timestamp is taken at finish time, so the one-minute window for duplicates starts
        // when the response arrives.
        if (task.isSuccess()) {
            val item = ServerRequestHistoryItem()
            item.timestamp = TimeUtil.getCurrentGmtTime()
            item.url = key
            item.citem = citem
            Logger.log("WeatherManager, add successful server request\ngmt=" + TimeUtil.formatTimestamp(item.timestamp) + "\nurl=" + key + ", citem=" + citem)
            this.successfulServerRequestHistory.add(item)
        } else if (task.error != null) {
            // remove failed
            val i = this.successfulServerRequestHistory.iterator()
            // Removing earlier successes for a key that failed means a retry of that URL is not
            // reported as a duplicate.
            while (i.hasNext()) {
                val item = i.next()
                if (key == item.url) {
                    i.remove()
                }
            }
        }
    }

    /**
     * Only checks for duplicates; nothing is recorded until the task finishes.
     */
    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        this.checkDuplicateAutoDownload(task.getUrl())
    }

    /**
     * A task is removed from the pool even when it was cancelled. Listeners are not notified for
     * cancelled tasks. Tasks with an error are logged and still dispatched.
     */
    fun handleWeatherTaskFinish(e: TaskFinishEvent) {
        ThreadManager.getMainController().checkThread()
        val task = e.getTask() as WeatherLoadTask
        val index = this.taskPool.indexOf(task)
        if (index != -1) {
            this.taskPool.removeAt(index)
        } else {
            Logger.warn("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (task.isCancelled()) {
            return
        }
        if (task.error != null) {
            Logger.log("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }

        this.onWeatherTaskFinish.dispatch(e)
    }

    /**
     * The task is in the pool before onNewTask fires, so listeners already see isLoading() return
     * true.
     */
    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        ThreadManager.getMainController().checkThread()
        this.taskPool.add(task)
        val event = NewTaskEvent(task)
        this.onNewTask.dispatch(event)
    }

    fun invalidate() {
        this.isInvalid = true
    }

    /**
     * True when an explicit id exists, or when a first-home provider applies. "nowcasting" always
     * yields true, and an unknown request kind throws from getProviderId().
     */
    fun isClientDictatesProvider(requestId: String): Boolean {
        var providerId = this.getProviderId(requestId)
        if (providerId == null && this.firstHomeProviderIsDefault) {
            providerId = this.firstHomeWeatherProviders?.getProvider(requestId)
        }
        return providerId != null
    }

    fun isLoading(
        locationId: String, requestId: String, providerId: String?
    ): Boolean {
        ThreadManager.getMainController().checkThread()
        return this.findWeatherTask(locationId, requestId, providerId) != null
    }

    /**
     * Empty strings become null, matching the rule in setProviderId(). Neither invalidate() nor
     * apply() is called here.
     */
    fun readJson(json: JsonObject?) {
        this.currentProviderId = JsonHelper.getString(json, "currentProviderId").let { if (it == "") null else it }
        this.forecastProviderId = JsonHelper.getString(json, "forecastProviderId").let { if (it == "") null else it }
        this.firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonHelper.getObject(json, "firstHomeProviders"))
    }

    /**
     * The first-home provider is consulted only when firstHomeProviderIsDefault is true and
     * returns a non-null id.
     */
    fun resolveDefaultProviderId(requestId: String): String {
        if (this.firstHomeProviderIsDefault) {
            val firstHomeProviderId = this.firstHomeWeatherProviders?.getProvider(requestId)
            if (firstHomeProviderId != null) return firstHomeProviderId
        }
        return this.getDefaultProviderId(requestId)
    }

    /**
     * Example for "forecast": with forecastProviderId null, the flag true and a first-home
     * provider "foreca", the result is "foreca". With the flag false, the result is "yrno".
     */
    fun resolveProviderId(requestId: String): String {
        ThreadManager.getMainController().checkThread()
        val providerId = this.getProviderId(requestId)
        if (providerId != null) return providerId
        return this.resolveDefaultProviderId(requestId)
    }

    /**
     * The empty-string check runs before the thread check. Passing null clears the choice. An
     * unchanged value returns early, so no onChange fires.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        if (providerId == "") {
            throw IllegalArgumentException("id cannot be an empty String")
        }

        ThreadManager.getMainController().checkThread()
        when (requestId) {
            "current" -> {
                if (this.currentProviderId == providerId) return
                this.currentProviderId = providerId
                this.invalidate()
                this.apply()
            }
            "forecast" -> {
                if (this.forecastProviderId == providerId) return
                this.forecastProviderId = providerId
                this.invalidate()
                this.apply()
            }
            else -> throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }
    }

    /**
     * Fires onChange right away, but only when the value actually changes.
     */
    fun setUsaForecastProviderId(value: String) {
        ThreadManager.getMainController().checkThread()
        if (this.usaForecastProviderId == value) return
        this.usaForecastProviderId = value
        this.invalidate()
        this.apply()
    }

    /**
     * The "firstHomeProviders" key is left out entirely when no first-home providers exist.
     */
    fun writeJson(map: MutableMap<String, JsonElement?>) {
        JsonHelper.putString(map, "currentProviderId", this.currentProviderId)
        JsonHelper.putString(map, "forecastProviderId", this.forecastProviderId)
        // The child map is attached before it is filled. This relies on JsonObject wrapping
        // providersMap without copying it, so the entries added by writeJson appear in the output.
        this.firstHomeWeatherProviders?.let {
            val providersMap = LinkedHashMap<String, JsonElement>()
            JsonHelper.putObject(map, "firstHomeProviders", JsonObject(providersMap))
            it.writeJson(providersMap)
        }
    }

    /**
     * One successful download: its normalized URL without "citem", the "citem" value and the GMT
     * time it finished.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so only one instance is created even on first
         * access from several threads.
         */
        val instance: WeatherManager by lazy {
            WeatherManager()
        }
        const val CURRENT_PROVIDER_DEFAULT: String = "metar"
        const val FORECAST_PROVIDER_DEFAULT: String = "yrno"

        @JvmField
        val CURRENT_PROVIDERS = arrayOf<String?>(
            "metar",
            "foreca-nowcasting",
            "foreca",
            "yrno",
            "owm"
        )

        @JvmField
        val FORECAST_PROVIDERS = arrayOf<String?>(
            "yrno",
            "foreca",
            "owm"
        )

        @JvmField
        val DEBUG_FORECAST_PROVIDERS = arrayOf<String?>(
            "yrno",
            "foreca",
            "owm"
        )

        const val MAX_AGE: String = "maxAge"

        /**
         * Only "yrno" has a short form. Every other id falls back to its full name in
         * getShortProviderName().
         */
        private val ourProviderIdToShortName: HashMap<String, String?> by lazy {
                createProviderIdToShortName()
        }

        private val ourProviderIdToName: HashMap<String, String?> by lazy {
            createProviderIdToName()
        }

        private fun createProviderIdToName() = hashMapOf<String, String?>(
            "metar" to "METAR", "nws" to "NWS", "yrno" to "MET Norway", "owm" to "OWM",
            "foreca" to "Foreca", "foreca-nowcasting" to "Foreca")

        private fun createProviderIdToShortName() = hashMapOf<String, String?>("yrno" to "MET")

        /**
         * Returns the same object as instance.
         */
        @JvmStatic
        fun geti(): WeatherManager {
            return instance
        }

        @JvmStatic
        fun getProviderName(id: String): String? {
            return ourProviderIdToName.get(id)
        }

        @JvmStatic
        fun getShortProviderName(id: String): String? {
            // Example: "yrno" gives "MET", "owm" gives "OWM", and an id in neither map gives null.
            return ourProviderIdToShortName.get(id) ?: WeatherManager.getProviderName(id)
        }
    }
}
