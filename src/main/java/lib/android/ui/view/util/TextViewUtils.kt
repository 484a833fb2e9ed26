package lib.android.ui.view.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.widget.TextView

object TextViewUtils {
    /** Shows the text underlined, as a link that runs the action when tapped. */
    @JvmStatic
    fun setLinkText(view: TextView, text: CharSequence, action: () -> Unit) {
        val link = SpannableString(text)
        // The span covers the whole text; exclusive ends mean text later inserted at either edge
        // is not underlined.
        link.setSpan(UnderlineSpan(), 0, link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = link
        // The whole view takes the tap, not only the underlined text.
        view.setOnClickListener { action() }
    }
}
