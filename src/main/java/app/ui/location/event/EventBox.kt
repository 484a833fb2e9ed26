package app.ui.location.event

import app.ui.WeatherApp

/**
 * Holds the app's seasonal events (none here).
 */
class EventBox(private val app: WeatherApp) {
    /**
     * Holds nothing, so there is nothing to release.
     */
    fun dispose() {
    }
}
