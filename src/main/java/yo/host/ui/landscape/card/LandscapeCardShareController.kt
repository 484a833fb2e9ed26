/*
 * Builds and sends a share intent for a landscape card, pairing a short dynamic link with a JPEG
 * cover file in the app's external share cache. shareAsync starts the link request in parallel,
 * produces the cover on the IO dispatcher, then waits for the link before it checks each result.
 * Covers come from a cached remote image or a bundled asset for native landscapes, and from a
 * downscaled local photo for the others. Results reach the host only through the three callbacks,
 * which run on the main thread and can be cleared with reset.
 */
package yo.host.ui.landscape.card

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.res.landscape.builtin.ShortIdCodec
import app.view.io.FileSaver
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.ErrorReporter
import rs.lib.mp.DebugFlags as RsBuild
import rs.lib.mp.locale.Localizer as RsLocale
import app.log.Logger
import lib.core.coroutines.CoroutineSupport as CoroutineDefaults
import yo.activity.ShareLinkBuilder
import yo.host.ui.landscape.cover.CoverUrlProvider
import yo.host.ui.landscape.model.LandscapeItem
import yo.host.image.BitmapLoader
import yo.host.worker.BackgroundExecutors
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

class LandscapeCardShareController(private val context: Context) {
    /**
     * Runs on the main dispatcher, so all three callbacks are invoked on the main thread; disk
     * work switches to Dispatchers.IO explicitly.
     */
    private val scope = CoroutineScope(CoroutineDefaults.context + Dispatchers.Main)
    var intentCallback: ((Intent) -> Unit)? = null
    var loadingCallback: ((Boolean) -> Unit)? = null
    var errorCallback: ((String?) -> Unit)? = null

    /**
     * Starts the link request in its own async block, so it runs while the cover is being
     * prepared. The channel turns the Task's completion listener into a suspension point, and the
     * returned Task is always complete, whether it succeeded or failed.
     */
    private suspend fun createDynamicLinkAsync(item: LandscapeItem): Deferred<Task<ShortDynamicLink>> {
        val info = checkNotNull(item.info)
        return scope.async {
            val channel = Channel<Unit>()
            val task = ShareLinkBuilder.createShortLink(info)
            task.addOnCompleteListener(
                BackgroundExecutors.uiExecutor(),
                OnCompleteListener { channel.trySend(Unit) } )
            channel.receive()
            Logger.log(TAG, "dynamic link task finished ${task.isSuccessful}")
            task
        }
    }

    /**
     * Returns null on error
     */
    private suspend fun createCoverFile(item: LandscapeItem): File? {
        if (!LandscapeInfo.isNative(item.landscapeId)) {
            return withContext(Dispatchers.IO) { clearShareCache(); loadPhotoCover(item) }
        }

        clearShareCache()
        val remoteCover = withContext(Dispatchers.IO) { loadRemoteCover(item) }
        if (remoteCover != null) return remoteCover

        return withContext(Dispatchers.IO) { loadAssetCover(item) }
    }

    /**
     * Loading is reported true before both jobs and false only after the cover exists and the link
     * task has finished. The checks then run in order: no cover file, no content URI, failed link,
     * missing short link. Each of them ends the share.
     */
    fun shareAsync(landscapeItem: LandscapeItem) = scope.launch {
        loadingCallback?.invoke(true)
        val linkAsync = createDynamicLinkAsync(landscapeItem)
        val coverFile = createCoverFile(landscapeItem)
        val task = linkAsync.await()
        loadingCallback?.invoke(false)

        val coverUri = if (coverFile != null) {
            try {
                // getUriForFile throws when the file lies outside the roots configured for this
                // authority. That case reports an error here and leaves coverUri null.
                FileProvider.getUriForFile(context, "yo.app.fileprovider", coverFile)
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger.log(TAG, "shareAsync: error getting uri from FileProvider")
                Logger.logException(t)
                if (!coverFile.exists()) {
                    ErrorReporter.putValue("cover_file", coverFile.absolutePath)
                    ErrorReporter.logException(RuntimeException("Cover file does NOT exist"))
                } else {
                    errorCallback?.invoke("Failed to find configured root")
                }
                null
            }
        } else null

        if (coverFile == null) {
            errorCallback?.invoke(null)
            return@launch
        }

        // This check returns without another callback, since the catch above has already logged or
        // reported the failure.
        if (coverUri == null) {
            return@launch
        }

        if (!task.isSuccessful) {
            Logger.log(TAG, "problem preparing a dynamic link")
            errorCallback?.invoke(null)
            return@launch
        }

        val url = task.result?.shortLink?.toString() ?: run {
            errorCallback?.invoke(null)
            return@launch
        }
        if (RsBuild.isDebug) {
            task.result?.previewLink
        }
        Logger.log(TAG, "shareAsync: sending url=$url, cover=$coverUri")
        sendShareIntent(checkNotNull(landscapeItem.info), coverUri, url)
    }

