package app.ui.location.search

import rs.lib.mp.display.Container

/** The HUD container below the header; the scene moves it with setY. */
class Hud : Container() {
    init {
        name = "hud"
    }
}

/** A HUD panel whose touches can be switched off while the inspector is dragged. */
open class HudPanel(name: String) : Container() {
    private var interactive = true

    init {
        this.name = name
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /**
     * The description ends with " interactive" while touches are on.
     */
    override fun describe() = super.describe() + if (interactive) " interactive" else ""
}

/** The time bar's cursor; its alpha follows the inspector drag phase. */
class TimeBarCursor : Container() {
    fun setAlphaPhase(phase: Float) {
        // Phase 0 shows the cursor fully and 1 hides it, e.g. 0.25 gives alpha 0.75.
        alpha = 1f - phase
    }
}

class TimeBarView : HudPanel("time-bar") {
    val cursor = TimeBarCursor()

    init {
        addChild(cursor)
    }
}

/** Puts the header view at the top of the hud and keeps its title in step with the location. */
class HeaderController(scene: HudScene, val view: HeaderView) {
    val locationController = HeaderLocationController(scene.app, view)

    fun dispose() {
        // Detaching stops the header's title from following the location.
        locationController.detach()
    }
}

class ForecastPanelController {
    val view = HudPanel("forecast")
    fun update() {}
}

class TimeBarController {
    val view = TimeBarView()
    val touchArea = HudPanel("time-bar-touch")
    fun update() {}
}

class InfoFlowController { fun update() {} }

class TimeIndicatorController { fun update() {} }

class LiveButtonController { fun update() {} }

class PrecipitationChanceController { fun update() {} }

class RestoreLandscapeViewButtonController { fun update() {} }

class ReportWeatherButtonController

class AlarmPromptController

class RefreshSwitchController { fun dispose() {} }

class AuxController

class ExtraPanelController
