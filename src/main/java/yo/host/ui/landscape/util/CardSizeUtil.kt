package yo.host.ui.landscape.util

import android.content.Context

/**
 * For example, density 2 gives 320 px; toInt drops any fraction.
 */
object CardSizeUtil {
    /** The size of a landscape card in px (160 dp). */
    @JvmStatic
    fun computeSize(context: Context): Int = (160 * context.resources.displayMetrics.density).toInt()
}
