/*
 * Drives the header's location button. It builds the button with a geo arrow and, in app mode 1, a
 * search icon, then keeps the button's title, subtitle and colors in step with the current
 * location, the region preference and the UI theme. Listeners registered in init route motion, UI,
 * location-manager and location events into handleMotion, refreshColors, scheduleRegionUpdate and
 * refreshText. Region changes are read on the calling thread and applied on the header's thread
 * controller. A completed tap fires onAction, leaving the highlighted initial-search state first
 * if it is on. detach removes the four listeners and makes pending region updates do nothing.
 */
package app.ui.location.search

import app.res.assets.AtlasHolder
import app.ui.WeatherApp
import lib.android.DeviceInfo
import android.view.MotionEvent
import app.log.Logger
import rs.lib.mp.event.Signal
import rs.lib.gl.ui.AlphaSkin
import rs.lib.mp.analytics.Analytics
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localizer
import rs.lib.mp.thread.ThreadManager
import rs.lib.pixi.RsMotionEvent
import rs.lib.pixi.Sprite
import rs.lib.util.Assertions
import yo.host.YoHost
import yo.lib.model.location.LocationInfo

class HeaderLocationController(private val app: WeatherApp, private val header: HeaderView) {

    @JvmField
    var onAction = Signal<Any?>()

    /**
     * Region updates are posted here so that showRegion and refreshText run on the header's
     * thread.
     */
    private val threadController = header.threadController

