/*
 * Keeps the current weather of one Location in step with the weather cache and tracks whether it
 * is expired. A CacheRecordTask reads the cached record on the main thread, and
 * onWeatherUpdateFinish passes the result to the location's thread, where cacheRecordReady fills
 * `weather` and restarts the expiration timer. Changes of provider, location, download delay and
 * cache content build a fresh WeatherRequest through createRequest and hand it to the
 * WeatherUpdater; most of them also start a new cache read. The WeatherManager subscriptions are
 * added by init and removed by dispose, both through posts to the main thread.
 */
package yo.lib.model.location.weather

import kotlinx.serialization.json.JsonObject
import app.log.Logger
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.time.Timer
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.MomentWeather
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.part.WeatherLink

/**
 * Most members check their thread: main-thread members call ThreadManager.getMainController(),
 * while state read by presentation goes through myThreadController, which is the location's own.
 */
class CurrentWeather(private val myLocation: Location) {
	private var myIsAutoUpdate = false
	private var myIsDisposed = false
	@JvmField
	var downloadGmt: Long = 0
	@JvmField
	var weather = MomentWeather()
	@JvmField
	var onChange = EventDispatcher<AnimationEvent>()
	/**
	 * updateExpired sets the delay and repeat count again before each start, so the constructor
	 * values only matter until then; its tick sets isExpired through tickExpired.
	 */
	private val myExpirationTimer = Timer(1000, 1)
	/**
	 * Both accessors must run on the location's thread. The setter dispatches CHANGE only when the
	 * value really flips, so repeated assignments of the same value send no events.
	 */
	var isExpired = false
		get() {
			myThreadController.checkThread()
			return field
		}
		set(value) {
			myThreadController.checkThread()
			if (field == value) return
			field = value
			val e = AnimationEvent(AnimationEvent.CHANGE, Any())
			onChange.dispatch(e)
		}
	val updateTime: Long
		get() = weather.updateTime.longValue
	var weatherLink: WeatherLink = WeatherLink()
		private set

	@JvmField
	internal val myThreadController: ThreadController
	/**
	 * Holds the latest cache-read task; onWeatherUpdateFinish and dispose set it back to null.
	 */
	internal var myWeatherUpdateTask: CacheRecordTask? = null
	val autoUpdater: WeatherUpdater

	/**
	 * selects the longer, presentation-safe expiration age
	 */
	@JvmField
	var presentationSafeExpirationAge = false
	@JvmField
	var onNewTask = EventDispatcher<AnimationEvent>()

	private val tickExpired = object: EventListener<AnimationEvent> {
		override fun onEvent(e: AnimationEvent?) {
			isExpired = true
		}
	}

	private val onWeatherLoadTaskLaunch = object: EventListener<AnimationEvent> {
		override fun onEvent(e: AnimationEvent?) {
			weatherLoadTaskLaunch(e)
		}
	}
	private val onWeatherChange = object: EventListener<AnimationEvent> {
		override fun onEvent(e: AnimationEvent?) {
			weatherChange(e)
		}
	}
	private val onGlobalProviderChange = object: EventListener<AnimationEvent> {
		override fun onEvent(e: AnimationEvent?) {
			globalProviderChange()
		}
	}

	/**
	 * Runs on the main thread. A failed task leaves the current weather untouched. On success the
	 * record goes to the location's thread, and the disposed check there also covers a dispose
	 * that happens while the runnable waits.
	 */
	private val onWeatherUpdateFinish: Task.OnFinishListener = object : Task.OnFinishListener {
		override fun onFinish(e: TaskEvent) {
			ThreadManager.getMainController().checkThread()
			myWeatherUpdateTask = null
			val task = e.task as CacheRecordTask
			if (!task.isSuccess) return
			myThreadController.runLater(object : Runnable {
				override fun run() {
					if (myIsDisposed) return
					cacheRecordReady(task.currentRecord)
				}
			})
		}
	}

	private var myDownloadDelay: Long = 0
	private var myDebugJson: JsonObject? = null
	private var myMainProviderId: String? = null

	/**
	 * No-op when the id is unchanged; otherwise rereads the cache and updates the auto-updater.
	 * createRequest throws if the location has no main id.
	 */
	fun setMainProviderId(mainProviderId: String?) {
		ThreadManager.getMainController().checkThread()
		if (myMainProviderId == mainProviderId) return
		myMainProviderId = mainProviderId
		val request = createRequest()
		updateWeather(request)
		autoUpdater.setRequest(request)
	}

