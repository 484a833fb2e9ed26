/*
 * Lets the user pick a weather station for a location and returns the choice to the caller as an
 * activity result. doCreate reads the coordinates, location id and night flag from the intent,
 * then adds a fixed default row. When both coordinates are present it downloads the nearby station
 * list. onStationsLoadFinish fills the adapter with those stations and checks the currently saved
 * one. As rows are drawn, the adapter starts one current-weather download per row, tracked in
 * weatherLoadTaskMap; onWeatherLoadFinish writes the result back into the row. A tap ends the
 * activity, and doDestroy detaches and cancels any downloads still running.
 */
package yo.host.ui.location.properties

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import app.log.Logger

import app.res.weather.server.api.WeatherApi as WeatherServer
import app.res.ui.BaseActivity

import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.json.JsonDownloadTask as JsonLoadTask
import rs.lib.mp.locale.Localizer.get
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtil as Clock
import rs.lib.time.TimeFormatter
import rs.lib.util.Assertions.equalsNullSafe

import yo.app.R
import yo.host.YoHost
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.MomentWeather
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUtil
import yo.widget.WidgetIcons

class StationListActivity : BaseActivity<Fragment>(YoHost.getInstance().threadController) {
    private lateinit var errorView: View
    private lateinit var retryButton: Button
    private lateinit var progressContainer: LinearLayout
    private lateinit var listView: ListView
    private lateinit var locationId: String
    private lateinit var info: LocationInfo
    /**
     * Reused scratch object: each weather response is parsed into it and immediately turned into
     * the row's text and icon id, so rows never hold a reference to it.
     */
    private val currentWeather: MomentWeather = MomentWeather()
    /**
     * Comes from the intent and is only passed to the icon picker, so icons follow the caller's
     * day or night state rather than the station's.
     */
    private var isNight: Boolean = false

