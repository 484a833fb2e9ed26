/*
 * Keeps one location's weather fresh by deciding, from the cached record, whether to download now
 * or arm a timer for later. Enabling subscribes to timer ticks, network changes, screen-on and
 * internet-access-lock changes, and each of them funnels into validate(). validate() passes its
 * gates, joins an existing WeatherLoadTask or asks the cache asynchronously, and the cache
 * callback then either sends a request via sendRequest() or calls timer.setDelay(). When a task
 * finishes, its error is sorted into a source and a retry count, which later pick the backoff
 * interval. Shared state is meant to be touched on the main thread: setRequest and setEnabled post
 * there, dispose hops there, and a guard throws if validate() runs about 50 times within 5
 * seconds.
 */
package yo.lib.model.location.weather

import app.log.Logger
import rs.lib.mp.ErrorReporter
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.network.InternetAccessLock
import rs.lib.mp.network.NetworkMonitor
import rs.lib.mp.screen.ScreenMonitor
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.time.Timer

import yo.lib.model.location.Location
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * Built per Location; dispose() must be called on that location's threadController, while
 * everything else runs on the main controller.
 */
class WeatherUpdater(private val location: Location) {
    /**
     * Last observed network state; onConnectionChange compares against it to ignore repeated
     * events, and it is forced to true when connection detection is unsupported.
     */
    private var isConnected = false
    /**
     * Set only by setRequest() on the main thread; validate() returns early until it is
     * initialized.
     */
    private lateinit var request: yo.lib.model.weather.WeatherRequest
    /**
     * In-flight task, either started by sendRequest() or joined from WeatherManager; while it is
     * non-null, validate() starts nothing new.
     */
    private var weatherLoadTask: WeatherLoadTask? = null
    private val threadController = location.threadController
    var name: String? = null
    private var isEnabled = false
    /**
     * Consecutive failures of the same error source; validateStep2 maps 0 to entry 0, n to entry
     * n-1, and clamps to the last entry of the retry array.
     */
    private var retryCount = 0
    var isDisposed = false
    /**
     * Copied onto every request in sendRequest(); for the main geo location it also routes
     * OnCacheRecordReady to the best-transient-record path.
     */
    var background = false
    private var debugRequestsCount = 0L

    /**
     * Used to prevent infinite loop in validate().
     * stores starting time of validate()
     */
    private var inifiniteLoopCheckStart = 0L
    /**
     * Counts down once for each validate() call inside the current 5-second window, starting from
     * INFINITE_LOOP_CHECK_COUNT.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * Every log() line since the last window reset; attached to the crash report when the loop
     * guard fires.
     */
    private var infiniteLoopLog = ""
    /**
     * Error source of the previous attempt; a different source restarts retryCount so backoff for
     * one kind of error does not carry over to another.
     */
    private var lastErrorSource : Int = ERROR_SOURCE_NO
    /**
     * In seconds; used for every error source except LAN. It is read at index 0, so it must not be
     * empty.
     */
    private var serverRetryIntervals : IntArray = DEFAULT_SERVER_RETRY_INTERVALS
    private var isConnectionDetectionSupported = true
    /**
     * Read only to report the updater's lifetime in hours when starting a task runs out of memory.
     */
    private var debugInitTime = System.currentTimeMillis()
    /**
     * Single lazily created timer; its delay is set in validateStep2 or OnBestWeatherRecordReady,
     * and validate() stops it on each pass that gets past its gates.
     */
    private val timer: Timer by lazy {
        Timer(1000)
    }

