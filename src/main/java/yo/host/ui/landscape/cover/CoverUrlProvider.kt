/*
 * Fetches a landscape's server cover on a background thread and reports it on the main thread.
 * load sets loadingState to true, downloads through Picasso on the IO dispatcher, then sets
 * loadingState back to false and dispatches the bitmap, or null, on loadedBitmap. dispose ends the
 * load and drops all listeners of both.
 */
package yo.host.ui.landscape.cover

import android.graphics.Bitmap
import app.res.landscape.builtin.ShortIdCodec
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.core.coroutines.CoroutineSupport
import lib.core.event.ObservableValue
import rs.lib.mp.event.EventDispatcher
import yo.host.image.getOrError
import yo.host.ui.landscape.model.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.model.server.LandscapeServer

/**
 * Loads the cover of a landscape from the landscape server; loadedBitmap hears the cover, or null.
 */
class CoverUrlProvider {
    val loadingState = ObservableValue(false)
    val loadedBitmap = EventDispatcher<Bitmap?>()
    private var job: Job? = null

    fun load(item: LandscapeItem) {
        val url = findCoverUrl(item)
        // Set before the launch so observers see the loading state at once, even when there is no
        // URL.
        loadingState.value = true
        job = GlobalScope.launch(CoroutineSupport.context + Dispatchers.Main) {
            // With no cover URL, as for a local or content-URL landscape, nothing is downloaded
            // and null is dispatched.
            val bitmap = url?.let { withContext(Dispatchers.IO) { Picasso.get().load(it).getOrError() } }
            loadingState.value = false
            loadedBitmap.dispatch(bitmap)
        }
    }

    fun dispose() {
        job?.cancel()
        loadingState.removeAll()
        loadedBitmap.removeAll()
    }

    companion object {
        /** The server address of the cover of a built-in or server landscape; null for others. */
        @JvmStatic
        fun findCoverUrl(item: LandscapeItem): String? {
            val id = item.landscapeId
            val onServer = LandscapeInfo.isNative(id) || LandscapeInfo.isRemote(id)
            return if (onServer) LandscapeServer.resolveFileUrl(ShortIdCodec.encode(id), "cover.jpg") else null
        }

        /**
         * Like findCoverUrl, but throws IllegalStateException for a landscape that has no server
         * cover.
         */
        @JvmStatic
        fun getCoverUrl(item: LandscapeItem): String = checkNotNull(findCoverUrl(item))
    }
}
