package app.ui.main

import app.ui.WeatherApp

/**
 * The debug panel of the main screen; it is shown only in debug builds, so it stays empty here.
 */
class DebugPanelController(private val app: WeatherApp) {
    /**
     * Shows nothing here; start and dispose have no effect.
     */
    fun start() {
    }

    fun dispose() {
    }
}
