/*
 * Holds the forecast for one Location: a long-term record and, with some providers, a 15-minute
 * nowcasting record are read from the weather cache, merged into one ordered interval list, and
 * indexed so that a GMT time maps to an interval. Weather-manager signals (new load tasks, cache
 * changes, provider changes) arrive on the main thread and start a CacheRecordsTask. When that
 * task succeeds, cacheRecordsReady runs on the location's thread controller, rebuilds every
 * derived field and dispatches onChange. Lookups try nowcasting first by plain division, then an
 * hourly grid over the long-term part. A one-shot timer marks the data expired fourteen hours
 * after the long-term update time, and dispose unregisters the listeners.
 */
package yo.lib.model.location.weather

import app.data.entity.FloatEntity
import app.lib.util.ListUtil
import kotlinx.serialization.json.JsonObject
import kotlin.math.floor
import rs.lib.mp.ErrorReporter as CrashReporter
import rs.lib.mp.DebugFlags
import app.log.Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.time.Timer
import rs.lib.mp.time.TimeRange
import rs.lib.mp.time.TimeUtil
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.MomentWeather
import yo.lib.model.weather.WeatherInterval
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.cache.ForecastWeatherRecord
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask
import yo.lib.model.weather.part.WeatherLink

/**
 * Methods check either the main thread controller or the location's own thread controller, so each
 * call must come from the thread its check expects.
 */
class ForecastWeather(private val myLocation: Location) {
    // download time of the long term forecast
    var downloadLongtermGmt = 0L
    /**
     * The cache read in flight, if any; cleared when it finishes and cancelled by dispose or when
     * a newer task starts.
     */
    private var myWeatherUpdateTask: CacheRecordsTask? = null
    var error: RsError? = null
    /**
     * Update time of the long-term record, used both for expiry and as the updateTime of a trimmed
     * long-term interval in the merged list.
     */
    private var myLongtermUpdateTime = 0L // ms
    /**
     * Span of all the data shown: the long-term range when one was read, otherwise the nowcasting
     * range; null when nothing usable was read.
     */
    private var myGmtRange: TimeRange? = null

    /**
     * Its start is moved forward to the end of nowcasting when the two are merged, so the hour
     * grid and the lookup stay aligned to the same first hour.
     */
    var longTermGmtRange: TimeRange? = null
        private set // interval for which hour long term data is issued

    /**
     * Non-null only when the nowcasting record passed every check in fillNowcasting.
     */
    private var nowcastingGmtRange: TimeRange? = null // interval for which nowcasting is issued
    /**
     * One entry per hour after the nowcasting part, each holding an index into
     * myForecastIntervals; null until buildHourGrid runs with long-term data.
     */
    private var myHourGrid: MutableList<Long>? = null
    var weatherLink = WeatherLink()
        private set
    private var myFinishTime = 0L // ms
    /**
     * Merged list: nowcasting intervals first (indices 0..myNowcastingEndIndex), then long-term
     * intervals from the end of nowcasting onward.
     */
    private var myForecastIntervals: List<WeatherInterval> = ArrayList()
    /**
     * Index of the last nowcasting interval in myForecastIntervals, or -1 when there is no
     * nowcasting part.
     */
    private var myNowcastingEndIndex = 0
    private var myIsAutoUpdate = false
    val onChange = Signal<AnimationEvent>()
    val onNewTask = Signal<AnimationEvent>()
    private val myAutoUpdater: WeatherUpdater
    private val myThreadController = myLocation.threadController
    private var myLastResponseProviderId: String? = null
    private var myMainProviderId: String? = null
    /**
     * Fires once after its delay; updateExpired sets the delay, and tickExpired reacts to the
     * tick.
     */
    private val myExpirationTimer: Timer = Timer(1000L, 1)
    private var isExpired = false
    private var myDownloadDelay: Long = 0
    /**
     * Scratch value reused by findTemperatureForGmt so that each call does not allocate.
     */
    private val myTempYoNumber = FloatEntity()
    /**
     * Internal so that listeners and CacheRecordsTask can see it; set by dispose so that signals
     * posted later are ignored.
     */
    internal var myIsDisposed = false
    /**
     * When set, CacheRecordsTask reads this JSON in place of the cached long-term record, and
     * nowcasting is left out.
     */
    var myDebugJson: JsonObject? = null

    private val tickExpired = object : EventListener<AnimationEvent> {
        override fun onEvent(e: AnimationEvent) {
            setExpired(true)
        }
    }

    private val onWeatherLoadTaskLaunch = object : EventListener<AnimationEvent> {
        override fun onEvent(e: AnimationEvent) {
            weatherLoadTaskLaunch(e)
        }
    }

