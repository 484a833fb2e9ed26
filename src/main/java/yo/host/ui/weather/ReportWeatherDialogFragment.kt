/*
 * Lets the user say whether it is raining, applies that choice to the shared user weather at once,
 * and on Send hands a report with position and expiry to a background worker. onCreate snapshots
 * the current user weather and preselects rain or no rain if it has not expired. onCreateDialog
 * creates a FrameLayout root that buildWeatherView fills, and that method refills it when the
 * orientation changes, restoring the selection. Clicking a weather button toggles the choice,
 * applying or clearing the user weather, and cancelling with a choice made restores the snapshot.
 * The keep interval is read from and written to ReportWeatherOptions and sets the expiry of both
 * the applied weather and the report.
 */
package yo.host.ui.weather

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import rs.lib.mp.analytics.Analytics
import rs.lib.mp.locale.Localizer as LocaleStrings

import app.log.Logger

import yo.app.R
import yo.host.YoHost
import yo.host.model.options.ReportWeatherOptions
import yo.host.ui.weather.view.WeatherTypeView
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherReport
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.UserWeather
import yo.lib.model.weather.WeatherManager

class ReportWeatherDialogFragment : DialogFragment() {
    /**
     * Called from onDismiss after the base class has handled the dismissal.
     */
    var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Becomes true only in onSend, after the worker has been started.
     */
    var reportSent: Boolean = false
    /**
     * Recorded by buildWeatherView so that onConfigurationChanged rebuilds the layout only when
     * the orientation actually differs.
     */
    private var orientation: Int = 0
    /**
     * Index shared by intervalLabels and intervalMs; buildWeatherView resets it from the stored
     * option.
     */
    private var selectedIntervalIndex: Int = 0

    private lateinit var rootView: ViewGroup
    /**
     * Order matters: index 0 is the rain button and index 1 is no rain, which onSend,
     * applyRainSelection and onCreate all rely on.
     */
    private val weatherButtons = ArrayList<WeatherTypeView>()
    private val intervalLabels = arrayOf("15 " + LocaleStrings.get("m"), "30 " + LocaleStrings.get("m"), "1 " + LocaleStrings.get("h"))
    /**
     * Parallel to intervalLabels: 900000 ms is 15 minutes, 1800000 is 30 and 3600000 is one hour.
     */
    private val intervalMs = arrayOf(900000L, 1800000L, 3600000L)
    /**
     * -1 means nothing is chosen, and the Send button stays disabled while it is -1.
     */
    private var selectedIndex = -1
    /**
     * Copy of the user weather taken in onCreate, put back by onCancel.
     */
    private val savedWeather = UserWeather()

    private fun deselectWeatherButton(button: WeatherTypeView) {
        button.isHighLighted = false
        selectedIndex = -1
        // Only one button is ever highlighted, so clearing this one leaves none highlighted.
        sendButton.isEnabled = false
    }

    /**
     * Highlights the given button, unhighlights the rest and enables Send; it is also used to
     * restore a selection after a rebuild.
     */
    private fun selectWeatherButton(button: WeatherTypeView) {
        val index = weatherButtons.indexOf(button)
        selectedIndex = index

        Logger.log("ReportWeatherDialogFragment", "selectWeatherButton: " + selectedIndex)
        for (b in weatherButtons) {
            if (b == button) {
                b.isHighLighted = true
                sendButton.isEnabled = true
            } else {
                b.isHighLighted = false
            }
        }
    }

