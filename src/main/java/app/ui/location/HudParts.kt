package app.ui.location

import app.ui.WeatherApp
import app.ui.location.search.HudScene
import rs.lib.gl.ui.RsControl
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point
import rs.lib.mp.display.Stage
import rs.lib.pixi.RsMotionEvent
import yo.lib.gl.stage.YoStage

/**
 * Routes touches on the stage to the topmost visible interactive control under the point; the
 * control keeps getting the gesture's moves and its end.
 */
class StageTouchController(private val app: WeatherApp, private val stage: Stage?) {
    private var started = false
    private var target: RsControl? = null

    fun start() {
        started = true
    }

    fun dispose() {
        started = false
        target = null
    }

    fun handleMotion(e: RsMotionEvent) {
        // Before start or after dispose, motions are dropped.
        if (!started) return
        // The target is chosen only on a down; later moves and the up go to it even outside its
        // bounds.
        if (e.isDown()) target = stage?.let { find(it, e.x, e.y) }
        target?.handleMotion(e)
        // Cleared after the up has been delivered, so the next gesture picks again.
        if (e.isUp()) target = null
    }

    private fun find(d: DisplayObject, x: Float, y: Float): RsControl? {
        // A hidden object hides its whole subtree from touches.
        if (!d.isVisible) return null
        if (d is Container) {
            // Children are tried last-added first, the topmost drawn; a control inside another
            // wins over its parent.
            for (child in d.children.asReversed()) find(child, x, y)?.let { return it }
        }
        if (d is RsControl && d.isInteractive) {
            val p = Point()
            p.x = x
            p.y = y
            d.globalToLocal(p, p)
            // The hit test runs in the control's own coordinates: left and top edges count as
            // inside, right and bottom edges do not.
            if (p.x >= 0 && p.y >= 0 && p.x < d.width && p.y < d.height) return d
        }
        return null
    }
}

/** The inspector (details) folder of the HUD, opened and closed by a phase from 0 to 1. */
class InspectorFolderController {
    class FolderView {
        var isOpen = false
    }

    class TemperatureIndicator {
        private var expandable = true

        fun setExpandable(value: Boolean) {
            expandable = value
        }
    }

    val view = FolderView()
    val temperatureIndicator = TemperatureIndicator()
    var openPhase = 0f
        private set
    var isAnimating = false
        private set

    fun setOpenPhase(value: Float) {
        openPhase = value
    }

    fun startTransition(up: Boolean) {
        isAnimating = true
    }

    fun animateTo(up: Boolean) {
        // Jumps straight to the end phase with no animation.
        openPhase = if (up) 1f else 0f
        completeTransition()
    }

    fun completeTransition() {
        isAnimating = false
        // Open only at a phase of exactly 1.
        view.isOpen = openPhase == 1f
    }

    fun update() {
    }
}

/** A small monitor of the stage model's state for debugging, off unless started. */
class NanoMonitor(private val stageModel: YoStage.StageModel) {
    fun dispose() {
    }
}

/** The panel that sets the landscape's parallax; it has nothing to show here. */
class ParallaxPanelController(private val app: WeatherApp) {
    fun start() {
    }

    fun dispose() {
    }
}
