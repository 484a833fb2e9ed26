package yo.host.ui.weather.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

/**
 * A weather choice of the report dialog: its icon above its label, on a coloured ground while it
 * is the chosen one.
 */
class WeatherTypeView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var isHighLighted = false
        set(value) {
            field = value
            // Turning the highlight off clears the fill to transparent.
            setBackgroundColor(if (value) HIGHLIGHT_COLOR else Color.TRANSPARENT)
        }

    var iconResId = 0
        set(value) {
            field = value
            // The icon goes above the label; 0 removes it.
            setCompoundDrawablesWithIntrinsicBounds(0, value, 0, 0)
        }

    private companion object {
        const val HIGHLIGHT_COLOR = 0xFFBBDEFB.toInt()
    }
}
