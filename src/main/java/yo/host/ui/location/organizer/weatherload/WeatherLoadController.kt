/*
 * Tracks one current-weather load task per location and reads the weather cache to report a
 * formatted temperature, a day or night icon id, and failure or loading state for each location.
 * loadWeather records a task in tasksByLocation and adds it to a shared TaskQueue, which is
 * created with 3. Each finished task that is still tracked is announced through pendingLocations.
 * When the queue reports that all its tasks have finished, it is dropped, so the next load starts
 * a new queue. Most public methods assert that they run on the main thread, where the map is read
 * and changed.
 */
package yo.host.ui.location.organizer.weatherload

import app.log.Logger
import rs.lib.mp.event.Signal
import rs.lib.mp.astro.SolarCalculator
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.time.TimeUtil
import rs.lib.util.Assertions
import yo.host.YoHost
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.widget.WidgetIcons

class WeatherLoadController {

    /**
     * Dispatched with the location id when the weather task of a tracked location finishes.
     */
    val pendingLocations = Signal<String>()

    /**
     * An entry here marks a location as tracked. Its presence gates loadWeather, the finish
     * dispatch and the failure and loading queries.
     */
    private val tasksByLocation = HashMap<String, WeatherLoadTask>()
    /**
     * Non-null only while a queue is running; onAllTasksFinished sets it back to null.
     */
    private var loadQueue: TaskQueue? = null
    private val iconPicker = WeatherIconPicker()
    /**
     * The calculator is built only on the first night check.
     */
    private val lazySolarCalc = lazy { SolarCalculator() }
    private val solarCalc
        get() = lazySolarCalc.value

    /**
     * Builds the same "current" request that loadWeather uses, so the lookup finds the record that
     * task fills. Returns null if there is none.
     */
    private fun findCachedRecord(locationId : String): WeatherCacheRecord? {
        val model = YoHost.geti().model
        val request = model.locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.geti().cache.getRecord(request, false)
    }

    /**
     * It is night when the sun is below the horizon.
     */
    private fun isNightAt(time: Long, info: LocationInfo): Boolean {
        solarCalc.setTime(time)
        val horizontal = solarCalc.computeSunPosition(info.earthPosition)
        return horizontal.altitude < 0
    }

    private fun onAllTasksFinished() {
        Logger.log("WeatherLoadController", "onAllTasksFinished")
        loadQueue = null
    }

    private fun onWeatherTaskFinished(task: WeatherLoadTask) {
        Assertions.checkMainThread()
        val locationId = task.request.locationId
        Logger.log("WeatherLoadController", "onWeatherTaskFinished: ${locationId}, success=${task.isSuccess}")
        // Locations that have been dropped from the map are not announced.
        if (tasksByLocation.containsKey(locationId)) {
            pendingLocations.dispatch(locationId)
        }
    }

    fun dispose() {
        Logger.log("WeatherLoadController", "dispose")
        pendingLocations.removeAll()
        // Listeners are cleared before cancelling, so any finish signal raised by cancel never
        // reaches onWeatherTaskFinished.
        tasksByLocation.forEach {
            it.value.onFinishSignal.removeAll()
            it.value.cancel()
        }
        tasksByLocation.clear()
    }

    fun getWeatherInfo(locationId: String): WeatherInfo? {
        Assertions.checkMainThread()
        val cached = findCachedRecord(locationId)

        // Returns null until the cache holds loaded weather, even if the task has already
        // finished.
        if ((cached == null) || (!cached.isWeatherLoaded)) return null
        val weather = (cached as CurrentWeatherRecord).weather
        val temperature = WeatherUtil.formatTemperature(weather, false)
        val locationInfo = LocationInfoCollection.geti().get(locationId)
        Assertions.assertNotNull(locationInfo, "Ouch!")
        val isNight = isNightAt(TimeUtil.now(), locationInfo)
        // The picked id is offset by the base id; for example, picker 5 and base 100 give 105.
        val iconId = iconPicker.pickForDayTime(weather, isNight) + WidgetIcons.getBaseIconId(null)
        return WeatherInfo(temperature, iconId, cached.isUpdated)
    }

    fun isWeatherFailed(locationId: String): Boolean {
        Assertions.checkMainThread()
        val task = tasksByLocation[locationId]
        // An untracked location never counts as failed, even if its cached record is bad.
        if (task != null) {
            // Failure means the task finished unsuccessfully, or the cached record has an error or
            // no loaded weather. A missing record alone is not a failure.
            if (task.isFinished && !task.isSuccess) return true
            val cached = findCachedRecord(locationId)
            if (cached != null) {
                if (cached.error != null) return true
                if (!cached.isWeatherLoaded) return true
            }
        }
        return false
    }

    fun isLoading(locationId: String): Boolean {
        Assertions.checkMainThread()
        val task = tasksByLocation[locationId]
        // Loading is true only while a tracked task is unfinished.
        if (task != null) return !task.isFinished
        return false
    }

    fun loadWeather(locationId: String) {
        Assertions.checkMainThread()

        Logger.log("WeatherLoadController", "loadWeather: ${locationId}")

        Assertions.failIf(tasksByLocation.containsKey(locationId), "Already loaded")
        // Skips a duplicate call if the assertion above does not stop execution.
        if (tasksByLocation.containsKey(locationId)) return

        var model = YoHost.geti().model
        var request = model.locationManager.createWeatherRequest(locationId, "current")
        request.clientItem = "favoriteLocations"

        val task = WeatherLoadTask(request)

        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                onWeatherTaskFinished(task)
            }
        })

        // The task is stored before it is queued, so onWeatherTaskFinished finds the location in
        // the map.
        tasksByLocation[locationId] = task

        var queue = loadQueue
        if (queue == null) {
            queue = TaskQueue(3)
        }

        queue.add(task)

        // Only a newly created queue gets the all-finished listener and is started. A running
        // queue just receives the task.
        if (loadQueue == null) {
            queue.onFinishSignal.add(object : EventListener<Event> {
                override fun onEvent(value: Event?) {
                    onAllTasksFinished()
                }
            })
            loadQueue = queue
            queue.start()
        }
    }

    fun removeWeather(locationId: String) {
        Logger.log("WeatherLoadController", "removeWeather: ${locationId}")
        // The task is not cancelled; it keeps running in the queue but no longer reports.
        val task = tasksByLocation[locationId] ?: return
        task.onFinishSignal.removeAll()
        tasksByLocation.remove(locationId)
    }

    fun resetFailedOrOutdatedResults() {

        Logger.log("WeatherLoadController", "resetFailedOrAndOutdatedResults")

        // An explicit iterator lets entries be removed while walking the map.
        val iterator = tasksByLocation.entries.iterator();
        while (iterator.hasNext()) {
            val entry = iterator.next();
            val key = entry.key;
            val task = entry.value;

            // Unfinished tasks are kept.
            if (!task.isFinished) continue

            if (isWeatherFailed(key)) {
                iterator.remove();
                Logger.log("WeatherLoadController", "removing: %s", key)
                continue;
            }

            val cached = findCachedRecord(key)
            // Drops finished entries whose record is missing or not updated, so loadWeather
            // accepts that location again.
            if (cached?.isUpdated != true) {
                iterator.remove();
                Logger.log("WeatherLoadController", "removing: %s", key);
                continue;
            }
        }
    }


}
