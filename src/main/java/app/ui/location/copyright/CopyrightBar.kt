package app.ui.location.copyright

import app.ui.location.search.HudScene
import rs.lib.mp.display.Container

/**
 * The landscape's copyright line, kept at the bottom of the scene.
 */
class CopyrightBar(scene: HudScene) : Container() {
    init {
        name = "copyright"
        // Adds itself to the scene when made; callers do not add it.
        scene.addChild(this)
    }
}