    /**
     * Runs on the main thread when a task ends, whether it was started here or joined.
     */
    private val onWeatherTaskFinish = object: EventListener<AnimationEvent> {
        override fun onEvent(event: AnimationEvent?) {
            ThreadManager.getMainController().checkThread()

            if (TRACE) log("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + request.toString())
            val task = (event as TaskEvent).getTask() as WeatherLoadTask
            // Detaching and clearing before validate() matters: otherwise validate() would see the
            // finished task as still loading and return at its in-flight check.
            task.onFinishSignal.remove(this)
            weatherLoadTask = null
            // A cancelled task changes no retry bookkeeping; it simply validates again.
            if (task.isCancelled) {
                if (TRACE) log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                validate()
                return
            }

            val errorId = task.error?.getId()
            if (errorId != null) log("errorId=" + errorId)

            // `&&` binds tighter than `||`. Example: no error gives retryCount 0; "noConnection"
            // with detection also resets it, since reconnection drives the retry; two
            // UnknownHostException results in a row give 1 and then 2; an unknown error after that
            // resets to 0 and then becomes 1.
            val errorSource = findErrorSource(errorId)
            if (errorSource == ERROR_SOURCE_NO || errorSource==ERROR_SOURCE_NO_CONNECTION && isConnectionDetectionSupported) {
                retryCount = 0
            }
            else {
                if (lastErrorSource!=errorSource) retryCount = 0
                retryCount++
            }
            lastErrorSource = errorSource
            // No validate() here while connection detection is supported: with no connection, the
            // next attempt is driven by onConnectionChange rather than by looping into another
            // request immediately. Without detection the retry backoff schedules it.
            if (errorSource==ERROR_SOURCE_NO_CONNECTION && isConnectionDetectionSupported) {
                // validated again on connection change
            }
            else {
                if (TRACE && errorSource!=ERROR_SOURCE_NO) log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource)
                // validate() goes back through the cache, and in validateStep2 the record's error,
                // if any, together with retryCount picks the delay.
                validate()
            }
        }
    }

    /**
     * Maps an error id to a source: null gives NO, "java.net.UnknownHostException" gives LAN,
     * "noConnection" gives NO_CONNECTION, and any other id gives UNKNOWN.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return ERROR_SOURCE_NO
        if (errorId == "java.net.UnknownHostException") return ERROR_SOURCE_LAN
        if (errorId == "noConnection") return ERROR_SOURCE_NO_CONNECTION
        return ERROR_SOURCE_UNKNOWN
    }

    /**
     * Also appends a timestamped line to infiniteLoopLog, which is cleared only when validate()
     * opens a new window. The millisecond part is not zero-padded: a time ending in 005 prints as
     * ".5".
     */
    private fun log(message: String) {
        Logger.log(message)
        val time = TimeUtil.currentTimeMs()
        val entry = StringBuffer()
            .append(TimeUtil.formatTime(time))
            .append(".")
            .append(time% 1000)
            .append(" ")
            .append(message)
            .append("\n")
        infiniteLoopLog += entry
    }

    /**
     * now make weather request
     */
    private fun sendRequest() {
        // Mutates the shared request (background, clientItem) before wrapping it in a fresh task,
        // so these fields reflect the latest state on each send.
        ThreadManager.getMainController().checkThread()
        if (TRACE) log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n"+this.request.toString()+", retryCount="+retryCount)

        this.debugRequestsCount++
        val request = request
        request.background = this.background
        val location = checkNotNull(location)
        request.clientItem = location.clientItem
        val task = WeatherLoadTask(request)
        task.name = task.name + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread()
        // Recorded before start() so any validate() triggered meanwhile returns at the in-flight
        // check; the finish listener is also attached before start().
        weatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        try {
            task.start()
        } catch (e: OutOfMemoryError) {
            // The lifetime is computed as milliseconds divided by 3600000; for example, 7200000 ms
            // reports 2.0 hours.
            val tooManyThreadsMsg = "Looks like too many download threads, requestCount=$debugRequestsCount, lifeTime=${((System.currentTimeMillis() - debugInitTime).toDouble()/3600000L)} hours\ncaused by " + Logger.stackTraceToString(e)
            throw RuntimeException(tooManyThreadsMsg)
        }
    }

    /**
     * Fired by the timer armed in validateStep2 or OnBestWeatherRecordReady.
     */
    private val tick = object: EventListener<AnimationEvent> {
        override fun onEvent(event: AnimationEvent?) {
            if (TRACE) log("WeatherUpdater.tick(), name=" + name)

            ThreadManager.getMainController().checkThread()
            validate()
        }
    }

