/*
 * Both conversions scale by the display's density and round to the nearest whole value.
 */
package core.android.ui.util;

import android.content.Context;

/**
 * Converts between density-independent pixels and the screen's pixels.
 */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        // At density 2.0, 10 dp is 20 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