	var lastResponseProviderId: String? = null
		private set
	////
	// Create load request and create task
	fun loadWeather(manual: Boolean): WeatherLoadTask {
		// A manual load bypasses both local and server caches; an automatic one uses both.
		return loadWeather(manual, manual, manual)
	}

	fun loadWeather(manual: Boolean, ignoreLocalCache: Boolean, ignoreServerCache: Boolean): WeatherLoadTask {
		ThreadManager.getMainController().checkThread()
		val request = createRequest()
		request.ignoreLocalCache = ignoreLocalCache
		request.ignoreServerCache = ignoreServerCache
		request.manual = manual
		// When a load with the same location, "current" request and provider is already running,
		// that task is returned, so duplicate downloads are not started.
		val foundTask = WeatherManager.geti().findWeatherTask(request.locationId, "current", request.providerId)
		if (foundTask != null) {
			return foundTask
		}
		val task = WeatherLoadTask(request)
		task.start()
		return task
	}

	fun have(): Boolean {
		return weather.have
	}

	override fun toString(): String {
		val result = StringBuilder()
		result.append("provider=")
		result.append(lastResponseProviderId)
		result.append("\n")
		result.append("expired=")
		result.append(isExpired)
		result.append("\n")
		result.append(weather.toString())
		return result.toString()
	}

	/**
	 * A null record clears the weather. Any other record supplies content, error, link and
	 * download time, and the expiration is recomputed. CHANGE is dispatched in both cases, and
	 * updateExpired may send one more.
	 */
	internal fun cacheRecordReady(record: CurrentWeatherRecord?) {
		myThreadController.checkThread()
		if (record == null) {
			weather.clear()
		} else {
			val content = record.weather
			lastResponseProviderId = content.providerId
			weather.setContent(content)
			val error = record.error
			if (error != null) {
				weather.setError(error)
			}
			weather.apply()
			weatherLink = record.weather.link ?: WeatherLink()
			downloadGmt = record.downloadTimeAsDate
			updateExpired()
		}
		val e = AnimationEvent(AnimationEvent.CHANGE, Any())
		onChange.dispatch(e)
	}

	/**
	 * triggered on WeatherManager onChange event
	 */
	private fun globalProviderChange() {
		ThreadManager.getMainController().checkThread()
		// Returns early because createRequest would throw without a main id.
		if (myLocation.mainId == null) return
		val request = createRequest()
		updateWeather(request)
		loadWeather(false)
		autoUpdater.setRequest(request)
	}

	/**
	 * Example with default settings: an update time 3600 s old leaves (10800 − 3600) × 1000 =
	 * 7,200,000 ms, so the timer fires after 7,201,000 ms. An undefined update time leaves
	 * isExpired false with no timer running.
	 */
	private fun updateExpired() {
		myThreadController.checkThread()
		isExpired = false
		myExpirationTimer.stop()
		val momentMillis = weather.updateTime.longValue
		if (TimeUtil.isUndefined(momentMillis)) return

		/**
		 * natural unit of moment age is second
		 */
		var momentAge = ((TimeUtil.now() - momentMillis) / 1000f).toLong()
		// A negative age means the update time lies in the future: the weather is not expired and
		// no timer is set.
		if (momentAge < 0) return
		// we always have seconds as unit, so we may calculate age in seconds and multiply it to produce timer ticks
		var expirationAgeSec = DEFAULT_EXPIRATION_AGE_SEC
		if (presentationSafeExpirationAge) {
			expirationAgeSec = PRESENTATION_SAFE_EXPIRATION_AGE_SEC
		}
		val info = myLocation.info
		val stationInfo = info?.stationInfo
		// A personal weather station overrides both other ages with 80 minutes.
		if (stationInfo != null && stationInfo.isPws) {
			expirationAgeSec = PWS_EXPIRATION_AGE_SEC
		}
		// The variable now holds the remaining milliseconds; a negative value means the age limit
		// has already passed.
		momentAge = (expirationAgeSec - momentAge) * 1000
		if (momentAge < 0) {
			isExpired = true
			return
		}
		// The extra second lets the tick land after the boundary rather than exactly on it.
		myExpirationTimer.setDelay(momentAge + 1000)
		myExpirationTimer.repeatCount = 1
		myExpirationTimer.start()
	}