    private val onScreenOn = object: EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (TRACE) log("WeatherUpdater, onScreenOn()")
            validate()
        }
    }

    /**
     * asynchronously receives record by request
     */
    private fun validate() {
        // Loop guard first: if more than 5 s have passed since the window start, or the clock went
        // backwards (delta < 0), a new window opens with a full counter and an empty log.
        // Otherwise the counter drops, and reaching 0 reports and throws.
        ThreadManager.getMainController().checkThread()

        val now = System.currentTimeMillis()

        val delta = now - inifiniteLoopCheckStart
        if (delta > INFINITE_LOOP_CHECK_SECONDS * 1000 || delta < 0) {
            if (TRACE) log("inifiniteLoopCheckStart reset, name=" + name)
            inifiniteLoopCheckStart = now
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        }
        else {
            infiniteLoopCounter--
            if (TRACE) log("c=" + infiniteLoopCounter + ", inifiniteLoopCheckStart=" + TimeUtil.timeToString(inifiniteLoopCheckStart)+", ms="+now)
            if (infiniteLoopCounter == 0) {
                ErrorReporter.setString("name", name)
                val requestInfo = StringBuilder()
                ErrorReporter.setString("request", requestInfo.append(request.toString()).append("").toString())
                ErrorReporter.setString("inifiniteLoopCheckStart", TimeUtil.timeToString(inifiniteLoopCheckStart))
                ErrorReporter.setLong("ms", now)
                var loopInfo = infiniteLoopLog
                // Keeps the newest 1018 characters behind a "[cut]" prefix; a 1500-char log gives
                // cutStart 482 and substring(482, 1500).
                if (loopInfo.length > 1018) {
                    val cutStart = (loopInfo.length - 1018).coerceAtLeast(0)
                    loopInfo = "[cut]" + loopInfo.substring(cutStart, cutStart + 1018)
                }
                ErrorReporter.setString("loopLog", loopInfo)
                throw RuntimeException("Infinite loop")
            }
        }

        if (TRACE) log("WeatherUpdater.validate(), name=" + name + ", running=" + isEnabled + ", name=" + name+", weatherLoadTask="+weatherLoadTask)
        // The gates (disabled, internet locked, no request) return before timer.stop(), so they
        // leave any pending timer as it is.
        if (!isEnabled) {
            if (TRACE) log("skip a")
            return
        }

        // No work while internet access is locked; onInternetAccessLockChange calls validate()
        // again when the lock changes.
        if (InternetAccessLock.isLocked()) {
            return
        }

        if (!::request.isInitialized) return

        val request = request
        if (TRACE) log("validate(), request...\n" + request)
        if (TRACE) log("skip c")

        val locationId = request.locationId
        val requestId = request.getRequestId()
        val serverProviderId = request.getProviderId()

        // Stopped here because every outcome below either waits on a task or sets a fresh delay,
        // which replaces the old schedule.
        timer.stop()


        if (weatherLoadTask != null) {
            // we are in middle of loading already
            if (TRACE) log("skip d")
            return
        }

        // Another holder may already be downloading the same location, request and provider;
        // joining its task avoids a duplicate download. A finished task is rejected because the
        // updater would wait on it.
        val weatherManager = yo.lib.model.weather.WeatherManager.geti()
        val task = weatherManager.findWeatherTask(locationId, requestId, serverProviderId)
        if (task != null) {
            check(!task.isFinished) { "Task is already finished" }
            task.onFinishSignal.add(onWeatherTaskFinish)
            weatherLoadTask = task
            if (TRACE) log("skip e")
            return
        }

        // The answer arrives later in OnCacheRecordReady, which may call validateStep2.
        val cache = weatherManager.cache
        /**
         * asynchronously received record by request
         */
        cache.asyncRequestRecord(request, OnCacheRecordReady())
    }



    /**
     * Chooses between sending now and arming the timer from one cache record. ignoreLocalCache is
     * reset first, and only paths that distrust the record set it back to true.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        val request = request
        val locationId = request.locationId
        val requestId = request.getRequestId()
        val currentMoment = TimeUtil.getGmtNow()
        var nextDownloadTime : Long = 0L
        var downloadTime : Long = 0L
        if (TRACE) log("record.getDownloadTime()=" + record.getDownloadTime())
        request.setIgnoreLocalCache(false)
        // Invariant: a record carrying an error must have a download time; a violation is reported
        // and throws.
        if (record.getDownloadTime() == null) {
            val error = record.error
            if (error != null) {
                ErrorReporter.setString("error", error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }

        // Set before branching so that any later crash report carries the record's state.
        ErrorReporter.setString("record.getDownloadTime()", record.getDownloadTime().toString())
        ErrorReporter.setString("error", "" + record.error)


        if (record.getDownloadTime() != null) {
            val nextDownloadIntervalSec = record.getNextDownloadIntervalSec()
            val cacheProviderId = record.getProviderId()
            val cacheStationId = record.stationId
            // The do/while(false) lets the error branch `break` straight to the shared scheduling
            // below.
            do {
                // The record came from a different provider or station than the request now
                // resolves to, so it is refetched while ignoring the local cache.
                if (cacheProviderId != request.resolveServerProviderId() || cacheStationId != request.getStationId()) {
                    if (TRACE) {
                        log("before sendRequest(), cacheProviderId=" + cacheProviderId + ", request.providerId=" + request.getProviderId() + ", cacheStationId=" + cacheStationId + ", request.stationId=" + request.getStationId())
                    }
                    ErrorReporter.setString("cacheProviderId", cacheProviderId)
                    ErrorReporter.setString("cacheStationId", cacheStationId)
                    ErrorReporter.setString("request.resolveServerProviderId()", request.resolveServerProviderId())
                    ErrorReporter.setString("request.stationId", request.getStationId())
                    request.setIgnoreLocalCache(true)
                    sendRequest()
                    return
                }
                downloadTime = record.getDownloadTimeAsDate()
                // A zero download time is treated as now, so the next download is scheduled from
                // the present moment.
                if (downloadTime == 0L) {
                    downloadTime = TimeUtil.getGmtNow()
                    log("WeatherUpdater.getNextDownloadGmt(), downloadTime missing")
                }

                // Error record: the next attempt comes after a backoff measured from the record's
                // download time.
                if (record.error != null) {
                    log("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + record.error)
                    val errorId = record.error!!.getId()
                    val errorSource = findErrorSource(errorId)
                    if (lastErrorSource!=errorSource) {
                        retryCount = 0
                        lastErrorSource = errorSource
                    }

                    var retryIntervals : IntArray = serverRetryIntervals
                    if (errorSource==ERROR_SOURCE_LAN) retryIntervals = LAN_RETRY_INTERVALS

                    // With the default array [5,10,60,300,900,1800]: retryCount 0 or 1 gives 5, 2
                    // gives 10, 6 gives 1800, and 9 is clamped to 1800. For LAN errors, retryCount
                    // 3 gives LAN_RETRY_INTERVALS[2] = 5.
                    val intervalSec = if (retryCount==0) retryIntervals[0] else if (retryCount - 1 > retryIntervals.count() - 1) retryIntervals[retryIntervals.count() - 1] else retryIntervals[retryCount - 1]
                    log("WeatherUpdater, RETRY. retryCount="+retryCount+", intervalSec=" + intervalSec+", name="+name+", lastTime="+downloadTime)
                    nextDownloadTime = downloadTime + intervalSec*1000L
                    break
                }
                // A download time in the future cannot be scheduled from, so the record is
                // bypassed and refetched.
                if (downloadTime > currentMoment) {
                    log("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + TimeUtil.timeToString(downloadTime) + ", gmtNow=" + TimeUtil.timeToString(currentMoment) + ", record.downloadTime=" + record.getDownloadTime() + ", locationId=" + locationId + ", requestId=" + requestId)
                    request.setIgnoreLocalCache(true)
                    sendRequest()
                    return
                }
                // Normal case: with an interval of 1800 s the next download is due 1800000 ms
                // after the last one.
                nextDownloadTime = downloadTime + (nextDownloadIntervalSec * 1000).toLong()
            } while (false)
        }

        // Still 0 only when the record has no download time and no error; with nothing to schedule
        // from, it fetches without setting ignoreLocalCache.
        if (nextDownloadTime==0L) {
            if (TRACE) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }
        // Example: next download due at 10:30 with the time now 10:20 gives 600000 ms on the
        // timer; a due or past time sends now, bypassing the cache.
        val delay = nextDownloadTime-currentMoment
        if (TRACE) log("WeatherUpdater.validate(), name=" + name + ", delay=" + delay/1000/60 + " min, delay=" + delay + ", nextDownloadGmt=" + TimeUtil.timeToString(nextDownloadTime) + ", gmt=" + TimeUtil.formatGmt(TimeUtil.getGmtNow()) + ", downloadTime=" + TimeUtil.timeToString(downloadTime) + ", downloadTimeText=" + record.getDownloadTime() + ", httpCacheAgeSec=0")

        if (delay<=0) {
            log("delay <= 0, sendRequest(), delay=" + delay)
            if (TRACE) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay)
            request.setIgnoreLocalCache(true)
            sendRequest()
        }
        else {
            timer.setDelay(delay)
            timer.start()
        }
    }

    /**
     * isDisposed is set at once so that queued setEnabled posts skip. On the main thread it then
     * disables everything and detaches from the task without cancelling it.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        ThreadManager.getMainController().execute {
            run {
                setMainEnabled(false)

                if (weatherLoadTask != null) {
                    weatherLoadTask!!.onFinishSignal.remove(onWeatherTaskFinish)
                    weatherLoadTask = null
                }

            }
        }
        if (TRACE) log("WeatherUpdater.dispose(), name=" + name)
    }

    /**
     * Drops the result if the updater was disabled meanwhile; a null record means nothing is
     * cached, so it downloads.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
            if (location == null || !isEnabled) return
            if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + (if (record != null) record.getProviderId() else null) + ", request.providerId="+request.getProviderId())
            // For the main geo location in background mode, a better transient record may exist;
            // this cache record is passed along as the fallback.
            if (location.isMainGeoLocation && background) {
                val locationManager = location.locationManager
                val requestId = request.getRequestId()
                if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                locationManager.findBestTransientWeatherRecord(true, requestId, OnBestWeatherRecordReady(record))
                return
            }
            if (record == null) {
                log("WeatherUpdater, record is null")
                sendRequest()
                return
            }

            validateStep2(record)
        }
    }

    /**
     * The best record is used only if it is updated; otherwise the cache record is used, and if
     * both are null it downloads.
     */
    private inner class OnBestWeatherRecordReady(private val record: WeatherCacheRecord?) : WeatherCacheRecord.Callback {
        override fun run(bestWeatherRecord: WeatherCacheRecord?) {
            var bestWeatherRecord : WeatherCacheRecord? = bestWeatherRecord
            if (!isEnabled) return
            var gmtNow = TimeUtil.getGmtNow()

            if (bestWeatherRecord == null || !bestWeatherRecord!!.isUpdated) bestWeatherRecord = record
            if (bestWeatherRecord == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            if (TRACE) log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord)
            val downloadTimeGmt = bestWeatherRecord!!.getDownloadTimeAsDate()
            var nextDownloadGmt = downloadTimeGmt + bestWeatherRecord!!.getNextDownloadIntervalSec() * 1000
            var updated = bestWeatherRecord!!.isUpdated
            if (TRACE) log("updated=" + updated + ", downloadDelay=" + request.downloadDelay)
            // A not-updated record still defers while within request.downloadDelay. Example:
            // downloaded at 10:00 with a 15-minute delay and the time now 10:05 gives next 10:15,
            // so it waits 10 minutes.
            if (!updated && request.downloadDelay != 0L && !TimeUtil.isNaN(downloadTimeGmt)) {
                nextDownloadGmt = downloadTimeGmt + request.downloadDelay
                if (gmtNow < nextDownloadGmt) {
                    log("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
            // Updated means fresh: wait until nextDownloadGmt instead of running the usual
            // validateStep2 logic.
            if (updated) {
                if (downloadTimeGmt == 0L) {
                    throw IllegalStateException("downloadGmt is NaN")
                }

                var delay = nextDownloadGmt - gmtNow
                if (TRACE) {
                    log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000 + " sec, bestWeatherRecord.locationId=" + bestWeatherRecord!!.getLocationId())
                }
                // A negative delay is reported and replaced with 300000 ms (5 minutes).
                if (delay < 0) {
                    ErrorReporter.setLong("delay", delay)
                    ErrorReporter.setString("gmtNow", TimeUtil.timeToString(gmtNow))
                    ErrorReporter.setString("downloadGmt", TimeUtil.timeToString(downloadTimeGmt))
                    ErrorReporter.setString("nextDownloadGmt", TimeUtil.timeToString(nextDownloadGmt))
                    ErrorReporter.setLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord!!.expireAgeSec.toLong())
                    ErrorReporter.logException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 300000L
                }
                timer.setDelay(delay)
                timer.start()
                return
            }
            validateStep2(bestWeatherRecord!!)
            return
        }
    }

    /**
     * Toggling re-reads connectivity, or assumes a connection when detection is unsupported; this
     * changes whether "noConnection" errors reset retries and wait for onConnectionChange.
     */
    fun setConnectionDetectionSupported(supported: Boolean) {
        ThreadManager.getMainController().checkThread()
        if (isConnectionDetectionSupported==supported) return
        isConnectionDetectionSupported = supported
        isConnected = if (isConnectionDetectionSupported) NetworkMonitor.isConnected() else true
    }

    /**
     * When unsupported, every event resets retries and revalidates. When supported, events without
     * a state change are ignored, reconnecting resets retryCount, and both transitions call
     * validate().
     */
    private val onConnectionChange = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (!isConnectionDetectionSupported) {
                retryCount = 0
                if (TRACE) log("WeatherUpdater.onConnectivityAction(), not supported")
                validate()
                return
            }
            if (isConnected==NetworkMonitor.isConnected()) return
            isConnected = NetworkMonitor.isConnected()
            if (isConnected) {
                retryCount = 0
            }
            log("WeatherUpdater.onConnectivityAction(), end")
            validate()
        }
    }

    /**
     * Unlocking resumes updates, since validate() returns early while the lock is held.
     */
    private val onInternetAccessLockChange = object : EventListener<AnimationEvent> {
        public override fun onEvent(event: AnimationEvent?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validate()
        }
    }

    /**
     * Callable from any thread; the post is skipped if dispose() ran before it executes.
     */
    fun setEnabled(enabled: Boolean) {
        ThreadManager.getMainController().post {
            if (isDisposed) return@post
            setMainEnabled(enabled)
        }
    }

    /**
     * No-op when the state is unchanged. Disabling stops the timer and removes all four listeners;
     * enabling snapshots connectivity before the first validate().
     */
    fun setMainEnabled(enabled: Boolean) {
        ThreadManager.getMainController().checkThread()
        if (TRACE) log("WeatherUpdater.validate(), run(), b=" + enabled + ", name=" + name)
        if (isEnabled == enabled) return
        isEnabled = enabled
        if (!isEnabled) {
            timer.stop()
            timer.getOnTick().remove(tick)
            NetworkMonitor.getOnChange().remove(onConnectionChange)
            ScreenMonitor.getOnScreenOn().remove(onScreenOn)

                rs.lib.mp.network.InternetAccessLock.getOnChange().remove(onInternetAccessLockChange)

            return
        }

        //validate but first subscribe
        timer.getOnTick().add(tick)

        NetworkMonitor.getOnChange().add(onConnectionChange)
        ScreenMonitor.getOnScreenOn().add(onScreenOn)
        isConnected = NetworkMonitor.isConnected()
        if (!isConnectionDetectionSupported) isConnected = true

            rs.lib.mp.network.InternetAccessLock.getOnChange().add(onInternetAccessLockChange)

        validate()
    }

    /**
     * Posted to the main thread. A changed location, provider or station resets retries and
     * restarts the loop window with a full counter, though the log is kept; the first request
     * resets nothing.
     */
    fun setRequest(inputRequest: yo.lib.model.weather.WeatherRequest) {
        ThreadManager.getMainController().post {
            run {
                if (::request.isInitialized && (request.getLocationId() != inputRequest.getLocationId() || request.getProviderId() != inputRequest.getProviderId() || request.getStationId() != inputRequest.getStationId())) {
                    retryCount = 0
                    inifiniteLoopCheckStart = System.currentTimeMillis()
                    infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                    if (TRACE) log("setRequest(), inifiniteLoopCheckStart=" + TimeUtil.timeToString(inifiniteLoopCheckStart) + ", infiniteLoopCounter=" + infiniteLoopCounter)
                }
                request = inputRequest
                if (TRACE) log("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.getLocationId())
                validate()
            }
        }
    }

    /**
     * Replaces the backoff used for non-LAN errors, starting from the next error record.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        ThreadManager.getMainController().checkThread()
        serverRetryIntervals = intervals
    }

    companion object {
        private const val INFINITE_LOOP_CHECK_SECONDS = 5
        private const val INFINITE_LOOP_CHECK_COUNT = 50
        /**
         * Error sources produced by findErrorSource; lastErrorSource starts at ERROR_SOURCE_NO.
         */
        private const val ERROR_SOURCE_NO = -1
        private const val ERROR_SOURCE_UNKNOWN = 0
        private const val ERROR_SOURCE_LAN =1
        private const val ERROR_SOURCE_NO_CONNECTION =2
        /**
         * Public switch for the verbose log() calls that are guarded throughout.
         */
        var TRACE = false
        /**
         * Used instead of serverRetryIntervals when the error is an UnknownHostException.
         */
        private val LAN_RETRY_INTERVALS : IntArray = IntArray(7)//sec after 'no internet' error occurs
        private val DEFAULT_SERVER_RETRY_INTERVALS : IntArray = IntArray(6)
        /**
         * Public arrays in seconds, filled in init: current 5, 10, 15 and 30 minutes; forecast 10,
         * 20 and 40 minutes.
         */
        var LONG_CURRENT_RETRY_INTERVALS  : IntArray
        var LONG_FORECAST_RETRY_INTERVALS : IntArray

        /**
         * All values are in seconds; for example, 30 * 60 = 1800 s is the longest default server
         * backoff.
         */
        init {
            LAN_RETRY_INTERVALS[0] = 1
            LAN_RETRY_INTERVALS[1] = 1
            LAN_RETRY_INTERVALS[2] = 5
            LAN_RETRY_INTERVALS[3] = 10
            LAN_RETRY_INTERVALS[4] = 20
            LAN_RETRY_INTERVALS[5] = 60
            LAN_RETRY_INTERVALS[6] = 5*60

            DEFAULT_SERVER_RETRY_INTERVALS[0] = 5
            DEFAULT_SERVER_RETRY_INTERVALS[1] = 10
            DEFAULT_SERVER_RETRY_INTERVALS[2] = 60
            DEFAULT_SERVER_RETRY_INTERVALS[3] = 5 * 60
            DEFAULT_SERVER_RETRY_INTERVALS[4] = 15 * 60
            DEFAULT_SERVER_RETRY_INTERVALS[5] = 30 * 60

            LONG_CURRENT_RETRY_INTERVALS = IntArray(4)
            LONG_FORECAST_RETRY_INTERVALS = IntArray(3)
            LONG_CURRENT_RETRY_INTERVALS[0] = 5*60
            LONG_CURRENT_RETRY_INTERVALS[1] = 10*60
            LONG_CURRENT_RETRY_INTERVALS[2] = 15*60
            LONG_CURRENT_RETRY_INTERVALS[3] = 30*60
            LONG_FORECAST_RETRY_INTERVALS[0] = 10*60
            LONG_FORECAST_RETRY_INTERVALS[1] = 20*60
            LONG_FORECAST_RETRY_INTERVALS[2] = 40*60
        }
    }
}
