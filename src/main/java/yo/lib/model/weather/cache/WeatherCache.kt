/*
 * Keeps weather cache records in memory, keyed by location, request type and provider, and writes
 * changed records to JSON files under weatherCachePath. Download results enter through
 * afterWeatherDownload, which fills or marks a record with isSavePending and schedules
 * validateAction. That scheduled action purges expired records, then starts a SaveTask. While one
 * SaveTask runs, further saves only set the cache-level pending flag, and onSaveTaskFinish starts
 * the next task. The cache's own entry points call the main controller's checkThread, and
 * listeners learn of changes through onWeatherChange.
 */
package yo.lib.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.Action
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import app.log.Logger
import rs.lib.mp.ErrorReporter
import rs.lib.mp.action.DelayedAction
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileTasks
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.time.TimeUtil
import yo.lib.model.location.LocationUtil
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest

/**
 * A map of weather cache records directly linked to its weather cache json file name.
 * For example, 1_forecast.json contains forecast data for location id =1.
 */
class WeatherCache(
    val weatherCachePath: String,
) {
    /**
     * Dispatched with a WeatherChangeEvent after a download result is stored, and on notifying
     * puts.
     */
    var onWeatherChange = EventDispatcher<AnimationEvent>()

    /**
     * Fires with a TaskEvent START each time a SaveTask begins, before its file writes run.
     */
    @JvmField
    var onSaveTaskLaunch = EventDispatcher<AnimationEvent>()

    /**
     * Key: locationId_requestId_providerIdOrNull
     */
    private val recordMap = LinkedHashMap<String, WeatherCacheRecord>()

    /**
     * Purging runs first, so records that have expired are gone from the map before save collects
     * the pending ones.
     */
    private val onValidate = object : Action() {
        override fun run() {
            purgeRecords()
            save()
        }
    }

    /**
     * Schedules [onValidate], which purges outdated records and saves pending ones.
     */
    private val validateAction = DelayedAction(onValidate, "WeatherCache.validate", ThreadManager.getMainController())

    /**
     * Tells if the weather cache has changes that are no saved yet and should be saved because a save
     * process is running. After save process is complete.
     */
    private var isSavePending = false

    /**
     * Starts at 0, so the first validation always purges; after that, purges are at least DAY_MS
     * apart.
     */
    private var lastPurgeGmt: Long = 0L

    /**
     * Currently running save task.
     */
    private var runningSaveTask: Task? = null

    /**
     * Clears each record's flag as it collects it. A record changed after this call is therefore
     * picked up by the next save, not lost.
     */
    private fun findRecordsToSave(): List<WeatherCacheRecord> {
        val result = ArrayList<WeatherCacheRecord>(recordMap.size)
        for (key in recordMap.keys) {
            val r = recordMap[key]!!
            if (r.isSavePending) {
                result.add(r)
                r.isSavePending = false
            }
        }
        log("findRecordsToSave: total=${recordMap.size}, updated=${result.size}")
        return result
    }

    private fun log(message: String) {
        Logger.d("WeatherCache", message)
    }

    /**
     * Records the failure on the cached record, creating one through getRecord if none exists.
     * successfulDownloadTime is left unchanged, so the time of the last good download survives.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val gmt = TimeUtil.now()
        val r = getRecord(request, true)
        if (r != null) {
            r.error = error
            r.downloadTime = gmt
            r.stationId = request.stationId
            r.isSavePending = true
        }

        validateAction.schedule()
        onWeatherChange.dispatch(WeatherChangeEvent(request.locationId, request.requestId, request.providerId))
    }

    /**
     * Builds a fresh record from the response and stores it through updateCache. updateCache
     * neither saves nor notifies, so all records from one response are stored before the single
     * schedule and dispatch at the end.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.json?.jsonObject)
        val requestId = request.requestId
        val locationId = request.locationId
        val jWeather = json["weather"] as? JsonObject
        val serverProviderId = request.resolveServerProviderId()
        val normalizedLocationId = LocationUtil.normalizeIdNotNull(request.locationId)
        val jProvider = JsonHelper.getObject(jWeather, "provider")
        val jsonProviderId = JsonHelper.getString(jProvider, "id")
        // A response without weather.provider.id throws after attaching the request to crash
        // reports. The event dispatched at the end carries this id, not serverProviderId.
        if (jsonProviderId == null) {
            ErrorReporter.setCustomKey("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        if ("current" == requestId) {
            val record = CurrentWeatherRecord(normalizedLocationId, requestId, serverProviderId)
            record.readWeatherJson(jWeather)
            updateCache(request, json, record)
            val nowcastingJson = JsonHelper.getObject(json, "nowcasting")
            // A "current" response can also carry nowcasting data. That data is stored as a second
            // record under a derived request with requestId "nowcasting" and the same providerId.
            if (nowcastingJson != null) {
                val nowcastingRequest = WeatherRequest(locationId, "nowcasting")
                nowcastingRequest.providerId = request.providerId
                val nowcastingRecord = ForecastWeatherRecord(normalizedLocationId, "nowcasting", serverProviderId)
                nowcastingRecord.readNowcastingJson(jWeather, nowcastingJson)
                updateCache(nowcastingRequest, json, nowcastingRecord)
            }
        } else if ("forecast" == requestId) {
            val record = ForecastWeatherRecord(normalizedLocationId, requestId, serverProviderId)
            record.readForecastJson(jWeather)
            record.url = task.url
            val recordTimestamp = record.updateTime
            val gmt = TimeUtil.now()

            // just a diagnostic log
            if (gmt - recordTimestamp > 172800000L) {
                Logger.w("ForecastWeatherRecord update time is older than 2 days, updateTime=${recordTimestamp}, gmt=${gmt}")
            }
            updateCache(request, json, record)
        } else {
            throw IllegalArgumentException("Unknown request type $requestId")
        }
        validateAction.schedule()
        onWeatherChange.dispatch(WeatherChangeEvent(locationId, requestId, jsonProviderId))
    }

    /**
     * For example, with DAY_MS as the current limit, a "current" record downloaded 30 hours ago is
     * removed. A "forecast" record of the same age stays until it is 5 days old.
     */
    private fun purgeRecords() {
        ThreadManager.getMainController().checkThread()
        // purge at most once a day
        if (System.currentTimeMillis() - lastPurgeGmt < TimeUtil.DAY_MS) {
            return
        }
        log("purgeRecords: ")
        var count = 0
        val it = recordMap.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            // The entry is looked up again by its key, giving the same record as entry.value.
            // Removal goes through the iterator so the loop can continue.
            val record = recordMap[entry.key]!!
            // Only "forecast" gets the 5-day limit, so "nowcasting" records expire after DAY_MS
            // like "current".
            val maxAge = if ("forecast" == record.requestId) FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
            if (System.currentTimeMillis() - record.downloadTimeAsDate < maxAge) {
                continue
            }
            log("purgeRecords: purging ${entry.key}")
            it.remove()
            count++
        }
        lastPurgeGmt = System.currentTimeMillis()
        Logger.i(LOG_TAG, "purgeRecords: purged $count. Record count ${recordMap.size}")
    }

    /**
     * Detaches itself from the finished task. If saves were requested meanwhile, it starts a new
     * task with the records pending now. runningSaveTask stays non-null in that case, so save
     * keeps deferring until a task finishes with nothing pending.
     */
    private val onSaveTaskFinish: EventListener<AnimationEvent> = object : EventListener<AnimationEvent> {
        override fun onEvent(event: AnimationEvent?) {
            Logger.trace("WeatherCache.onSaveTaskFinish()")
            if (runningSaveTask != null) {
                runningSaveTask!!.onFinishSignal?.removeListener(this)
            }
            if (isSavePending) {
                isSavePending = false
                log("restarting save task ...")
                val task = SaveTask(findRecordsToSave())
                task.name = "myRunningSaveTask"
                task.onFinishSignal.add(this)
                task.start()
                runningSaveTask = task
            } else {
                runningSaveTask = null
            }
        }
    }

    /**
     * Allows one SaveTask at a time. A call during a save sets isSavePending and returns;
     * onSaveTaskFinish then does the write.
     */
    private fun save() {
        Logger.i(LOG_TAG, "WeatherCache.save()")
        ThreadManager.getMainController().checkThread()

        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        val task = SaveTask(findRecordsToSave())
        task.name = "myRunningSaveTask"
        task.onFinishSignal.add(onSaveTaskFinish)
        task.start()
        runningSaveTask = task
    }

    /**
     * If httpHeaders is missing, the record is not stored, but the caller still schedules
     * validation and dispatches the change.
     */
    private fun updateCache(request: WeatherRequest, json: JsonObject, record: WeatherCacheRecord) {
        val gmt = TimeUtil.now()
        val jHttpHeaders = json["httpHeaders"] as? JsonObject
        if (jHttpHeaders == null) {
            Logger.e("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // ageSec stays -1 when maxAge is missing or not an integer; the -1 is below the limit and
        // is stored as is. For example, maxAge "100000" is clamped to 86400, and "abc" gives -1.
        var ageSec = -1
        val jMaxAge = jHttpHeaders["maxAge"] as? JsonPrimitive
        val s = jMaxAge?.content
        if (jMaxAge == null || s == null) {
            ErrorReporter.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        } else {
            try {
                ageSec = s.toInt()
            } catch (exception: NumberFormatException) {
                ErrorReporter.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        }

        if (ageSec > MAX_AGE_LIMIT_SEC) {
            Logger.e("WeatherCache, maxAgeSec is too large", "maxAgeSec=$ageSec")
            ageSec = MAX_AGE_LIMIT_SEC
        }
        record.error = null
        record.successfulDownloadTime = gmt
        record.downloadTime = gmt
        record.expireAgeSec = ageSec
        record.stationId = request.stationId
        record.isSavePending = true
        // Passes false for both flags because the calling download handler schedules validation
        // and dispatches the change once itself.
        putRecord(request, record, scheduleSave = false, notifyChange = false)
    }

    fun afterWeatherDownload(task: WeatherDownloadTask) {
        ThreadManager.getMainController().checkThread()
        if (task.error != null) {
            onWeatherDownloadError(task)
            return
        }
        onWeatherDownloadSuccess(task)
    }

    /**
     * Loads the record through WeatherCacheRecordLoadTask and hands whatever it produced to the
     * optional callback. This method does not add the result to recordMap.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val cacheLoadTask = WeatherCacheRecordLoadTask(request)
        cacheLoadTask.onFinishCallback = Task.OnFinishListener {
            val r = cacheLoadTask.record
            callback?.run(r)
        }
        cacheLoadTask.start()
    }

    /**
     * Reads weather record from the cache.
     */
    fun getRecord(request: WeatherRequest, createIfMissing: Boolean): WeatherCacheRecord? {
        val serverProviderId = request.resolveServerProviderId()
        ThreadManager.getMainController().checkThread()
        // The key is built from request.locationId as given. With createIfMissing, a missing
        // record is built from the request and added to the map; it is not flagged for saving
        // here.
        var key = createCacheKey(request.locationId, request.requestId, serverProviderId)
        if (recordMap.containsKey(key)) return recordMap[key]
        var r = recordMap[key]
        if (r == null && createIfMissing) {
            r = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(request)
            recordMap[key] = r
        }
        return r
    }

    /**
     * Stores given weather cache record for the given [request].
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, scheduleSave: Boolean, notifyChange: Boolean): WeatherCacheRecord {
        ThreadManager.getMainController().checkThread()
        val serverProviderId = request.resolveServerProviderId()
        val normalizedId = LocationUtil.normalizeIdNotNull(request.locationId)
        // The key and the dispatched event both use the normalized location id and the resolved
        // server provider id.
        val key = createCacheKey(normalizedId, request.requestId, serverProviderId)
        recordMap[key] = record
        if (scheduleSave) {
            record.isSavePending = true
            validateAction.schedule()
        }
        if (notifyChange) {
            onWeatherChange.dispatch(WeatherChangeEvent(normalizedId, request.requestId, serverProviderId))
        }
        return record
    }

    /**
     * Schedules a validation so that the next SaveTask can write the user weather if its pending
     * flag is set.
     */
    fun userWeatherPending() {
        validateAction.schedule()
    }

    /**
     * This put operation works for in-memory operations.
     */
    fun putRecord(record: WeatherCacheRecord) {
        ThreadManager.getMainController().checkThread()
        // TODO review logic duplications
        val key = createCacheKey(LocationUtil.normalizeIdNotNull(record.locationId), record.requestId, record.providerId)
        recordMap[key] = record
        val event = WeatherChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatch(event)
    }

    /**
     * Saves each given entry as a separate json file, and the user weather when it is pending.
     */
    private inner class SaveTask(records: List<WeatherCacheRecord>) : TaskGroup() {
        /**
         * The JSON text is produced when the task is built, so later changes to a record wait for
         * the next save. Each record goes to its own file named by createCacheFileName.
         */
        init {
            for (i in records.indices) {
                val r = records[i]
                val text = JsonHelper.toJsonString(r.toJson())
                val task = FileTasks.write(weatherCachePath + "/" + createCacheFileName(r), text)
                add(task)
            }

            val userWeather = WeatherManager.instance.userWeather
            // Clears the user weather flag when its write is queued, so later changes need another
            // save.
            if (userWeather.isSavePending) {
                userWeather.isSavePending = false
                val location = weatherCachePath + "/" + USER_WEATHER_FILE_NAME
                val text = JsonHelper.toJsonString(userWeather.toJson())
                val task = FileTasks.write(location, text)
                add(task)
            }
        }

        /**
         * Announces the launch through onSaveTaskLaunch before the group starts its write tasks.
         */
        override fun doStart() {
            val event = TaskEvent(TaskEvent.START)
            event.target = this
            onSaveTaskLaunch.dispatch(event)
            super.doStart()
        }
    }


    /**
     * Change notification naming the location, request type and provider of the weather that was
     * updated.
     */
    class WeatherChangeEvent(
        var locationId: String,
        var requestId: String,
        var providerId: String?,
    ) : AnimationEvent("change")

    /**
     * FORECAST_WEATHER_EXPIRATION_MS is 5 days in ms. MAX_AGE_LIMIT_SEC is 24 * 3600 = 86400, one
     * day.
     */
    companion object {
        const val CACHE_FILE_EXTENSION = ".json"

        private const val CURRENT_WEATHER_EXPIRATION_MS = TimeUtil.DAY_MS
        private const val FORECAST_WEATHER_EXPIRATION_MS = 432000000L // 5 days
        private const val MAX_AGE_LIMIT_SEC = 24 * 3600

        private const val LOG_TAG = "WeatherCache"

        const val USER_WEATHER_FILE_NAME = "user_weather.json"

        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(record.locationId, record.requestId, record.providerId)
        }

        /**
         * For example, if stripGn returns "L", then requestId "forecast" with providerId "p" gives
         * "L_forecast_p". With a null providerId, the key is "L_forecast".
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            var result = LocationUtil.stripGn(locationId) + "_" + requestId
            if (providerId != null) result += "_" + providerId
            return result
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val key = createCacheKey(locationId, requestId, providerId)
            // replace removes every "gn:" in the key, not only the leading one, before ".json" is
            // appended.
            return if (key.startsWith("gn:")) key.replace("gn:", "") + CACHE_FILE_EXTENSION else key + CACHE_FILE_EXTENSION
        }
    }
}
