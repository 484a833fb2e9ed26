/*
 * Stacks a 16sp title above a summary in a vertical layout; callers set the texts through setTitle
 * and setSummary.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import lib.android.ui.view.util.ViewUtils

/**
 * A settings row: a title with a summary below it.
 */
class PropertyView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        // The row itself takes clicks, so a click listener on it fires wherever the row is tapped.
        isClickable = true
        titleView.textSize = 16f
        addView(titleView)
        addView(summaryView)
    }

    /**
     * Changes only the top and bottom padding and keeps the current left and right.
     */
    fun setTopBottomPadding(padding: Int) = setPadding(paddingLeft, padding, paddingRight, padding)

    fun setTitle(title: String) {
        titleView.text = title
    }

    /** null hides the summary. */
    fun setSummary(summary: String?) {
        summaryView.text = summary
        ViewUtils.setVisible(summaryView, summary != null)
    }
}