    private fun onSend() {
        Analytics.logEvent("ugc_weather_send", null)
        val index = selectedIndex
        // Send is enabled only while a button is selected, so this precondition holds for clicks.
        if (index < 0) {
            throw IllegalStateException("Selection must me positive or 0")
        }
        Logger.log("ReportWeatherDialogFragment", "onSend: $index")
        val context = activity ?: throw IllegalStateException("Required value was null.")

        val report = WeatherReport()
        // Index 0 is the rain button, so index 1 produces a no-rain report.
        report.isRain = index == 0
        report.expirationAgeMs = getIntervalMs()
        // Counts sent reports in the stored options.
        ReportWeatherOptions.setReportCount(ReportWeatherOptions.getReportCount() + 1L)

        val host = YoHost.geti()
        val lm = host.model.locationManager
        report.gmt = rs.lib.mp.time.TimeUtil.getCurrentGmt()

        // With geolocation on, the report carries the device position and its accuracy and no
        // location id. Otherwise it uses the home location's coordinates and server elevation,
        // with NaN accuracy because there is no measured fix.
        if (lm.isGeoLocationEnabled) {
            val info = lm.geoLocationInfo
            report.latitude = info.latitude
            report.longitude = info.longitude
            report.altitude = info.altitude
            report.accuracy = info.accuracy
            report.locationId = null
        } else {
            val locationId = lm.resolveHomeId()
            val info = LocationInfoCollection.geti().get(locationId)
            report.latitude = info.earthPosition.latitude
            report.longitude = info.earthPosition.longitude
            report.altitude = info.serverInfo.elevation
            report.accuracy = Float.NaN
            report.locationId = locationId
        }

        Logger.log("ReportWeatherDialogFragment",
            "\ngmt=" + rs.lib.mp.time.TimeUtil.formatGmt(report.gmt) +
                    "\nlat=" + LocationManager.formatEarthCoordinate(report.latitude) +
                    "\nlon=" + LocationManager.formatEarthCoordinate(report.longitude) +
                    "\naltitude=" + LocationManager.formatEarthCoordinate(report.altitude) +
                    "\naccuracy=" + report.accuracy +
                    "\nlocationId=" + report.locationId
        )
        // Hands the report to the background worker; the dialog then only records that a report
        // was sent.
        ReportWeatherWorker.start(context, report)
        reportSent = true
    }

    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(activity)
        // Preselects the current interval. A pick stores its millisecond value, refreshes the
        // label in the main dialog and closes the picker.
        builder.setSingleChoiceItems(intervalLabels, selectedIntervalIndex,
         object:DialogInterface.OnClickListener{
             override fun onClick(dialog: DialogInterface, index: Int) {
                 selectedIntervalIndex = index
                 ReportWeatherOptions.setKeepWeatherMs(intervalMs[selectedIntervalIndex])
                 bindKeepWeatherSection()
                 dialog.dismiss()
             }
        })

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Safe to call repeatedly: it replaces the click listener and rewrites both texts.
     */
    private fun bindKeepWeatherSection() {
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener(
        object:View.OnClickListener{
            override fun onClick(view: View) {
                showIntervalDialog()
            }
        })
        rootView.findViewById<TextView>(R.id.keep_weather_label).text = LocaleStrings.get("Keep the weather for")
        rootView.findViewById<TextView>(R.id.keep_weather_interval).text = intervalLabels[selectedIntervalIndex]
    }

