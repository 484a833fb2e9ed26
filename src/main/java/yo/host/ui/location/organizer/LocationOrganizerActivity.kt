/*
 * Shows every known location in a list and keeps each row's weather fresh through
 * WeatherLoadController. The list is sorted once in onCreate. Each row asks the controller for its
 * state every time it is drawn and starts a load for a place without fresh weather. The
 * controller's pendingLocations event and onResume redraw the list so rows pick up new states, and
 * onDestroy disposes the controller.
 */
package yo.host.ui.location.organizer

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.host.YoHost
import yo.host.ui.location.organizer.weatherload.WeatherLoadController
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

/**
 * The locations list: the places the location manager keeps, the home place first, each row with
 * the place's name and its current weather from WeatherLoadController (temperature and icon), or
 * its loading or failed state.
 */
class LocationOrganizerActivity : AppCompatActivity() {
    private val weatherLoadController = WeatherLoadController()
    private lateinit var adapter: Adapter
    /**
     * Any pending-location event redraws all rows; the dispatched id is not used.
     */
    private val onPendingLocation = EventListener<String> { adapter.notifyDataSetChanged() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.get("Locations")
        val homeId = YoHost.geti().model.locationManager.resolveHomeId()
        // compareBy puts false before true, so the home place (id == homeId) comes first and the
        // rest follow by name.
        val infos = LocationInfoCollection.geti().all.sortedWith(compareBy({ it.id != homeId }, { it.name }))
        adapter = Adapter(infos)
        setContentView(ListView(this).also { it.adapter = adapter })
        weatherLoadController.pendingLocations.add(onPendingLocation)
    }

    override fun onResume() {
        super.onResume()
        // Clears failed and outdated results so the redraw below lets those rows load again.
        weatherLoadController.resetFailedOrOutdatedResults()
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        weatherLoadController.dispose()
        super.onDestroy()
    }

    private inner class Adapter(infos: List<LocationInfo>) :
            ArrayAdapter<LocationInfo>(this, R.layout.station_item_layout, infos) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.station_item_layout, parent, false)
            val id = checkNotNull(getItem(position)).id
            val weather = weatherLoadController.getWeatherInfo(id)
            val loading = weatherLoadController.isLoading(id)
            // A row counts as failed only when no load is running, so a retry in progress shows
            // progress, not the error.
            val failed = !loading && weatherLoadController.isWeatherFailed(id)
            // a place not tracked yet, or dropped as failed or outdated, loads its weather
            if (!loading && !failed && weather?.isUpdated != true) weatherLoadController.loadWeather(id)
            view.findViewById<TextView>(R.id.title).text = checkNotNull(getItem(position)).name
            view.findViewById<TextView>(R.id.summary).also {
                it.text = Localizer.get("Error")
                it.visibility = if (failed) View.VISIBLE else View.GONE
            }
            // isLoading is asked again because loadWeather above may have just started a load for
            // this row.
            view.findViewById<View>(R.id.progress).visibility = if (weatherLoadController.isLoading(id)) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.temperature).also {
                it.text = weather?.temperature
                it.visibility = if (weather != null) View.VISIBLE else View.GONE
            }
            view.findViewById<ImageView>(R.id.weather_icon).also {
                // The icon is set only when there is weather; without it a recycled row may keep
                // an old image, but it stays hidden.
                if (weather != null) it.setImageResource(weather.iconId)
                it.visibility = if (weather != null) View.VISIBLE else View.GONE
            }
            return view
        }
    }
}
