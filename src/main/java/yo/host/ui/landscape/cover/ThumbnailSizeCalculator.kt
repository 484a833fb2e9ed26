package yo.host.ui.landscape.cover

import android.content.Context
import yo.host.ui.landscape.util.CardSizeUtil

/**
 * For example, a 240 px card gives a 360 px thumbnail.
 */
object ThumbnailSizeCalculator {
    /** The side of a landscape's square thumbnail in px: 1.5 times the card size. */
    @JvmStatic
    fun calculate(context: Context): Int = (CardSizeUtil.computeSize(context) * 1.5f).toInt()
}
