package yo.host.ui.landscape

import android.app.Activity
import android.view.View

/** The toolbar's up button: as the back key. */
class ToolbarNavigationListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Goes through onBackPressed, so an activity's override, such as LandscapeCardActivity's,
        // also handles the up button.
        activity.onBackPressed()
    }
}
