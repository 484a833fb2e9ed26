package yo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;

import app.core.RsSystemContext;
import app.log.Logger;

/**
 * Puts a weather icon into an ImageView of a widget.
 */
public final class WeatherIconUtil {
    private WeatherIconUtil() {
    }

    /** The image at iconUrl (a content, file or android.resource URI), scaled to sizePx square. */
    public static void setWeatherIcon(RemoteViews views, int id, String iconUrl, int sizePx) {
        // The icon is read through the process-wide context, not a caller's.
        Context context = RsSystemContext.geti().getContext();
        // The stream is closed on every path. Nothing at the URI throws an IOException, which is
        // only logged, so the ImageView keeps its previous image.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(iconUrl))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            views.setImageViewBitmap(id, Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true));
        } catch (IOException e) {
            Logger.w("WeatherIconUtil: no icon at " + iconUrl + ", " + e);
        }
    }
}
