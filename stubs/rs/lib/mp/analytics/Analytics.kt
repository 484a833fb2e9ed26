/* Stand-in for the analytics service: events are only logged. */
package rs.lib.mp.analytics

import android.os.Bundle
import app.log.Logger

object Analytics {
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Bundle? = null) {
        Logger.log("Analytics", name + (params?.let { " $it" } ?: ""))
    }
}
