package yo.host

import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.event.EventDispatcher

/**
 * The location options: with auto location the home place is where the device is (a setting,
 * home.location.auto=true).
 */
class LocationSettings {
    @JvmField
    val changed = EventDispatcher<AnimationEvent>()
    /**
     * Read once, at creation; a missing property or any value but "true" (case ignored) means off,
     * and later changes to the property are not seen.
     */
    private val autoLocation = System.getProperty(AUTO_LOCATION_PROPERTY).toBoolean()

    fun isAutoLocation(): Boolean = autoLocation

    companion object {
        const val AUTO_LOCATION_PROPERTY = "home.location.auto"
    }
}
