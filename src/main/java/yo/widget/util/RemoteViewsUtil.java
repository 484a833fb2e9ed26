package yo.widget.util;

import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * Image and text settings of a widget's views that RemoteViews has no setter of its own for.
 */
public final class RemoteViewsUtil {
    private RemoteViewsUtil() {
    }

    /** Alpha of an ImageView's image, 0..255. */
    public static void setAlpha(RemoteViews views, int id, int alpha) {
        // RemoteViews calls this ImageView method by name, so the name must match exactly.
        views.setInt(id, "setImageAlpha", alpha);
    }

    /** Tints an ImageView's image with the colour (argb). */
    public static void setColorFilter(RemoteViews views, int id, int color) {
        views.setInt(id, "setColorFilter", color);
    }

    /** Text size in dp. */
    public static void setTextSize(RemoteViews views, int id, int size) {
        // DIP units, so the size ignores the user's font scale, unlike sp.
        views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
