/*
 * Combines the current and forecast weather of one Location into a single change stream and a
 * single load task. Change events from either part set a flag on a pending LocationWeatherDelta,
 * and apply() sends it out through onChange as a CHANGE AnimationEvent. Load tasks launched by
 * either part are gathered into the shared weatherTask group, which is started once. Its start is
 * reported through onNewTask, and the group is dropped when it finishes. Delta access checks the
 * location's thread, while the load and location calls check the main controller's thread.
 */
package yo.lib.model.location.weather

import app.log.Logger
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    var weatherTask: TaskGroup? = null
    var onChange = EventDispatcher<Event>()
    var onNewTask = EventDispatcher<Event>()
    private var myDelta: LocationWeatherDelta? = null
    /**
     * Holds the tasks passed to weatherUpdateStart; it is flagged as a watcher group when
     * constructed.
     */
    private val myWeatherUpdateWatcher: TaskGroup
    @JvmField
    var current = CurrentWeather(location)
    @JvmField
    var forecast = ForecastWeather(location)

    /**
     * Kept in a field so that dispose can remove the same listener instance that init added.
     */
    private val onCurrentTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val e = e as NewTaskEvent
            handleWeatherLoadTaskLaunch(e.task)
        }
    }

    private val onCurrentChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Sets the current flag on the pending delta and dispatches it at once, so each change
            // from the current part produces its own event.
            requestDelta().current = true
            apply()
        }
    }

    private val onForecastTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val e = e as NewTaskEvent
            handleWeatherLoadTaskLaunch(e.task)
        }
    }

    private val onForecastChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            requestDelta().forecast = true
            apply()
        }
    }

    /**
     * Listeners are added before the watcher is built; dispose removes each one by reference.
     */
    init {
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)

        myWeatherUpdateWatcher = TaskGroup().apply {
            name = "WeatherReady"
            isWatcher = true
        }
    }

    /**
     * The delta is cleared before dispatch, so a listener that calls requestDelta during dispatch
     * starts a new delta instead of changing the one being delivered. With no pending delta,
     * nothing is dispatched.
     */
    fun apply() {
        location.threadController.checkThread()
        val delta = myDelta ?: return
        val event = AnimationEvent(Event.CHANGE, delta)
        myDelta = null
        onChange.dispatch(event)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()
        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        // Cancelling runs through the main controller's execute, so it happens on that
        // controller's thread rather than on the thread calling dispose().
        ThreadManager.getMainController().execute {
            if (weatherTask?.isRunning == true) {
                weatherTask?.cancel()
            }
        }
    }

    /**
     * Returns the pending change that has not been dispatched by [apply] yet.
     */
    fun getDelta(): LocationWeatherDelta? {
        location.threadController.checkThread()
        return myDelta
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task) {
        ThreadManager.getMainController().checkThread()
        Logger.log("LocationWeather.handleWeatherLoadTaskLaunch(), task=${loadTask}")
        // Example: current launches task A, so a new group is created, A is added and the group
        // starts; forecast then launches B while the group runs, so B joins the same group and the
        // method returns before listeners are added again.
        val task = weatherTask ?: TaskGroup().also {
            it.label = "Location Weather load"
            it.name = it.label
            weatherTask = it
        }
        // A group that has already finished but is still referenced takes no new task here.
        if (task.isFinished) {
            return
        }
        task.add(loadTask, true, null)
        if (task.isRunning) {
            // listeners already set
            return
        }
        val onStart = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val e = NewTaskEvent(task)
                onNewTask.dispatch(e)
            }
        }
        // Removes both listeners and clears weatherTask, so the next launch builds and starts a
        // fresh group.
        val onFinish = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                task.onStartSignal.remove(onStart)
                task.onFinishSignal.remove(this)
                weatherTask = null
            }
        }
        // Listeners are attached before start(), so the start signal reaches onNewTask.
        task.onStartSignal.addListener(onStart)
        task.onFinishSignal.addListener(onFinish)
        task.start()
    }


    fun loadWeather(force: Boolean) {
        ThreadManager.getMainController().checkThread()
        current.loadWeather(force)
        forecast.loadWeather(force)
    }


    fun locationInfoChange(delta: LocationInfoDelta) {
        ThreadManager.getMainController().checkThread()
        // A change that only touches the landscape, with all unset, leaves the weather alone; any
        // other change makes both parts react to the location.
        if(!delta.all && delta.landscape) return
        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        ThreadManager.getMainController().checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    /**
     * Creates the delta lazily; calls made before apply return the same object, so the flags
     * accumulate into one event.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationWeatherDelta()
        }
        myDelta = delta

        return delta
    }

    fun weatherUpdateStart(task: Task) {
        ThreadManager.getMainController().checkThread()
        myWeatherUpdateWatcher.add(task)
    }
}