    private val onWeatherChange = object : EventListener<AnimationEvent> {
        override fun onEvent(e: AnimationEvent) {
            weatherChange(e)
        }
    }

    private val onGlobalProviderChange = object : EventListener<AnimationEvent> {
        override fun onEvent(e: AnimationEvent?) {
            globalProviderChange()
        }
    }

    init {
        myAutoUpdater = WeatherUpdater(myLocation)
        myAutoUpdater.name = "forecast/" + myLocation.name
        myExpirationTimer.onTick.add(tickExpired)
        // Listeners on WeatherManager are added on the main thread, matching the main-thread
        // checks in their handlers and the removal posted by dispose.
        ThreadManager.getMainController().post {
            val weatherManager = WeatherManager.geti()
            weatherManager.onNewTask.add(onWeatherLoadTaskLaunch)
            weatherManager.cache.onWeatherChange.add(onWeatherChange)
            weatherManager.onChange.add(onGlobalProviderChange)
        }
    }

    /**
     * Builds myHourGrid from the long-term intervals that follow the nowcasting part, repeating
     * each interval's index once per hour it covers.
     */
    private fun buildHourGrid() {
        myThreadController.checkThread()
        val count = myForecastIntervals.size
        // Skips past the nowcasting intervals; with no nowcasting (-1) the grid starts at index 0.
        var nowcastingEndIndex = (if (myNowcastingEndIndex != -1) myNowcastingEndIndex + 1 else 0)
        if (myForecastIntervals.isEmpty() || nowcastingEndIndex >= myForecastIntervals.size) return
        val grid = ArrayList<Long>()
        myHourGrid = grid
        // Hour number of the first long-term interval, so grid slot k stands for firstHour + k.
        val firstHour = TimeUtil.toHours(myForecastIntervals[nowcastingEndIndex].start)
        if (!(count <= 500 && count >= 0)) {
            throw IllegalStateException("forecastPointCount is too big, value=$count")
        }
        var i = nowcastingEndIndex
        while (i < count) {
            val interval = myForecastIntervals[i]
            val from = interval.start
            val to = interval.end
            if (from > to) {
                CrashReporter.setString("from", TimeUtil.gmtToString(from))
                CrashReporter.setString("to", TimeUtil.gmtToString(to))
                CrashReporter.logException(IllegalStateException("forecast interval, from > to"))
                // An inverted interval ends the grid here; lookups past this point return -1.
                break
            }

            val fromHour = TimeUtil.toHours(from)
            val nhours = TimeUtil.toHours(to) - fromHour
            val expectedHourIndex = fromHour - firstHour
            // Reports a gap or overlap between consecutive intervals; the index is still pushed,
            // so later slots drift from their hours.
            if (expectedHourIndex != grid.size.toLong()) {
                CrashReporter.setLong("expectedHourIndex", expectedHourIndex)
                CrashReporter.setInt("grid.length", grid.size)
                CrashReporter.logException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval spanning more than 100 hours adds nothing to the grid and is only
            // reported, or thrown while debugging.
            if (nhours > 100) {
                CrashReporter.setLong("nhours", nhours)
                CrashReporter.setString("from", TimeUtil.timeToString(from))
                CrashReporter.setString("to", TimeUtil.timeToString(to))
                CrashReporter.setString("location", myLocation.id)
                CrashReporter.setString("name", myLocation.info?.name)
                val exception = IllegalStateException("nhours is too big")
                if (DebugFlags.isDebug) throw exception
                CrashReporter.logException(exception)
            } else {
                // For example, if index 8 has a TimeUtil.toHours difference of 3 between start and
                // end, three slots holding 8 are appended.
                pushPointIndexToGrid(grid, nhours, i.toLong())
            }
            i++
        }
    }

    /**
     * Place given forecast point index to forecast grid memory many times
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, nhours: Long, index: Long) {
        myThreadController.checkThread()
        for (j in 0 until nhours) grid.add(index)
    }

    /**
     * Resets every derived field first, so any early return below leaves an empty forecast rather
     * than stale data from the previous read.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        myThreadController.checkThread()
        myGmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        myHourGrid = null
        error = null
        myFinishTime = 0L
        myForecastIntervals = ArrayList()
        myNowcastingEndIndex = -1
        val nowcastingRecord: WeatherCacheRecord? = task.nowcastingRecord
        val longtermRecord: WeatherCacheRecord? = task.longtermRecord
        // Listeners still get a change event when neither record exists, so they see the cleared
        // state.
        if (nowcastingRecord == null && longtermRecord == null) {
            val e = DataEvent(AnimationEvent.CHANGE, Any())
            onChange.dispatch(e)
            return
        }
        // readLongterm must run before fillNowcasting, because merging depends on longTermGmtRange
        // and myForecastIntervals being set by it.
        if (longtermRecord != null) readLongterm(longtermRecord)
        // don't use nowcasting data while debugging weather JSON
        if (myDebugJson == null) {
            if (nowcastingRecord != null) fillNowcasting(nowcastingRecord)
        }
        // Built last because it relies on myNowcastingEndIndex set by fillNowcasting to skip the
        // nowcasting part.
        if (task.longtermRecord != null) buildHourGrid()
        val e = DataEvent(AnimationEvent.CHANGE, Any())
        onChange.dispatch(e)
    }

    /**
     * Validates the nowcasting intervals, fills missing visibility from current weather, then
     * merges them ahead of the long-term intervals.
     */
    private fun fillNowcasting(record: WeatherCacheRecord) {
        myThreadController.checkThread()
        val nowcastingIntervals = (record as ForecastWeatherRecord).intervals
        if (nowcastingIntervals.isEmpty()) {
            return
        }
        val first = nowcastingIntervals[0]
        val last = nowcastingIntervals[nowcastingIntervals.size - 1]

        // Leaves nowcasting out if the first start or the last end is unset.
        if (TimeUtil.isUnset(first.start) || TimeUtil.isUnset(last.end)) {
            CrashReporter.logException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }

        val currentWeather = myLocation.weather.current
        val currentVisibility = currentWeather.weather.visibility

        var previousInterval: WeatherInterval? = null
        for (interval in nowcastingIntervals) {
            val length = interval.end - interval.start
            // Each interval must be exactly 15 minutes (900,000 ms); one bad interval drops all
            // nowcasting, though visibility already copied into earlier intervals stays.
            if (length != INTERVAL_MINUTE_COUNT * 60 * 1000L) {
                CrashReporter.setString("start", TimeUtil.timeToString(interval.start))
                CrashReporter.setString("end", TimeUtil.timeToString(interval.end))
                CrashReporter.setLong("lengthMs", length)
                CrashReporter.logException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            if (interval.start >= interval.end) {
                CrashReporter.setString("nowcasting.start", TimeUtil.gmtToString(interval.start))
                CrashReporter.setString("nowcasting.end", TimeUtil.gmtToString(interval.end))
                CrashReporter.logException(IllegalStateException("nowcastingInterval, start > end"))
            }
            // Intervals must be contiguous; a gap drops nowcasting in the same way.
            if (previousInterval != null && interval.start != previousInterval.end) {
                CrashReporter.setString("start", TimeUtil.timeToString(interval.start))
                CrashReporter.setString("end", TimeUtil.timeToString(interval.end))
                CrashReporter.setLong("lengthMs", length)
                CrashReporter.logException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }
            val visibility = interval.weather.visibility
            val current = currentVisibility.isProvided()
            // Current visibility is copied only into intervals lacking their own and starting no
            // more than one hour (3,600,000 ms) after the current weather's update time.
            if (current && !visibility.raw.isProvided()) {
                val elapsed = interval.start - currentWeather.updateTime
                if (elapsed <= 60 * 60 * 1000L) {
                    visibility.set(currentVisibility)
                }
            }

            previousInterval = interval
        }

        nowcastingGmtRange = TimeRange(first.start, last.end)
        myNowcastingEndIndex = nowcastingIntervals.size - 1
        // Without long-term data the nowcasting intervals alone become the forecast.
        if (longTermGmtRange == null) {
            myGmtRange = nowcastingGmtRange
            myForecastIntervals = nowcastingIntervals
            return
        }

        // merge forecast intervals and nowcasting intervals
        val intervals = ArrayList(nowcastingIntervals)
        // With nowcasting from 10:00 to 11:45, a long-term 10:00–11:00 interval is dropped,
        // 11:00–12:00 is trimmed to 11:45–12:00, and 12:00–13:00 is kept as it is.
        for (forecastInterval in myForecastIntervals) {
            if (forecastInterval.end < last.end) {
                continue
            }
            // A straddling interval is copied rather than changed, so the record's own list keeps
            // its original start.
            if (forecastInterval.start < last.end) {
                val trimmedInterval = WeatherInterval(forecastInterval)
                trimmedInterval.requestId = "forecast"
                trimmedInterval.updateTime = myLongtermUpdateTime
                trimmedInterval.start = last.end
                val range: TimeRange? = longTermGmtRange
                if (range != null) {
                    // Moves the long-term range start to the end of nowcasting; buildHourGrid and
                    // findFpIndexInHourGrid both count hours from here.
                    range.start = last.end
                }
                if (trimmedInterval.start > trimmedInterval.end) {
                    CrashReporter.setString("trimmed.start", TimeUtil.gmtToString(trimmedInterval.start))
                    CrashReporter.setString("trimmed.end", TimeUtil.gmtToString(trimmedInterval.end))
                    CrashReporter.logException(IllegalStateException("trimmedInterval, start > end"))
                } else if (trimmedInterval.start == trimmedInterval.end) {
                    continue
                }
                intervals.add(trimmedInterval)
            } else {
                intervals.add(forecastInterval)
            }
        }
        myForecastIntervals = intervals
    }

    /**
     * Copies the long-term record into the fields; a record error is kept even when no weather was
     * loaded.
     */
    private fun readLongterm(record: WeatherCacheRecord) {
        myThreadController.checkThread()
        val recordError = record.error
        if (recordError != null) {
            error = recordError
        }
        val forecastRecord = record as ForecastWeatherRecord
        // When weather was not loaded, the fields stay as cacheRecordsReady reset them.
        if (!forecastRecord.isWeatherLoaded) return
        myLastResponseProviderId = forecastRecord.sourceProviderId
        weatherLink = forecastRecord.link ?: WeatherLink()
        downloadLongtermGmt = record.downloadTimeAsDate
        myForecastIntervals = forecastRecord.intervals
        if (myForecastIntervals.isEmpty()) {
            Logger.warn("myForecastIntervals are empty, skipped")
            return
        }
        myFinishTime = forecastRecord.finish
        val start = myForecastIntervals[0]
        val finish = myForecastIntervals[myForecastIntervals.size - 1]
        // A zero start or end leaves both ranges null, so the hour grid lookup returns -1 for
        // every time.
        if (start.start == 0L || finish.end == 0L) {
            CrashReporter.logException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }

        longTermGmtRange = TimeRange(start.start, finish.end)
        myGmtRange = TimeRange(start.start, finish.end)
        myLongtermUpdateTime = forecastRecord.updateTime
        // Restarts the expiry timer for the new update time.
        updateExpired()
    }

    /**
     * Returns the index within the nowcasting part by dividing elapsed time by 15 minutes; with a
     * start of 10:00, 10:40 gives 40 / 15 = 2.
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        val range = nowcastingGmtRange ?: throw NullPointerException("range is null")
        val start = range.start
        // The end is exclusive, so a time equal to the nowcasting end falls through to the hour
        // grid.
        if (gmt < start || gmt >= range.end) return -1
        return ((gmt - start) / (INTERVAL_MINUTE_COUNT * 60 * 1000L)).toInt()
    }

    /**
     * Returns index of forecast point in home's forecast data or -1, if gmt is out of range.
     * Nowcasting data is checked first, then the hour grid.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        myThreadController.checkThread()
        // Zero is treated as an unset time.
        if (gmt == 0L) return -1

        if (nowcastingGmtRange != null) {
            val result = findFpIndexInNowcasting(gmt)
            // An index past the list is reported and the lookup falls back to the hour grid rather
            // than returning it.
            if (result > myForecastIntervals.size - 1) {
                CrashReporter.setString("gmt", TimeUtil.timeToString(gmt))
                CrashReporter.setInt("result", result)
                CrashReporter.setInt("myForecastIntervals.size()", myForecastIntervals.size)
                CrashReporter.setString("myForecastIntervals[0]", myForecastIntervals[0].toString())
                CrashReporter.setString("myForecastIntervals[size - 1]", myForecastIntervals[myForecastIntervals.size - 1].toString())
                CrashReporter.setString("myNowcastingGmtRange", nowcastingGmtRange?.toString())
                CrashReporter.logException(IllegalStateException("Nowcasting index out of range"))
            } else if (result != -1) {
                return result
            }
        }
        return findFpIndexInHourGrid(gmt)
    }


    /**
     * Returns index of forecast point in home's forecast data or -1, if gmt is out of range
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        // Reads longTermGmtRange, whose start may already have been moved to the end of
        // nowcasting.
        val gmtRange = longTermGmtRange
        val grid = myHourGrid
        if (gmtRange == null || grid == null) return -1
        val start = gmtRange.start
        // The range start is rounded down to a whole hour in ms: with a start of 10:45 and gmt at
        // 12:30, this gives 150 minutes.
        val minutes = (gmt - start / 3600000L * 3600000L) / 1000f / 60f // minutes since the start hour
        val intervalMinutes = 60f // number of minutes in a long term forecast time interval
        // 150 / 60 floors to slot 2, so grid[2] gives the interval index; a time before the start
        // hour gives a negative slot and -1.
        val i = floor(minutes.toDouble() / intervalMinutes.toDouble()).toInt()
        return if (i < 0 || i > grid.size - 1) -1 else grid[i].toInt()
    }

    /**
     * Returns NaN when no interval covers gmt, otherwise the interval's temperature blended toward
     * the next interval's by the elapsed fraction.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        myThreadController.checkThread()
        val interval = findForecastIntervalForGmt(gmt)
        if (interval == null) return Float.NaN
        val previousWeather = interval.weather
        val previousTemperature = previousWeather.temperature
        val temperature = myTempYoNumber
        temperature.value = previousTemperature.value
        val nextInterval = interval.next
        if (nextInterval != null) {
            var elapsed = (gmt - interval.start).toFloat()
            val gmtSpread = (interval.end - interval.start).toFloat()
            // For example, a gmt a quarter of the way through the interval gives a fraction of
            // 0.25.
            val fraction: Float = elapsed / gmtSpread
            temperature.interpolate(nextInterval.weather.temperature, fraction)
        }
        // The value comes from the shared scratch entity, so it is read out here before the next
        // call overwrites it.
        return temperature.value
    }

    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        myThreadController.checkThread()
        return findForecastIntervalForGmt(gmt)?.weather
    }

    /**
     * Index -1 from the lookup means no data covers gmt.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        myThreadController.checkThread()
        val index = findForecastPointIndexForGmt(gmt)
        return if (index == -1) null else myForecastIntervals[index]
    }

    fun findForecastIntervals(fromTime: Long, untilTime: Long): List<WeatherInterval> {
        myThreadController.checkThread()
        return ListUtil.filter(myForecastIntervals, object : ListUtil.Filter<WeatherInterval>() {
            override fun condition(): Boolean {
                // interval and range overlaps
                return item.end > fromTime && item.start <= untilTime
            }
        })
    }

    /**
     * Returns forecast days count
     */
    fun findForecastDayCount(): Int {
        // Counts local days from today through the forecast finish, leaving out a last day that
        // ends at or before 15:00 local time.
        myThreadController.checkThread()
        val gmtRange = myGmtRange ?: return 0
        var finish: Long = getFinishTime()
        // Falls back to the end of the GMT range when the record gave no finish time.
        if (finish == 0L) finish = gmtRange.end
        val location = myLocation.info ?: throw IllegalStateException("location.info is null")
        finish = TimeUtil.gmtToLocal(finish, location.timeZone)
        val todayDate: Long = createTodayDate() // today day start
        // With finish tomorrow at 18:00 and a dayDelta of 1 the count is 2; with finish tomorrow
        // at 10:00 a day is subtracted first, so it is 1.
        var forecastDaysCount: Int = TimeUtil.dayDelta(if (TimeUtil.getHours(finish) <= 15) finish - TimeUtil.DAY_MS else finish, todayDate).toInt() + 1
        if (forecastDaysCount <= 0) forecastDaysCount = 0
        return forecastDaysCount
    }

    /**
     * creates start of today date
     */
    fun createTodayDate(): Long {
        myThreadController.checkThread()
        val timeZone = myLocation.info?.timeZone ?: throw NullPointerException("location.info is null")
        // Start of the current local day in the location's time zone.
        var todayDate = TimeUtil.localTodayStart(timeZone)

        val forecastGmtRange = myGmtRange
        if (forecastGmtRange != null && !DebugFlags.isTest) {
            val forecastLocalStart = TimeUtil.gmtToLocal(forecastGmtRange.start, timeZone)
            // When the forecast starts more than 5 days after today, the forecast's local start is
            // taken as today instead; tests skip this.
            if (TimeUtil.dayDelta(forecastLocalStart, todayDate) > 5) {
                CrashReporter.logException(IllegalStateException("Date is setWrong on computer probably"))
                todayDate = forecastLocalStart
            }
        }
        return todayDate
    }

    /**
     * This is Home weather updater
     */
    fun getAutoUpdater(): WeatherUpdater {
        myThreadController.checkThread()
        return myAutoUpdater
    }

    /**
     * On a provider change, rebuilds the request, re-reads the cache, starts a non-manual download
     * and gives the updater the new request.
     */
    private fun globalProviderChange() {
        ThreadManager.getMainController().checkThread()
        // A location without a main id has no request to build.
        if (myLocation.mainId == null) return
        val request = createRequest()
        updateWeather(request)
        loadWeather(false)
        myAutoUpdater.setRequest(request)
    }

    /**
     * Starts a cache read for the request; the previous read is cancelled only once the new one
     * has started, so data keeps arriving until then.
     */
    private fun updateWeather(request: WeatherRequest) {
        ThreadManager.getMainController().checkThread()
        val oldTask = myWeatherUpdateTask
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnce(object : EventListener<AnimationEvent> {
            override fun onEvent(e: AnimationEvent) {
                val runningTask = (e as TaskEvent).task
                myLocation.weather.weatherUpdateStart(runningTask)
                if (oldTask != null && oldTask.isRunning()) {
                    oldTask.cancel()
                }
            }
        })
        task.start()
        // Stored after start(), so the finish listener can clear it.
        myWeatherUpdateTask = task
    }

    private val onWeatherUpdateFinish = object : Task.OnFinishListener {
        override fun onFinish(e: TaskEvent) {
            ThreadManager.getMainController().checkThread()
            myWeatherUpdateTask = null
            val doneTask = (e.task) as CacheRecordsTask

            if (!doneTask.isSuccess()) return
            // Results are applied on the location's thread, while the task finishes on the main
            // thread; failed or cancelled reads change nothing.
            myThreadController.post { cacheRecordsReady(doneTask) }
        }
    }

    private fun weatherChange(e: AnimationEvent) {
        ThreadManager.getMainController().checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) {
            return
        }
        val event = e as WeatherCache.WeatherChangeEvent
        val locationId = event.locationId
        val requestId = event.requestId

        val weatherLocationId = myLocation.mainInfo?.id
        // Only cache changes for this location's main info id with request id "forecast" trigger a
        // re-read.
        if (locationId == weatherLocationId && requestId == "forecast") {
            updateWeather(createRequest())
        }
    }

    private fun weatherLoadTaskLaunch(e: AnimationEvent) {
        ThreadManager.getMainController().checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return
        val task = (e as NewTaskEvent).task as WeatherLoadTask
        val request = task.request

        var locationId = request.locationId
        val requestId = request.requestId
        val weatherLocationId = myLocation.mainInfo?.id
        // Matching load tasks are passed on through onNewTask so that listeners can follow the
        // download.
        if (locationId == weatherLocationId && requestId == "forecast") {
            onNewTask.dispatch(NewTaskEvent(task))
        }
    }

    fun have(): Boolean {
        myThreadController.checkThread()
        // True once any interval exists, long-term or nowcasting.
        return !myForecastIntervals.isEmpty()
    }

    fun getForecastIntervals(): List<WeatherInterval> {
        myThreadController.checkThread()
        return myForecastIntervals
    }

    fun getFinishTime(): Long {
        myThreadController.checkThread()
        return myFinishTime
    }

    /**
     * Change in home location
     */
    fun locationChange() {
        ThreadManager.getMainController().checkThread()
        val request = createRequest()
        updateWeather(request)
        myAutoUpdater.setRequest(request)
    }

    /**
     * Timer and updater are stopped at once; task cancellation and listener removal are posted to
     * the main thread, where those objects are used.
     */
    fun dispose() {
        myThreadController.checkThread()
        myIsDisposed = true
        myExpirationTimer.onTick.remove(tickExpired)
        myExpirationTimer.stop()
        myAutoUpdater.dispose()
        ThreadManager.getMainController().post {
            val task = myWeatherUpdateTask
            if (task != null) {
                task.cancel()
                myWeatherUpdateTask = null
            }
            val weatherManager = WeatherManager.geti()
            weatherManager.onNewTask.remove(onWeatherLoadTaskLaunch)
            weatherManager.cache.onWeatherChange.remove(onWeatherChange)
            weatherManager.onChange.remove(onGlobalProviderChange)
        }
    }

    /**
     * Enables or disables the automatic weather updater.
     */
    fun setAutoUpdate(value: Boolean) {
        myThreadController.checkThread()
        // Repeated calls with the same value leave the updater alone.
        if (myIsAutoUpdate == value) return
        myIsAutoUpdate = value
        myAutoUpdater.setEnabled(myIsAutoUpdate)
    }

    /**
     * Create weather request for weather update
     */
    fun createRequest(): WeatherRequest {
        ThreadManager.getMainController().checkThread()
        // Callers must ensure a main id exists; globalProviderChange, weatherChange and
        // setDownloadDelay check it first.
        if (myLocation.mainId == null) throw IllegalArgumentException("myLocation.mainId is null")
        return createRequest(myLocation.mainId)
    }

    private fun createRequest(locationId: String?): WeatherRequest {
        ThreadManager.getMainController().checkThread()
        if (locationId == null) throw IllegalArgumentException("locationId is null")
        // The request carries the current main provider id, download delay and client item, so
        // later changes to these need a new request.
        val request = myLocation.locationManager.createWeatherRequest(locationId, "forecast", myMainProviderId)
        request.downloadDelay = myDownloadDelay
        request.clientItem = myLocation.clientItem
        return request
    }

    /**
     * Setting debug JSON marks all of the location as changed; the JSON is read at the next
     * CacheRecordsTask start.
     */
    fun setDebugJson(debugJson: JsonObject?) {
        myDebugJson = debugJson
        myLocation.delta.all = true
    }

    /**
     * Sets the main forecast provider id and marks the location as changed.
     */
    fun setMainProviderId(value: String?) {
        ThreadManager.getMainController().checkThread()
        if (myMainProviderId == value) return
        myMainProviderId = value
        myLocation.delta.all = true
    }

    /**
     * A manual load also bypasses both the local and the server cache.
     */
    fun loadWeather(manual: Boolean): WeatherLoadTask {
        return loadWeather(manual, manual, manual)
    }

    fun loadWeather(manual: Boolean, ignoreLocalCache: Boolean, ignoreServerCache: Boolean): WeatherLoadTask {
        ThreadManager.getMainController().checkThread()
        val request = createRequest()
        request.ignoreLocalCache = ignoreLocalCache
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        // If a forecast download for the same location and provider is already running, that task
        // is returned and the new request's flags go unused.
        var task = WeatherManager.geti().findWeatherTask(request.locationId, "forecast", request.providerId)
        if (task != null) return task
        task = WeatherLoadTask(request)
        task.start()
        return task
    }

    fun getGmtRange(): TimeRange? {
        myThreadController.checkThread()
        return myGmtRange
    }

    /**
     * Lists the provider, expiry state and every interval in shallow form, without a thread check.
     */
    override fun toString(): String {
        val result = StringBuilder()
        result.append("provider=" + myLastResponseProviderId + "\nexpired=" + isExpired() + "\n")
        for (i in myForecastIntervals.indices) {
            val interval = myForecastIntervals[i]
            result.append(i)
            result.append("  ")
            result.append(interval.toStringShallow())
            result.append("\n\n")
        }
        return result.toString()
    }

    /**
     * Print for debugging, first point only
     */
    fun toStringFirstPoint(): String {
        myThreadController.checkThread()
        // "no" means there are no intervals at all.
        if (!have()) {
            return "no"
        }
        var result = "provider=" + myLastResponseProviderId + "\nexpired=" + isExpired()
        if (!myForecastIntervals.isEmpty()) {
            result += "\nfirst point\n" + myForecastIntervals[0].toString()
        }
        return result
    }

    /**
     * Resolves the forecast provider id for the main location.
     */
    fun resolveProviderId(): String? {
        // Resolution is left to the LocationManager for the main id and the "forecast" request.
        return myLocation.locationManager.resolveProviderId(myLocation.mainId, "forecast")
    }

    fun isExpired(): Boolean {
        myThreadController.checkThread()
        return isExpired
    }

    /**
     * Listeners get a change event only when the value actually flips.
     */
    fun setExpired(value: Boolean) {
        myThreadController.checkThread()
        if (isExpired == value) return
        isExpired = value
        val e = DataEvent(AnimationEvent.CHANGE, Any())
        onChange.dispatch(e)
    }

    /**
     * Time when longerm forecast was downloaded
     */
    fun getLongtermUpdateTime(): Long {
        myThreadController.checkThread()
        return myLongtermUpdateTime
    }

    /**
     * Clears expiry, then schedules it for EXPIRATION_AGE_SEC after the long-term update time.
     */
    private fun updateExpired() {
        myThreadController.checkThread()
        setExpired(false)
        myExpirationTimer.stop()
        // Without an update time the data never expires.
        if (myLongtermUpdateTime == 0L) return
        val expiredAgeSec = ((TimeUtil.now() - myLongtermUpdateTime) / 1000f).toLong()
        // An update time in the future leaves the data unexpired with no timer.
        if (expiredAgeSec < 0) return
        // Updated 10 hours ago gives an age of 36,000 s, so the delay is (50,400 − 36,000) × 1000
        // = 14,400,000 ms.
        val delay = (EXPIRATION_AGE_SEC - expiredAgeSec) * 1000
        if (delay < 0) {
            // meteo data are long expired
            setExpired(true)
            return
        }
        // The extra second makes the tick land after the 14-hour mark rather than on it.
        myExpirationTimer.setDelay(delay + 1000)
        myExpirationTimer.setRepeatCount(1)
        myExpirationTimer.start()
    }

    /**
     * Returns last weather provider id.
     */
    fun getLastResponseProviderId(): String? {
        myThreadController.checkThread()
        return myLastResponseProviderId
    }

    /**
     * Sets the download delay passed to weather requests.
     */
    fun setDownloadDelay(value: Long) {
        // Only the auto updater's request is replaced; the current data and any running task keep
        // the old delay.
        if (myDownloadDelay == value) return
        Logger.log("ForecastWeather.setDownloadDelay(), delay=$value, client=${myLocation.clientItem}")
        myDownloadDelay = value
        if (myLocation.mainId == null) {
            return
        }
        val request: WeatherRequest = createRequest()
        getAutoUpdater().setRequest(request)
    }

    /**
     * Reads the cached long-term record, and the nowcasting record when the provider offers it,
     * then finishes for ForecastWeather to apply both.
     */
    internal class CacheRecordsTask(private val myHost: ForecastWeather, internal val myRequest: WeatherRequest) : Task() {
        private val myLocationManager: LocationManager
        private val myResolvedId: String
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean
        private val myProviderId: String?
        private val myCurrentProviderId: String?
        private val myForecastProviderId: String?
        private var myDebugJson: JsonObject? = null
        var nowcastingRecord: WeatherCacheRecord? = null
        var longtermRecord: WeatherCacheRecord? = null

        /**
         * The location's ids and providers are captured here, so later changes to the location do
         * not affect a running task.
         */
        init {
            val location = myHost.myLocation
            myLocationManager = location.locationManager
            val resolvedId = location.mainInfo?.id
            // A location without main info cannot be read, and construction fails.
            myResolvedId = resolvedId ?: throw NullPointerException("mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location.isMainGeoLocation()
            myProviderId = myHost.myMainProviderId
            myCurrentProviderId = location.locationManager.findProviderId(location.mainId, "current")
            myForecastProviderId = location.locationManager.findProviderId(location.mainId, "forecast")
        }

        /**
         * Geo-located places take the best transient forecast record from LocationManager; the
         * others ask the cache for the request's record.
         */
        override fun doStart() {
            ThreadManager.getMainController().checkThread()
            // Debug JSON is read at start, not at construction, so it can be set between those
            // steps.
            myDebugJson = myHost.myDebugJson
            val weatherManager = WeatherManager.geti()
            val cache = weatherManager.cache
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(true, "forecast", { record ->
                    onLongtermRecordReady(record)
                })
            } else {
                cache.asyncRequestRecord(myRequest, object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        onLongtermRecordReady(record)
                    }
                })
            }
        }

