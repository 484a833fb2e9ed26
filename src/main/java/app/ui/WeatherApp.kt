package app.ui

import androidx.fragment.app.Fragment
import app.ui.location.search.HudScene
import app.ui.location.search.MainHudScene
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo

/**
 * The app object of the main screen's GL UI: its view (the stage and the HUD scene), its model
 * (the location shown) and the fragment that hosts it. mode 1 shows a search icon in the header.
 */
class WeatherApp(val fragment: Fragment, val mode: Int, location: Location) {
    /**
     * The model wraps the location passed in; it is not copied.
     */
    val model = Model(LocationModel(location))
    val view = View()

    class Model(val location: LocationModel)

    /**
     * The location as the UI shows it. Until the place is known it is a stub, shown with a prompt
     * to search for a location.
     */
    class LocationModel(val location: Location) {
        @JvmField
        val onChange = location.onChange
        // One stub per model, returned whenever the location has no info, so info never yields
        // null.
        private val stubInfo = LocationInfo(null)

        val info: LocationInfo?
            get() = location.info ?: stubInfo

        // Unlike info, this is null while the place is unknown.
        val cityInfo: LocationInfo?
            get() = location.info

        fun isGeoLocation(): Boolean = location.isMainGeoLocation()

        // True exactly when info returns the stub.
        fun isStubLocation(): Boolean = location.info == null
    }

    inner class View {
        /**
         * The stage starts on a "#global" landscape with an empty manifest, so it always has a
         * manifest.
         */
        val stage = YoStage(Landscape(defaultLandscape()))
        lateinit var scene: HudScene
            private set

        /** Puts the HUD scene on the stage and sets up its controllers. */
        fun start() {
            // density levels are half steps: 2 is mdpi, 4 is xhdpi
            stage.uiManager.setLevelAndScale((fragment.resources.displayMetrics.density * 2).toInt())
            // Header text is white at full alpha; the search field reads these under the keys
            // "color" and "alpha".
            stage.uiManager.applyScheme(hashMapOf<String, Any>("color" to 0xffffff, "alpha" to 1f))
            val scene = MainHudScene(this@WeatherApp)
            // scene is lateinit: calling setSize before start throws.
            this.scene = scene
            scene.yostage = stage
            // yostage is set before the controllers are set up, since MainHudScene's setup reads
            // yostage.landscape.
            stage.addChild(scene)
            scene.initControllers()
        }

        /** The stage takes the size of the view that shows it. */
        fun setSize(width: Float, height: Float) {
            stage.width = width
            stage.height = height
            scene.width = width
            scene.height = height
            // Resize listeners, such as the HUD's, run only after both stage and scene have the
            // new size.
            stage.landscape.onResize.dispatch(null)
        }
    }

    private fun defaultLandscape(): LandscapeInfo {
        val info = LandscapeInfo("#global")
        info.manifest = LandscapeManifest()
        return info
    }
}
