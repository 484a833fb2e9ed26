/*
 * Builds a WeatherApp for the home location whenever the view is made, wires the location header
 * and search field to the location organizer, and returns a plain view that gives the stage its
 * size and touches. Its options menu opens the weather report dialog, the landscape card and the
 * station list; the landscape and station screens answer through onActivityResult under request
 * codes 1 and 2. A chosen station is written into the home location's info, stored, and passed to
 * its weather. The scene is disposed when the view goes.
 */
package yo.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.ui.WeatherApp
import app.ui.location.search.MainHudScene
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.astro.SolarCalculator
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.locale.Localizer
import rs.lib.mp.time.TimeUtil
import rs.lib.pixi.RsMotionEvent
import yo.app.R
import yo.host.YoHost
import yo.host.model.options.ReportWeatherOptions
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.location.organizer.LocationOrganizerActivity
import yo.host.ui.location.properties.StationListActivity
import yo.host.ui.weather.ReportWeatherDialogFragment
import yo.lib.model.location.LocationInfoDelta

/**
 * The main screen: the GL view of the home location with its HUD (location header and search
 * field).
 */
class MainFragment : Fragment() {
    /**
     * Assigned anew in each onCreateView; reading it before the first view is made throws, as with
     * any unset lateinit.
     */
    lateinit var app: WeatherApp
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's menu callbacks are not called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new app for each view; the scene of the previous one was disposed in onDestroyView.
        app = WeatherApp(this, 1, YoHost.getInstance().model.homeLocation)
        app.view.start()
        // The cast needs the app's scene to be a MainHudScene; any other scene throws
        // ClassCastException here.
        val scene = app.view.scene as MainHudScene
        scene.headerController.locationController.onAction.add { openLocations() }
        scene.searchField.onAction.add { openLocations() }
        // This view draws nothing; it only passes its size and touches to the app.
        return StageView(requireContext(), app)
    }

    private fun openLocations() {
        startActivity(Intent(requireContext(), LocationOrganizerActivity::class.java))
    }

    override fun onDestroyView() {
        // Disposes the scene of this view's app; the next onCreateView builds a new app.
        app.view.scene.dispose()
        super.onDestroyView()
    }

    /** One entry for each screen that the main screen opens. */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Checked each time the menu is prepared; the dialog's dismiss listener invalidates the
        // menu so a change shows at once.
        menu.findItem(R.id.report_weather).isVisible = ReportWeatherOptions.isShowWeatherReportButton(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.report_weather -> showReportWeatherDialog()
            // The result returns in onActivityResult under LANDSCAPE_REQUEST and goes to
            // LandscapeCardActivity.applyResult whatever its result code.
            R.id.landscape -> startActivityForResult(LandscapeCardActivity.createHomeIntent(requireContext()), LANDSCAPE_REQUEST)
            R.id.weather_station -> openStationList()
            else -> return super.onOptionsItemSelected(item)
        }
        // A handled item consumes the selection; other items go to the superclass.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            LANDSCAPE_REQUEST -> LandscapeCardActivity.applyResult(resultCode, data)
            // Applied only when the picker returned OK with data; a cancel leaves the home info
            // unchanged.
            STATION_REQUEST -> if (resultCode == Activity.RESULT_OK && data != null) applyStation(data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** The "rain or not" dialog; afterwards its entry shows as the dialog's option says. */
    private fun showReportWeatherDialog() {
        val dialog = ReportWeatherDialogFragment()
        // After dismissal, reportSent decides whether to thank the user, and the menu is rebuilt
        // in either case.
        dialog.dismissListener = DialogInterface.OnDismissListener {
            if (dialog.reportSent) Toast.makeText(requireContext(), Localizer.get("Thank you!"), Toast.LENGTH_SHORT).show()
            requireActivity().invalidateOptionsMenu()
        }
        dialog.show(childFragmentManager, REPORT_WEATHER_TAG)
    }

    /** The station picker for the home place. */
    private fun openStationList() {
        // Without info for the home location, no list opens.
        val info = YoHost.getInstance().model.homeLocation.info ?: return
        val position = info.earthPosition
        // The sun's position now at the home place; an altitude below 0 tells the list it is
        // night.
        val sun = SolarCalculator().also { it.setTime(TimeUtil.now()) }.computeSunPosition(position)
        startActivityForResult(Intent(requireContext(), StationListActivity::class.java)
                .putExtra(StationListActivity.EXTRA_LOCATION_ID, info.id)
                .putExtra(StationListActivity.EXTRA_LATITUDE_ID, position.latitude)
                .putExtra(StationListActivity.EXTRA_LONGITUDE_ID, position.longitude)
                .putExtra(StationListActivity.EXTRA_IS_NIGHT, sun.altitude < 0), STATION_REQUEST)
    }

    /** The station chosen goes into the home place's info and answers its current weather. */
    private fun applyStation(data: Intent) {
        val home = YoHost.getInstance().model.homeLocation
        val info = home.info ?: return
        // Without the extra, setStation gets a null json.
        val json = data.getStringExtra(StationListActivity.EXTRA_STATION_JSON)?.let { JsonHelper.parseOrNull(it)?.jsonObject }
        info.setStation(data.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID),
                data.getStringExtra(StationListActivity.EXTRA_STATION_ID), json)
        // Order: the info changes, is stored through the location manager, then the weather is
        // told with a delta whose all flag is set.
        home.locationManager.putLocationInfo(info)
        home.weather.locationInfoChange(LocationInfoDelta().also { it.all = true })
    }

    /** Lays the HUD out again, after the stage or what it overlaps changed. */
    fun onHudUpdate() {
        app.view.scene.apply()
    }

    companion object {
        const val REPORT_WEATHER_TAG = "reportWeather"
        /**
         * Request codes matched in onActivityResult; they must stay distinct.
         */
        const val LANDSCAPE_REQUEST = 1
        const val STATION_REQUEST = 2
    }

    /**
     * Stands where the GL surface of the stage would be: gives the stage its size and passes
     * touches to it.
     */
    @SuppressLint("ViewConstructor")
    private class StageView(context: Context, private val app: WeatherApp) : View(context) {
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // Each size change of the view sets the stage to the same width and height in pixels.
            app.view.setSize(w.toFloat(), h.toFloat())
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Every touch goes on with its masked action and its x and y in the view; returning
            // true claims the gesture, so the view keeps getting the rest of it.
            app.view.scene.stageTouchController.handleMotion(RsMotionEvent(event.actionMasked, event.x, event.y))
            return true
        }
    }
}