        /**
         * Clones the found record so that ForecastWeather can change its intervals without
         * touching the cache's copy.
         */
        internal fun onLongtermRecordReady(record: WeatherCacheRecord?) {
            ThreadManager.getMainController().checkThread()
            var foundRecord: WeatherCacheRecord? = record
            if (myDebugJson != null) {
                Logger.log("myDebugJson is not null")
                val loadedRecord = ForecastWeatherRecord(myResolvedId, "forecast", null)
                loadedRecord.readWeatherJson(myDebugJson)
                foundRecord = loadedRecord
            }
            this.longtermRecord = null
            var nowcastingResolvedId = myResolvedId
            if (foundRecord != null) {
                this.longtermRecord = WeatherCacheRecord.clone(foundRecord)
                // Nowcasting is asked for the location the long-term record belongs to, which may
                // differ from the resolved main id.
                nowcastingResolvedId = foundRecord.locationId
            }
            // Nowcasting is only read when the current provider is "foreca-nowcasting" or the
            // forecast provider is "foreca"; otherwise the task finishes with long-term data only.
            if ("foreca-nowcasting" == myCurrentProviderId ||
                    "foreca" == myForecastProviderId) {
                requestNowcastingRecord(nowcastingResolvedId)
            } else {
                mainRecordsReady()
            }
        }

