package yo.host.ui.landscape.card

import android.graphics.Bitmap

/** A loaded card: its cover (null when it could not be had), from the image cache or not. */
class CardData @JvmOverloads constructor(val bitmap: Bitmap?, val fromCache: Boolean = false)
