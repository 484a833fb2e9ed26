package yo.host.model.options

object InspectorOptions {
    /** Swiping the HUD opens the inspector. */
    var swipeEnabled = true

    /**
     * The value lives in memory only, so it goes back to true when the app restarts.
     */
    @JvmStatic
    fun isSwipeEnabled() = swipeEnabled
}