        private fun requestNowcastingRecord(nowcastingResolvedId: String) {
            ThreadManager.getMainController().checkThread()
            val nowcastingRequest = myLocationManager.createWeatherRequest(nowcastingResolvedId, "nowcasting", myProviderId)
            nowcastingRequest.clientItem = myClientItem
            val cacheLoadTask = WeatherCacheRecordLoadTask(nowcastingRequest)
            cacheLoadTask.onFinishCallback = object : Task.OnFinishListener {
                override fun onFinish(e: TaskEvent) {
                    val record = cacheLoadTask.record
                    if (record != null) {
                        nowcastingRecord = WeatherCacheRecord.clone(record)
                    }
                    // The task finishes whether or not a nowcasting record was found.
                    mainRecordsReady()
                }
            }
            cacheLoadTask.start()
        }

        /**
         * A cancelled task ends silently; a disposed location ends as an error, so
         * onWeatherUpdateFinish skips applying it.
         */
        private fun mainRecordsReady() {
            ThreadManager.getMainController().checkThread()
            if (isCancelled()) return

            if (myHost.myLocation.isDisposed()) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            done()
        }
    }

    companion object {
        /**
         * Location forecast is expired after this time
         */
        private const val EXPIRATION_AGE_SEC = 14 * 3600L

        // minutes in a nowcasting interval
        private const val INTERVAL_MINUTE_COUNT = 15
    }
}
