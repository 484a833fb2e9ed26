package app.ui.location.search

import app.ui.WeatherApp

/**
 * The main screen's HUD: the location header across the top and the location search field below
 * it, over the landscape.
 */
class MainHudScene(app: WeatherApp) : HudScene(app) {
    lateinit var searchField: LocationSearchField
        private set

    override fun doInitControllers() {
        val uiManager = app.view.stage.uiManager
        // The hud is added before the header, so the header is drawn over it and is tried first
        // for touches.
        hud = Hud()
        addChild(hud)
        val header = HeaderView(uiManager.fontStyle)
        addChild(header)
        headerController = HeaderController(this, header)
        searchField = LocationSearchField(app)
        searchField.setColorKey("color")
        searchField.setAlphaKey("alpha")
        hud.addChild(searchField)
        // a new stage size changes what the HUD overlaps, so the layout follows it
        yostage.landscape.onResize.add(hudReadConflictListener)
    }

    /** The header is 56 dp high across the top; the hud starts below it. */
    override fun apply() {
        val density = app.view.stage.uiManager.density
        val header = headerController.view
        header.width = width
        // 56 dp, e.g. 112 px at density 2.
        header.height = 56 * density
        header.apply()
        hud.width = width
        // The header height must be set first, because the hud is placed below it.
        setHudY(header.height)
        searchField.apply()
        // The search field sits 8 dp below the hud's top.
        searchField.setTargetY(8 * density)
    }
}
