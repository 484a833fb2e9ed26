package yo.skyeraser.core

import android.app.Activity

/**
 * The sky eraser's selections of the user's landscapes, kept for the activity.
 */
class SelectionInfoRepository(val activity: Activity)