    /**
     * The subject is joined with " | ": app title, then "Landscape", then the localized name when
     * the manifest has one.
     */
    private fun sendShareIntent(info: LandscapeInfo, coverUri: Uri?, url: String) {
        var subject = RsLocale["YoWindow Weather"]
        subject += " | ${RsLocale["Landscape"]}"
        val name = info.manifest.name
        if (name != null) {
            subject += " | ${RsLocale[name]}"
        }

        val text = "${RsLocale["Landscape"]} \"${RsLocale[name]}\" $url\n#${RsLocale["YoWindow Weather"]}\n"
        val html = """
            <a href="$url">${RsLocale["Landscape"]} "${RsLocale[name]}"</a>
#${RsLocale["YoWindow Weather"]}
            <br/>
            """.trimIndent()

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        if (coverUri != null) {
            // With a cover attached the intent carries the JPEG cover's type; text/html is used
            // only when no stream is attached.
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, coverUri)
        } else {
            intent.type = "text/html"
        }
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val chooserIntent = Intent.createChooser(intent, RsLocale["Share"])
        intentCallback?.invoke(chooserIntent)
    }

    /**
     * Reuses a cover already in the share cache. Otherwise it fetches the cover URL through
     * Picasso and returns null if that fails.
     */
    private fun loadRemoteCover(item: LandscapeItem): File? {
        val shortId = ShortIdCodec.encode(item.landscapeId)
        val coverFile = File(shareCacheDir(), "${shortId}_cover.jpg")
        if (!coverFile.exists()) {
            val url = CoverUrlProvider.getCoverUrl(item)
            if (!downloadCover(url, coverFile)) {
                return null
            }
        }
        return coverFile
    }

    /**
     * The "_lr" suffix keeps the asset copy apart from the remote cover file for the same id. The
     * asset stream is opened even when the copy already exists, and use closes it on every path.
     */
    private fun loadAssetCover(item: LandscapeItem): File? {
        val shortId = ShortIdCodec.encode(item.landscapeId)
        val stream = context.assets.open("landscape/cover/${shortId}.jpg")
        val coverFile = File(shareCacheDir(), "${shortId}_cover_lr.jpg")
        stream.use {
            if (!coverFile.exists()) {
                if (!FileSaver.save(stream, shareCacheDir(), coverFile.name)) {
                    Logger.log(TAG, "problem saving file " + coverFile.name)
                    return null
                }
            }
        }
        return coverFile
    }

    /**
     * Returns the cached downscaled cover if present, else the photo itself when it is short
     * enough, else a new copy scaled to MAX_HEIGHT.
     */
    private fun loadPhotoCover(item: LandscapeItem): File? {
        val shortId = PhotoLandscape.parseShortId(item.landscapeId)
        val coverFile = File(shareCacheDir(), "${shortId}_cover.jpg")
        if (coverFile.exists()) return coverFile
        val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(item.landscapeId)
        val photoFile = File(dir, "photo.jpg")
        return if (!photoFile.exists()) null else {
            val opts = BitmapFactory.Options()
            // Reads only the dimensions, without decoding pixels; negative sizes mean the file
            // could not be decoded.
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photoFile.absolutePath, opts)
            val w = opts.outWidth
            val h = opts.outHeight
            if (w < 0 || h < 0) {
                null
            } else if (h <= MAX_HEIGHT) {
                // This returns the original photo file, not a copy in the share cache.
                photoFile
            } else {
                val newHeight = MAX_HEIGHT
                // Width keeps the aspect ratio: a 2000x1520 photo becomes 760 / 1520 * 2000 = 1000
                // wide, so the result is 1000x760.
                val newWidth = (newHeight.toFloat() / h * w).roundToInt()
                val creator =
                    Picasso.get().load("file://" + photoFile.absolutePath).networkPolicy(
                        NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE
                    ).resize(newWidth, newHeight)
                val bmp = BitmapLoader.load(creator) ?: return null
                if (!saveBitmapAsJpeg(bmp, coverFile)) null else coverFile
            }
        }
    }

    private fun downloadCover(url: String, file: File): Boolean {
        // With OFFLINE as the network policy, Picasso reads only from its disk cache and skips the
        // network, so this succeeds only for an image already cached.
        val creator = Picasso.get().load(url).networkPolicy(
            NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE
        )
        val bmp = BitmapLoader.load(creator) ?: return false
        if (!saveBitmapAsJpeg(bmp, file)) {
            Logger.log(TAG, "problem saving file " + file.name)
            return false
        }
        return true
    }

    /**
     * The bitmap is recycled right after compression, so callers must not use it again. The JPEG
     * is encoded in memory at quality 60 and then written into the file's parent directory.
     */
    private fun saveBitmapAsJpeg(bmp: Bitmap, file: File): Boolean {
        shareCacheDir().mkdirs()
        val stream = ByteArrayOutputStream()
        val compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 60, stream)
        bmp.recycle()
        stream.flush()
        if (!compressed) return false
        val compressedStream = ByteArrayInputStream(stream.toByteArray())
        val success = FileSaver.save(compressedStream, file.parentFile, file.name)
        compressedStream.close()
        stream.close()
        return success
    }

    /**
     * Clears the callbacks so that a share still running finishes without notifying anyone; it
     * does not cancel the coroutine.
     */
    fun reset() {
        errorCallback = null
        loadingCallback = null
        intentCallback = null
    }

    /**
     * Deletes every file only once the directory holds three or more. With two files nothing is
     * removed, so recent covers stay cached for reuse.
     */
    private fun clearShareCache() {
        if (shareCacheDir().exists()) {
            val list = shareCacheDir().listFiles()
            if (list != null && list.size >= 3) {
                for (f in list) {
                    f.delete()
                }
            }
        }
    }

    private fun shareCacheDir(): File {
        return File(context.externalCacheDir, "share")
    }

    companion object {
        private const val TAG = "LandscapeCardShareController"
        private const val MAX_HEIGHT = 760
    }
}