	fun setAutoUpdate(autoUpdate: Boolean) {
		myThreadController.checkThread() // this code is not thread safe
		if (myIsAutoUpdate == autoUpdate) return
		myIsAutoUpdate = autoUpdate
		autoUpdater.setEnabled(autoUpdate)
	}

	fun locationChange() {
		ThreadManager.getMainController().checkThread()
		val request = createRequest()
		updateWeather(request)
		autoUpdater.setRequest(request)
	}

	/**
	 * The new task replaces the field at once. The old task is cancelled only when the new one
	 * signals start, and only if it is still running, so for a moment both can exist.
	 */
	private fun updateWeather(request: WeatherRequest) {
		ThreadManager.getMainController().checkThread()
		val oldTask = myWeatherUpdateTask
		val task = CacheRecordTask(this, request)
		task.onFinishCallback = onWeatherUpdateFinish
		task.onStartSignal.add(object : EventListener<AnimationEvent> {
			override fun onEvent(e: AnimationEvent?) {
				ThreadManager.getMainController().checkThread()
				myLocation.weather.weatherUpdateStart(task)
				if (oldTask != null && oldTask.isRunning) {
					oldTask.cancel()
				}
			}
		})
		myWeatherUpdateTask = task
		task.start()
	}

	/**
	 * The JSON is read by the next CacheRecordTask when it starts, and there it replaces whatever
	 * record the cache returns.
	 */
	fun setDebugJson(debugJson: JsonObject?) {
		myDebugJson = debugJson
		myLocation.delta.all = true
	}

	/**
	 * Throws IllegalStateException when the location has no main id. The request carries the
	 * stored download delay and the location's client item.
	 */
	fun createRequest(): WeatherRequest {
		ThreadManager.getMainController().checkThread()
		val mainId = myLocation.mainId ?: throw IllegalStateException("locationId is null")
		val request = myLocation.locationManager.createWeatherRequest(mainId, "current", myMainProviderId)
		request.downloadDelay = myDownloadDelay
		request.clientItem = myLocation.clientItem
		return request
	}

	/**
	 * Reacts only to cache changes for this location's main id and the "current" request, and then
	 * rereads the cache.
	 */
	private fun weatherChange(e: AnimationEvent?) {
		ThreadManager.getMainController().checkThread()
		if (myIsDisposed) return
		if (myLocation.mainId == null) return
		e as WeatherCache.WeatherChangeEvent
		val locationId = e.locationId
		val requestId = e.requestId
		if (locationId != myLocation.mainInfo?.id) return
		if (requestId != "current") return
		updateWeather(createRequest())
	}

	/**
	 * Forwards a new load task as onNewTask only when its location, its "current" request and its
	 * provider all match what the location manager resolves for this location.
	 */
	private fun weatherLoadTaskLaunch(e: AnimationEvent?) {
		ThreadManager.getMainController().checkThread()
		if (myIsDisposed) return
		if (myLocation.mainId == null) return
		e as NewTaskEvent
		val task = e.task as WeatherLoadTask
		val request = task.request
		val locationId = request.locationId
		val requestId = request.requestId
		val providerId = request.providerId
		if (locationId != myLocation.mainInfo?.id) return
		if (requestId != "current") return
		if (providerId != myLocation.locationManager.findProviderId(myLocation.mainInfo?.id, "current")) return
		val event = NewTaskEvent(task)
		onNewTask.dispatch(event)
	}

	/**
	 * The flag is set first, so pending runnables and task callbacks stop early. Cancelling the
	 * task and unsubscribing are posted to the main thread, in the same way as the subscriptions
	 * in init.
	 */
	fun dispose() {
		myThreadController.checkThread()
		myIsDisposed = true
		myExpirationTimer.stop()
		autoUpdater.dispose()
		ThreadManager.getMainController().post {
			if (myWeatherUpdateTask != null) {
				myWeatherUpdateTask!!.cancel()
				myWeatherUpdateTask = null
			}
			val weatherManager = WeatherManager.geti()
			weatherManager.onNewTask.remove(onWeatherLoadTaskLaunch)
			weatherManager.cache.onWeatherChange.remove(onWeatherChange)
			weatherManager.onChange.remove(onGlobalProviderChange)
		}
	}

