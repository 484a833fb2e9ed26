/*
 * Picks an image source for a landscape, decodes it off the main thread into a center-cropped
 * bitmap of the size given to setSize, and dispatches it on loadedEvent on the main thread. load
 * and renderLocal do the same work. onBitmapReady is the same dispatcher as loadedEvent, so
 * dispose clears both.
 */
package yo.host.ui.landscape.cover.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.res.landscape.builtin.ShortIdCodec
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.core.coroutines.CoroutineSupport
import lib.core.geometry.Size
import rs.lib.mp.event.EventDispatcher
import yo.host.image.getOrError
import yo.host.ui.landscape.cover.CoverUrlProvider
import yo.host.ui.landscape.model.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

/**
 * Renders the square thumbnail of a landscape from its photo (a local or downloaded one, or the
 * image of a content URL), else from its cover; loadedEvent hears it, or null.
 */
class ThumbnailRenderer(private val context: Context) {
    val loadedEvent = EventDispatcher<Bitmap?>()
    val onBitmapReady: EventDispatcher<Bitmap?>
        get() = loadedEvent
    /**
     * Read inside the coroutine when the decode runs, so setSize must come before renderLocal for
     * the crop to use it.
     */
    private var size = Size(0, 0)
    private var job: Job? = null

    fun setSize(size: Size) {
        this.size = size
    }

    fun renderLocal(item: LandscapeItem) {
        // A photo found by source wins and the server cover is the fallback, for example for a
        // remote landscape whose photo.jpg is not downloaded yet.
        val source = source(item.landscapeId) ?: CoverUrlProvider.findCoverUrl(item)
        job = GlobalScope.launch(CoroutineSupport.context + Dispatchers.Main) {
            val bitmap = withContext(Dispatchers.IO) {
                Picasso.get().load(source).resize(size.width.toInt(), size.height.toInt()).centerCrop().getOrError()
            }
            loadedEvent.dispatch(bitmap)
        }
    }

    fun load(item: LandscapeItem) = renderLocal(item)

    private fun source(id: String): String? = when {
        LandscapeInfo.isNative(id) -> "file:///android_asset/landscape/cover/${ShortIdCodec.encode(id)}.jpg"
        LandscapeInfo.isContentUrl(id) -> id
        LandscapeInfo.isLocal(id) -> Uri.fromFile(File(Uri.parse(id).path, "photo.jpg")).toString()
        else -> File(PhotoLandscapeView.getLandscapeDirForRemoteLandscape(id), "photo.jpg")
            .takeIf { it.exists() }?.let { Uri.fromFile(it).toString() }
    }

    fun dispose() {
        job?.cancel()
        loadedEvent.removeAll()
    }
}
