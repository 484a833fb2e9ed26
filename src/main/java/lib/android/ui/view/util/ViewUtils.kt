package lib.android.ui.view.util

import android.view.View

object ViewUtils {
    /** Shows the view, or hides it so that it takes no room. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

/**
 * Kotlin shorthand that calls ViewUtils.setVisible on the receiver.
 */
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)