    private val motionListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            handleMotion(value as RsMotionEvent)
        }
    }

    private val colorListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            refreshColors()
        }
    }

    private val regionListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            scheduleRegionUpdate()
        }
    }

    private val textListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            refreshText()
        }
    }

    /**
     * True from enterInitialSearch until exitInitialSearch, while the button skin shows its
     * highlight.
     */
    private var highlighted: Boolean = false
    /**
     * Set once by detach and checked by the asynchronous paths, which may run after detach.
     */
    private var detached: Boolean = false
    /**
     * Cached copy of the "show_region_in_header" preference, read by refreshText.
     */
    private var showRegion: Boolean = false

    val button: LocationButton
    private val arrow: Sprite
    private var searchIcon: Sprite? = null

    init {
        val uiManager = app.view.stage.uiManager
        val scale = uiManager.density

        val atlas = AtlasHolder.getInstance().atlas

        button = LocationButton(header)
        button.name = "location-button"
        button.isInteractive = true
        button.supportsRtl = true
        // For example, a density of 2 gives 104 px of left padding on large devices and 72 px
        // otherwise.
        button.paddingLeft = if (DeviceInfo.isLarge) (52 * scale).toInt() else (36 * scale).toInt()

        arrow = Sprite(atlas.getTexture("geo-location-arrow"))
        button.geoIcon = arrow
        button.addChild(arrow)
        button.setLabel("?")

        if (app.mode == 1) {
            val icon = Sprite(atlas.getTexture("search"))
            searchIcon = icon
            button.addChild(icon)
            button.searchIcon = icon
        }

        button.onMotion.add(motionListener)

        uiManager.events.add(colorListener)

        // The region listener is added through the default executor, and detach removes it the
        // same way.
        ThreadManager.getDefault().execute {
            val yoHost = YoHost.getInstance()
            val yoModel = yoHost.model
            yoModel.locationManager.onChange.add(regionListener)
        }

        app.model.location.onChange.add(textListener)

        // The first region update also goes through the executor and is skipped if detach has
        // already run.
        ThreadManager.getDefault().execute {
            if (!detached) {
                scheduleRegionUpdate()
            }
        }
    }

    /**
     * Ends the initial-search highlight before firing onAction, so onAction fires on every call.
     */
    private fun dismiss() {
        if (highlighted) {
            exitInitialSearch()
        }
        onAction.fire(null)
    }

    /**
     * The analytics event is logged even when not highlighted; in that case a severe log is
     * written and nothing else changes.
     */
    private fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search")
        if (!highlighted) {
            Logger.severe("Not in highlight state")
            return
        }
        highlighted = false
        (button.defaultSkin as AlphaSkin).stopHighlight()
        refreshText()
    }

    /**
     * Reads the preference on the calling thread, then posts the assignment. The posted runnable
     * checks detached again because detach can run between posting and execution.
     */
    private fun scheduleRegionUpdate() {
        if (detached) {
            return
        }

        val yoHost = YoHost.getInstance()
        val showRegion = yoHost.preferences.getBoolean("show_region_in_header")

        threadController.post(object : RsRunnable {
            override fun run() {
                if (detached) {
                    // Header controller was already detached.
                    // We comes here after async call from another thread
                    return
                }

                this@HeaderLocationController.showRegion = showRegion
                refreshText()
            }
        })
    }

    private fun pressDown() {
        button.setPressed(true)
    }

    private fun release(event: RsMotionEvent) {
        button.setPressed(false)
        // A release outside the button only clears the pressed look.
        if (!button.isHit()) return
        // A cancel ends the gesture without a tap, so the pressed look is cleared without
        // dismissing.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            dismiss()
        }
    }

    private fun refreshPressed() {
        button.setPressed(button.isHit())
    }

    /**
     * A null feature code gives false. "PPLX" and any code starting with "ADM", such as "ADM2",
     * give true.
     */
    private fun isLocalFeature(info: LocationInfo): Boolean {
        val featureCode = info.getServerInfo().featureCode
        return featureCode != null && (Assertions.equalsNullSafe(featureCode, "PPLX") || featureCode.indexOf("ADM") == 0)
    }

    /**
     * Calls with a null location info throw IllegalStateException via checkNotNull. A short title
     * drops the subtitle. For example, a geo location with showRegion true that is a district with
     * feature code "ADM1" still gets a short title and a null subtitle.
     */
    private fun refreshText() {
        val model = app.model
        val location = model.location
        val info = checkNotNull(location.info)

        var useShortTitle = false
        if (location.isGeoLocation()) {
            useShortTitle = !showRegion
            if (info.getServerInfo().isDistrict()) {
                if (isLocalFeature(info)) {
                    useShortTitle = true
                }
            }
        }

        var title = info.formatTitle()
        // This is a trick to avoid subtitle if short title used
        var subtitle: String? = info.formatSubtitle()
        if (useShortTitle) {
            subtitle = null
        }
        // A stub location always shows the search prompt. Any other location ends the highlight,
        // and exitInitialSearch calls back into refreshText once with highlighted already false.
        if (location.isStubLocation()) {
            title = Localizer.get("Tap to search for a location")
            subtitle = null
        } else {
            if (highlighted) {
                exitInitialSearch()
            }
        }
        arrow.setVisible(location.isGeoLocation())
        button.setTitle(title)
        button.setSubtitle(subtitle)
        refreshColors()
        button.invalidate()
        header.invalidate()
    }

    private fun refreshColors() {
        // Off stage there is no uiManager to read theme values from, so colors stay unchanged
        // until the next call.
        val stage = button.stage ?: return
        val uiManager = stage.uiManager
        button.updateColor()
        val color = uiManager.readInt("color")
        val alpha = uiManager.readFloat("alpha")
        arrow.setColor(color)
        // The arrow is kept dimmer than the theme: an alpha of 1 gives 0.7.
        arrow.setAlpha(0.7f * alpha)
        val icon = searchIcon
        if (icon != null) {
            icon.setColor(color)
            icon.setAlpha(alpha)
        }
    }

    /**
     * Sets detached first so that region work already queued on either thread returns early.
     */
    fun detach() {
        detached = true
        button.onMotion.remove(motionListener)
        app.view.stage.uiManager.events.remove(colorListener)
        ThreadManager.getDefault().execute {
            val yoHost = YoHost.getInstance()
            val yoModel = yoHost.model
            yoModel.locationManager.onChange.remove(regionListener)
        }
        app.model.location.onChange.remove(textListener)
    }

    /**
     * If the current location is not a stub, the refreshText call here immediately exits the
     * highlight again, logging both analytics events.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search")
        highlighted = true
        (button.defaultSkin as AlphaSkin).startHighlight()
        refreshText()
    }

    /**
     * Events are ignored while the button is not interactive. Down presses the button, move keeps
     * the pressed look in step with the hit test, and up releases it.
     */
    fun handleMotion(e: RsMotionEvent) {
        if (!button.isInteractive) return
        if (e.isDown()) {
            pressDown()
        } else if (e.isMove()) {
            refreshPressed()
        } else if (e.isUp()) {
            release(e)
        }
    }
}