	/**
	 * The new delay reaches the auto-updater request only; no load or cache read is started here.
	 */
	fun setDownloadDelay(downloadDelay: Long) {
		if (myDownloadDelay == downloadDelay) return
		Logger.log("CurrentWeather.setDownloadDelay(), delay=$downloadDelay, client=${myLocation.clientItem}")
		// With no main location the new delay is stored only; the next request takes it.
		myDownloadDelay = downloadDelay
		if (myLocation.mainId == null) return
		val request = createRequest()
		autoUpdater.setRequest(request)
	}

	/**
	 * Reads the cached current-weather record of the host's location. For a geolocation it first
	 * asks for a transient record and falls back to the cache when none is found.
	 */
	internal class CacheRecordTask
		(private val myHost: CurrentWeather, private val myRequest: WeatherRequest) : Task() {
		private val myLocationManager: LocationManager
		private val myResolvedId: String
		private val myClientItem: String?
		private val myIsGeoLocation: Boolean
		private var myDebugJson: JsonObject? = null
		var currentRecord: CurrentWeatherRecord? = null

		// A cancelled task or a disposed host returns here. A disposed location ends with an
		// error. A record of the wrong type is logged and the task finishes with currentRecord
		// left null.
		private fun mainRecordReady(record: WeatherCacheRecord?) {
			var record = record
			ThreadManager.getMainController().checkThread()
			if (myDebugJson != null) {
				record = CurrentWeatherRecord(myResolvedId, "current", null)
				record.readWeatherJson(myDebugJson)
			}
			if (isCancelled) return
			if (myHost.myIsDisposed) return
			if (myHost.myLocation.isDisposed) {
				errorFinish(RsError("error", Localizer.get("Error")))
				return
			}
			if (record != null) {
				if (record !is CurrentWeatherRecord) {
					Logger.info("record", record.toString())
					Logger.logException(TypeCastException("record is not CurrentWeatherRecord"))
					done()
					return
				}
				// The host receives the result of clone(), not the cache's own instance.
				this.currentRecord = record.clone() as CurrentWeatherRecord
			}
			done()
		}

		override fun doStart() {
			ThreadManager.getMainController().checkThread()
			myDebugJson = myHost.myDebugJson
			val cache = WeatherManager.geti().cache
			if (myIsGeoLocation) {
				myLocationManager.findBestTransientWeatherRecord(true, "current", object : WeatherCacheRecord.Callback {
					override fun run(record: WeatherCacheRecord?) {
						// A null transient record falls back to the normal cache lookup.
						if (record == null) {
							cache.asyncRequestRecord(myRequest, OnRecordReady())
							return
						}
						mainRecordReady(record)
					}
				})
				return
			}
			cache.asyncRequestRecord(myRequest, OnRecordReady())
		}

		// Captures the location data on the main thread when the task is built, and throws
		// NullPointerException if mainInfo is null.
		init {
			ThreadManager.getMainController().checkThread()
			val location = myHost.myLocation
			myLocationManager = location.locationManager
			myResolvedId = location.mainInfo?.id ?: throw NullPointerException("location.mainInfo is null")
			myClientItem = location.clientItem
			myIsGeoLocation = location.isMainGeoLocation()
		}

		private inner class OnRecordReady : WeatherCacheRecord.Callback {
			override fun run(record: WeatherCacheRecord?) {
				ThreadManager.getMainController().checkThread()
				mainRecordReady(record)
			}

		}
	}

	/**
	 * Expiration ages in seconds: 3 hours by default, 8 hours when presentation-safe, and 80
	 * minutes for a personal weather station.
	 */
	companion object {
		private const val DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60L
		private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60L
		private const val PWS_EXPIRATION_AGE_SEC = 80 * 60L
	}

	/**
	 * Runs after the property initializers above, so the listeners already exist. Subscriptions
	 * are posted, so WeatherManager events reach this object only after the main thread runs that
	 * post.
	 */
	init {
		myThreadController = myLocation.threadController
		myExpirationTimer.onTick.add(tickExpired)
		autoUpdater = WeatherUpdater(myLocation)
		autoUpdater.name = "current/" + myLocation.name
		ThreadManager.getMainController().post {
			val weatherManager = WeatherManager.geti()
			weatherManager.onNewTask.add(onWeatherLoadTaskLaunch)
			weatherManager.cache.onWeatherChange.add(onWeatherChange)
			weatherManager.onChange.add(onGlobalProviderChange)
		}
	}
}
