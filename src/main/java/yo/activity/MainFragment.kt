package yo.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.ui.WeatherApp
import rs.lib.pixi.RsMotionEvent
import yo.host.YoHost

/**
 * The main screen: the GL view of the home location with its HUD (location header and search
 * field).
 */
class MainFragment : Fragment() {
    lateinit var app: WeatherApp
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        app = WeatherApp(this, 1, YoHost.getInstance().model.homeLocation)
        app.view.start()
        return StageView(requireContext(), app)
    }

    override fun onDestroyView() {
        app.view.scene.dispose()
        super.onDestroyView()
    }

    /** Lays the HUD out again, after the stage or what it overlaps changed. */
    fun onHudUpdate() {
        app.view.scene.apply()
    }

    /**
     * Stands where the GL surface of the stage would be: gives the stage its size and passes
     * touches to it.
     */
    @SuppressLint("ViewConstructor")
    private class StageView(context: Context, private val app: WeatherApp) : View(context) {
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            app.view.setSize(w.toFloat(), h.toFloat())
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            app.view.scene.stageTouchController.handleMotion(RsMotionEvent(event.actionMasked, event.x, event.y))
            return true
        }
    }
}
