package yo.skyeraser.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A progress overlay with a text; it takes the taps meant for what is below it, and a cancelable
 * one goes away when tapped.
 */
class ProgressView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Clickable even with no listener, so the overlay takes taps and the views below it never
        // get them.
        isClickable = true
        addView(ProgressBar(context))
        addView(textView)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        // A cancelable overlay hides itself on a tap. Otherwise there is no listener, and taps are
        // still taken.
        setOnClickListener(if (cancelable) OnClickListener { visibility = GONE } else null)
        isClickable = true
    }
}
