package lib.android

import android.content.res.Configuration
import app.core.RsSystemContext

/**
 * What kind of device the app runs on, read from the application's configuration.
 */
object DeviceInfo {
    /**
     * Read fresh on each use, so configuration changes are seen; RsSystemContext.init must have
     * run first.
     */
    private val configuration: Configuration
        get() = RsSystemContext.geti().context.resources.configuration

    /** A screen of at least 600 dp on its short side. */
    @JvmStatic
    val isTablet: Boolean
        get() = configuration.smallestScreenWidthDp >= 600

    /** Phones show the portrait layouts in either orientation. */
    @JvmStatic
    val forcePortraitLayout: Boolean
        get() = !isTablet

    @JvmStatic
    val isLarge: Boolean
        get() = isTablet

    /**
     * uiMode is masked to its type bits before the comparison, so other mode bits do not matter.
     */
    @JvmStatic
    val isTv: Boolean
        get() = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
}