    private val weatherIconPicker = WeatherIconPicker()
    private lateinit var adapter: Adapter
    /**
     * NaN means the intent carried no coordinate; doCreate loads stations only when both values
     * are real numbers.
     */
    private var latitude = Double.NaN
    private var longitude = Double.NaN
    /**
     * Set by loadStations and cleared by the finish listener once a non-error finish arrives;
     * doDestroy cancels whatever is still held here.
     */
    internal var stationsLoadTask: JsonLoadTask? = null
    /**
     * Keyed as provider + "_" + station id, for example "metar_ABC". loadWeather adds an entry,
     * and the finish listener removes it. The key check stops repeated getView calls from starting
     * duplicate requests for the same row.
     */
    private val weatherLoadTaskMap: MutableMap<String, WeatherDownloadTask> = HashMap()
    private val onStationsLoadFinish: EventListener<AnimationEvent> = object : EventListener<AnimationEvent> {
        override fun onEvent(event: AnimationEvent?) {
            val taskEvent = event as TaskEvent
            val loadTask: JsonLoadTask = checkNotNull(stationsLoadTask)
            progressContainer.visibility = View.GONE
            val error = loadTask.error
            // On error the listener stays attached and the task is kept, so the finish of a
            // retried run comes back through this same method.
            if (error != null) {
                Logger.e("""
    onLoadFinish(), error...
    ${"" + error.getDetails()}
    """.trimIndent())
                // Marks the event as handled by this screen, which then offers its own error view
                // and retry button.
                taskEvent.preventDefault()
                errorView.visibility = View.VISIBLE
                this@StationListActivity.retryButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        this@StationListActivity.progressContainer.visibility = View.VISIBLE
                        errorView.visibility = View.GONE
                        // The retry handler comes from the event, so the retry reruns the same
                        // download rather than building a new request.
                        checkNotNull(taskEvent.getRetryHandler()).retry(true, true)
                    }
                })
                return
            }
            // Detached only on a non-error finish; from here on the task is no longer referenced
            // by this activity.
            if (stationsLoadTask != null) {
                stationsLoadTask!!.onFinishSignal.remove(this)
                stationsLoadTask = null
            }
            if (loadTask.isCancelled) {
                return
            }
            val data = checkNotNull(loadTask.json).jsonObject
            var selectedItemIndex = -1
            // The saved id is compared with itemId below, so a personal station matches only in
            // its prefixed "pws:" form.
            var selectedStationId = if (info.stationInfo != null) info.stationInfo!!.id else null
            val idSet = HashSet<String?>()
            JsonHelper.getArray(data, "station")?.let {
                for (j in it.indices) {
                    val station = it.get(j) as JsonObject
                    val id = JsonHelper.getString(station, "id")
                    // Duplicate ids in the response are dropped; the first occurrence wins.
                    if (idSet.contains(id)) {
                        continue
                    }
                    idSet.add(id)
                    var name = JsonHelper.getString(station, "name")
                    val type = JsonHelper.getString(station, "type")
                    var itemId = id
                    // Personal stations get a prefixed id and keep their name. All other types get
                    // the localized "Airport" word before the name. The summary always shows the
                    // raw id.
                    if (equalsNullSafe(type, "pws")) {
                        itemId = "pws:$id"
                    } else {
                        name = "${get("Airport")} $name"
                    }
                    if (selectedStationId != null && equalsNullSafe(selectedStationId, itemId)) {
                        // Read before add, so this equals the new row's position. The default row
                        // sits at 0, so the first station that matches gives 1.
                        selectedItemIndex = adapter.count
                    }

                    val item = Item(itemId, name)
                    item.summary = id
                    item.json = station
                    adapter.add(item)
                }
            }
            showContent()
            // Posted so the check is applied after the list has picked up the newly added rows.
            listView.post {
                if (selectedItemIndex != -1) {
                    listView.setItemChecked(selectedItemIndex, true)
                }
            }
        }
    }
    private val onWeatherLoadFinish: EventListener<AnimationEvent> = object : EventListener<AnimationEvent> {
        override fun onEvent(event: AnimationEvent?) {
            val e = event as TaskEvent
            val task = e.getTask() as WeatherDownloadTask
            val request = task.request
            val key = request.providerId + "_" + request.stationId
            // Only finishes of tasks still tracked in the map update a row.
            if (!weatherLoadTaskMap.containsKey(key)) {
                return
            }
            weatherLoadTaskMap.remove(key)
            // On failure the row is still marked finished with null weather, so its spinner stops
            // and no temperature is shown.
            if (!task.isSuccess) {
                // the row's spinner stops and it shows no weather
                updateItemWithWeather(request.providerId, request.stationId, null)
                return
            }
            val json = checkNotNull(task.json).jsonObject
            val weatherDataJson = JsonHelper.getObject(json, "weather")
            updateItemWithWeather(request.providerId, request.stationId, weatherDataJson)
        }
    }
    /**
     * Any tap, including one on the default row, ends the screen with a result.
     */
    private val onItemClick = AdapterView.OnItemClickListener { parent, view, position, id ->
        val item = checkNotNull(adapter.getItem(position))
        onStationSelected(item)
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.station_list)

        isNight = intent.getBooleanExtra(EXTRA_IS_NIGHT, false)

        latitude = intent.getDoubleExtra(EXTRA_LATITUDE_ID, Double.NaN)
        longitude = intent.getDoubleExtra(EXTRA_LONGITUDE_ID, Double.NaN)
        // A location id is required; a missing extra throws here before any view is set up.
        locationId = checkNotNull(intent.getStringExtra(EXTRA_LOCATION_ID))
        info = LocationInfoCollection.geti()[locationId].also {
            title = it.name + " / " + get("Weather station")
        }
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        // Kept local until the end of doCreate; the field is assigned last.
        val adapter = Adapter(this, R.layout.station_item_layout, ArrayList<Item>())

        listView = findViewById<ListView>(R.id.station_list)
        listView.adapter = adapter
        listView.setOnItemClickListener (onItemClick)

        progressContainer = findViewById<LinearLayout>(R.id.progress_container)

        errorView = findViewById<View>(R.id.errorView).also {
            it.visibility = View.GONE
            val label = it.findViewById<TextView>(R.id.label)
            label.setText(get("Error"))
        }

        retryButton = findViewById<Button>(R.id.retryButton).also {
            it.setText(get("Retry"))
        }

        // The default row must stay at position 0, because updateItemWithWeather falls back to
        // index 0 for responses without a provider.
        Item("", get("Default")).also {
            it.summary = get("We recommend")
            adapter.add(it)
        }

        if (!latitude.isNaN() && !longitude.isNaN()) {
            loadStations()
        }

        this.adapter = adapter
    }

    override fun doDestroy() {
        // Each task is detached before it is cancelled, so a cancel-triggered finish does not
        // reach onWeatherLoadFinish.
        for (key in weatherLoadTaskMap.keys) {
            val task = checkNotNull(weatherLoadTaskMap[key])
            task.onFinishSignal.remove(onWeatherLoadFinish)
            task.cancel()
        }
        weatherLoadTaskMap.clear()
        stationsLoadTask?.let {
            it.onFinishSignal.remove(onStationsLoadFinish)
            it.cancel()
        }
    }

    @SuppressLint("NewApi", "ObsoleteSdkInt")
    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // Delegates to the framework only on API level 11 and above; below that no custom view is
        // created.
        return if (Build.VERSION.SDK_INT >= 11) {
            super.onCreateView(parent, name, context, attrs)
        } else null
    }

    private fun hideContent() {
        listView.visibility = View.GONE
    }

    private fun loadStations() {
        // Cancels an earlier load before starting a new one, so only one station download is in
        // flight.
        stationsLoadTask?.cancel()

        val url = StringBuilder().also {
            it
                    .append(WeatherServer.getBaseUrl())
                    .append("?request=station_list")
                    .append("&lat=" + LocationManager.formatEarthCoordinate(latitude))
                    .append("&lon=" + LocationManager.formatEarthCoordinate(longitude))
                    .append("&output=json&format=2")
                    .append("&cid=").append(WeatherServer.getClientId())
            // Extra server parameters are appended as-is. A key with a null value becomes a bare
            // flag, such as "&debug".
            val custom = WeatherServer.extraParams
            for (key in custom.getKeys()) {
                val value = custom.get(key)
                if (value != null) {
                    it.append("&").append(key).append("=").append(value)
                } else {
                    it.append("&").append(key)
                }
            }
        }.toString()


        // The list stays hidden behind the progress view until onStationsLoadFinish calls
        // showContent.
        hideContent()
        progressContainer.visibility = View.VISIBLE
        val task = JsonLoadTask(url).apply {
            isManual = true
            onFinishSignal.add(onStationsLoadFinish)
            start()
        }

        stationsLoadTask = task
    }

    private fun loadWeather(item: Item) {
        Logger.d(LOG_TAG, "loadWeather: item=%s", item.title)
        // The default row maps to a null station and provider, so the request keeps the location's
        // own settings. Every other row asks the "metar" provider for its id.
        val id = if (equalsNullSafe(item.id, ID_DEFAULT)) null else item.id
        val provider = if (equalsNullSafe(item.id, ID_DEFAULT)) null else "metar"
        // For the default row both parts are null, giving the key "null_null".
        val key = provider + "_" + id
        if (key in weatherLoadTaskMap) {
            return
        }
        val task = WeatherRequest(locationId, "current").let {
            if (!TextUtils.isEmpty(provider)) it.providerId = provider
            it.clientItem = "stationsList"
            it.manual = true
            if (!TextUtils.isEmpty(id)) it.stationId = id
            WeatherDownloadTask(it)
        }

        task.onFinishSignal.add(onWeatherLoadFinish)
        weatherLoadTaskMap[key] = task
        // Set before start so getView will not call loadWeather again for this row while the
        // request runs.
        item.requestSent = true
        task.start()
    }

    private fun onStationSelected(item: Item) {
        val data = Intent()
        data.setClass(this, StationListActivity::class.java)
        // Same mapping as loadWeather: choosing the default row returns null provider and station
        // extras. Station JSON is attached only for rows built from the server list.
        val id = if (equalsNullSafe(item.id, ID_DEFAULT)) null else item.id
        val provider = if (equalsNullSafe(item.id, ID_DEFAULT)) null else "metar"
        data.putExtra(EXTRA_PROVIDER_ID, provider)
        data.putExtra(EXTRA_STATION_ID, id)
        val json = item.json
        if (json != null) {
            data.putExtra(EXTRA_STATION_JSON, JsonHelper.toJsonString(json))
        }
        this.setResult(Activity.RESULT_OK, data)
        this.finish()

    }

    internal fun showContent() {
        listView.visibility = View.VISIBLE
    }

    private fun updateItemWithWeather(providerId: String?, stationId: String?, weatherJson: JsonObject?) {
        Logger.d(LOG_TAG, "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, weatherJson != null)
        // Starts from the default row; it is replaced only when a provider is given and a later
        // row's id equals stationId.
        var item: Item = checkNotNull(adapter.getItem(0))
        if (!TextUtils.isEmpty(providerId))  {
            val n = adapter.count
            for (i in 1 until n) {
                val next: Item = checkNotNull(adapter.getItem(i))
                if (next.id == stationId) {
                    item = next
                    break
                }
            }
        }

        // Icon and temperature are reset first, so a failed or empty response leaves the row
        // showing no weather.
        item.loadingWeatherFinished = true
        // reset icon and temperature
        val firstIconId = WidgetIcons.getFirstResId(null)
        item.temperature = null
        item.iconResId = WeatherIcon.UNSUPPORTED + firstIconId

        if (weatherJson != null) {
            currentWeather.readJson(weatherJson)
            item.temperature = WeatherUtil.formatTemperature(currentWeather, false)

            item.iconResId = firstIconId + weatherIconPicker.pickForDayTime(currentWeather, isNight)
            val updateTimeMs = currentWeather.updateTime.longValue
            // An update time of zero is treated as missing, so no age text is added to the row.
            if (updateTimeMs == 0L) {
                Logger.w("StationsListActivity, updateTime is null");
            } else {
                // Converted to seconds; for example, now = 1,000,000 ms and update = 940,000 ms
                // give 60 seconds.
                val age = (Clock.currentTimeMillis() - updateTimeMs) / 1000
                item.ageSecondsText = TimeFormatter.formatTimeAgo(age.toFloat(), false)
            }
        }
        adapter.notifyDataSetChanged()
    }


    /**
     * Binds each Item to the row layout. It also acts as the lazy trigger for weather downloads,
     * which start only for rows that are actually drawn.
     */
    private inner class Adapter(context: Context, private val myResource: Int, objects: MutableList<Item>) : ArrayAdapter<Item>(context, myResource, objects) {
        private val myInflater: LayoutInflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: myInflater.inflate(myResource, parent, false)
            val item: Item = checkNotNull(getItem(position))
            val title = view.findViewById<TextView>(R.id.title)
            title.text = item.title
            val summary = view.findViewById<TextView>(R.id.summary)
            val haveSummary = item.summary != null
            summary.visibility = if (haveSummary) View.VISIBLE else View.GONE
            if (haveSummary) {
                var text = item.summary
                // The age is shown only next to an existing summary; the default row's summary is
                // the recommendation text.
                if (item.ageSecondsText != null) {
                    text += " (" + item.ageSecondsText + ")"
                }
                summary.text = text
            }
            val iconView = view.findViewById<ImageView>(R.id.weather_icon)
            val temperatureView = view.findViewById<TextView>(R.id.temperature)
            val progressBar = view.findViewById<ProgressBar>(R.id.progress)
            // The spinner shows until a response, success or failure, has been applied to this
            // row.
            progressBar.visibility = if (item.loadingWeatherFinished) View.GONE else View.VISIBLE
            val haveWeather = !TextUtils.isEmpty(item.temperature)
            temperatureView.visibility = if (haveWeather) View.VISIBLE else View.GONE
            iconView.visibility = if (haveWeather) View.VISIBLE else View.GONE
            if (haveWeather) {
                temperatureView.text = item.temperature
                iconView.setImageResource(item.iconResId)
            } else {
                // Rows without weather start their download here on first display; requestSent
                // keeps this to a single attempt.
                if (!item.requestSent) {
                    loadWeather(item)
                }
            }

            view.tag = item
            return view
        }
    }


    /**
     * Holds the display state for one row; the weather fields are filled in place by
     * updateItemWithWeather.
     */
    private class Item {
        var temperature: String? = null
        var iconResId: Int = 0
        var loadingWeatherFinished: Boolean = false
        var requestSent: Boolean = false
        var id: String?
        var title: String?
        var summary: String? = null
        var ageSecondsText: String? = null
        var json: JsonObject? = null

        constructor (id: String?, title: String?) {
            this.id = id
            this.title = title
        }

    }

    companion object {
        const val LOG_TAG: String = "StationListActivity"
        /**
         * Id given only to the default row; loadWeather and onStationSelected both map it to a
         * null station and provider.
         */
        private const val ID_DEFAULT = ""
        const val EXTRA_LATITUDE_ID = "extraLatitudeId"
        const val EXTRA_LONGITUDE_ID = "extraLongitudeId"
        const val EXTRA_LOCATION_ID = "extraLocationId"
        const val EXTRA_PROVIDER_ID = "extraProviderId"
        const val EXTRA_STATION_ID = "extraStationId"
        const val EXTRA_STATION_JSON = "extraStationJson"
        const val EXTRA_IS_NIGHT = "extraIsNight"
    }
}
