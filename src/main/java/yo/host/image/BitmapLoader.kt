package yo.host.image

import android.graphics.Bitmap
import app.log.Logger
import com.squareup.picasso.RequestCreator

/**
 * Loads a bitmap with Picasso on the calling (worker) thread; null when it cannot be had.
 */
object BitmapLoader {
    @JvmStatic
    fun load(request: RequestCreator): Bitmap? = try {
        request.get()
    } catch (e: Exception) {
        Logger.log("BitmapLoader", "load: $e")
        null
    }
}

/**
 * The same load as BitmapLoader.load, written as a call on the request.
 */
fun RequestCreator.getOrError(): Bitmap? = BitmapLoader.load(this)