    private fun buildWeatherView() {
        val context = activity ?: throw IllegalStateException("Required value was null.")
        val resources = context.resources
        this.orientation = resources.configuration.orientation

        // Clearing first keeps a rebuild after rotation from stacking a second layout inside the
        // root.
        rootView.removeAllViews()
        val layout = LayoutInflater.from(context).inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(layout)
        // The getter looks the button up in rootView, so it can only run after the layout has been
        // added.
        val sendButton = this.sendButton
        sendButton.isEnabled = false
        sendButton.text = LocaleStrings.get("Send")
        // The order is: send the report, store the checkbox state, then close the dialog.
        val listener = View.OnClickListener {
            onSend()
            val checkBox = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
            ReportWeatherOptions.setShowWeatherReportButton(checkBox.isChecked)
            dialog?.dismiss()
        }
        sendButton.setOnClickListener(listener)

        rootView.findViewById<TextView>(R.id.title).text = LocaleStrings.get("Rain or not?")
        rootView.findViewById<TextView>(R.id.summary).text = LocaleStrings.get("Help YoWindow.") + " " + LocaleStrings.get("What is the weather outside?")

        // Cleared so that a rebuild does not keep references to the buttons of the discarded
        // layout.
        this.weatherButtons.clear()
        val rainButton = rootView.findViewById<View>(R.id.weather_1) as WeatherTypeView
        rainButton.iconResId = R.drawable.weather_icons_color_large_10
        rainButton.setText(LocaleStrings.get("Rain"))

        rainButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                onWeatherButtonClick(rainButton)
            }
        })
        weatherButtons.add(rainButton)
        val noRainButton = rootView.findViewById<View>(R.id.weather_2) as WeatherTypeView
        noRainButton.iconResId = R.drawable.weather_icons_color_large_03
        noRainButton.setText(LocaleStrings.get("No rain"))
        noRainButton.setOnClickListener(
            object:View.OnClickListener{
            override fun onClick(v: View?) {
                onWeatherButtonClick(noRainButton)
            }
        })

        weatherButtons.add(noRainButton)

        // restore selection
        val lastIndex = this.selectedIndex
        // Re-applies a selection made before a rotation, or the preselection from onCreate, which
        // also re-enables Send.
        if (lastIndex != -1) {
            val weatherButton = this.weatherButtons[lastIndex]
            this.selectWeatherButton(weatherButton)
        }

        // For example, a stored value of 1800000 gives index 1. A value that is not in intervalMs
        // gives -1, which falls back to index 0 (15 minutes).
        val intervalIndex = intervalMs.indexOf(ReportWeatherOptions.getKeepWeatherMs())
        selectedIntervalIndex = if (intervalIndex == -1) 0 else intervalIndex
        bindKeepWeatherSection()

        // checkbox
        val checkBox = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
        checkBox.text = LocaleStrings.format("Show \"{0}\" button", LocaleStrings.get("Fix Weather"));
        checkBox.isChecked = ReportWeatherOptions.isShowWeatherReportButton(true)
        // Each toggle is stored right away, and Send stores the same value again before
        // dismissing.
        checkBox.setOnCheckedChangeListener( object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ReportWeatherOptions.setShowWeatherReportButton(checkBox.isChecked)
            }
        }

        )
    }

    /**
     * Writes the choice to the shared user weather only when it differs from the current rain
     * state or that weather has expired. For example, choosing rain while an unexpired rain entry
     * exists changes nothing and keeps the old expiry.
     */
    private fun applyRainSelection() {
        if (selectedIndex == -1) {
            return
        }

        val hasRain : Boolean = selectedIndex == 0
        val weather = WeatherManager.geti().userWeather
        if (weather.weather.sky.precipitation.isRain() != hasRain || weather.isExpired()) {
            weather.expirationAgeMs = getIntervalMs()
            weather.selectRainOrNot(hasRain)
            weather.apply()
        }
    }

    /**
     * Looked up on each access; valid only once buildWeatherView has added the layout to rootView.
     */
    private val sendButton: Button
        get() {
            return rootView.findViewById<Button>(R.id.button)
        }

    private fun getIntervalMs(): Long {
        return intervalMs[selectedIntervalIndex]
    }

    private fun onWeatherButtonClick(weatherButton: WeatherTypeView) {
        val index = weatherButtons.indexOf(weatherButton)
        // Clicking the already selected button counts as a deselect.
        val select = index != selectedIndex
        Logger.log("ReportWeatherDialogFragment", "onWeatherButtonClick: $index, selected=$select")
        if (select) {
            selectWeatherButton(weatherButton)
            applyRainSelection()
        } else {
            // Deselecting clears and applies the shared user weather and cancels any pending
            // report work.
            deselectWeatherButton(weatherButton)
            val weather = WeatherManager.geti().userWeather
            weather.clear()
            weather.apply()
            val activity = activity ?: throw IllegalStateException("Required value was null.")
            ReportWeatherWorker.cancel(activity)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Restores the snapshot only when a choice is active. After a deselect, selectedIndex is
        // -1, so the cleared weather stays cleared.
        if (selectedIndex != -1) {
            val weather = WeatherManager.geti().userWeather
            weather.setContent(savedWeather)
            weather.apply()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.log("ReportWeatherDialogFragment", "onConfigurationChanged")
        // The layout is rebuilt before the base class handles the change.
        if (orientation != newConfig.orientation) {
            buildWeatherView()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.logEvent("ugc_weather_dialog_open", null)
        val weather = WeatherManager.geti().userWeather
        // Expired user weather leaves no preselection, so the dialog opens with nothing chosen.
        if (!weather.isExpired()) {
            this.selectedIndex = if (weather.weather.sky.precipitation.isRain()) 0 else 1
        }
        // The snapshot is taken whether or not the weather has expired.
        savedWeather.setContent(weather)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Logger.log("ReportWeatherDialogFragment", "onCreateDialog")
        val context = activity ?: throw IllegalStateException("Required value was null.")
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)

        // Must be assigned before buildWeatherView, which reads the lateinit rootView.
        rootView = FrameLayout(context)
        buildWeatherView()
        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog: Dialog = builder.create()
        val window = dialog.window
        // The window behind the dialog is not dimmed.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return dialog
    }

    override fun onDestroy() {
        Logger.log("ReportWeatherDialogFragment", "onDestroy:")
        Handler().post(NoOpRunnable())
        super.onDestroy()
    }

    override fun onDestroyView() {
        Logger.log("ReportWeatherDialogFragment", "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The external listener runs after the fragment's own dismiss handling.
        dismissListener?.onDismiss(dialog)
        Logger.log("ReportWeatherDialogFragment", "onDismiss")
    }

    private class NoOpRunnable : Runnable {
        override fun run() {}
    }
}
