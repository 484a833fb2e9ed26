package lib.android.ui.web

import android.content.Intent
import android.net.Uri
import app.core.RsSystemContext

object BrowserUtil {
    /** Opens the address in the browser; nothing for null. */
    @JvmStatic
    fun openUrl(url: String?) {
        if (url == null) return
        // NEW_TASK lets the activity start from a context that is not an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        RsSystemContext.geti().context.startActivity(intent)
    }
}
