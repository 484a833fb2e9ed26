/*
 * Loads the card image for a landscape item and publishes it through two observable values: a
 * loading flag and the card data. loadCard chooses a path by the kind of landscape id. Local and
 * content ids go straight to the thumbnail renderer. Remote and native ids first try a cache-only
 * Picasso load, then fall back to a preview plus a high-resolution cover. Preview bitmaps go to
 * bitmapCallback, and the cover provider's result ends loading and fills cardData. landscapeItem
 * must be set before loadCard is called.
 */
package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import app.res.landscape.builtin.ShortIdCodec
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.Logger
import app.core.RsSystemContext
import lib.core.coroutines.CoroutineSupport
import lib.core.event.ObservableValue
import lib.core.geometry.Size
import rs.lib.mp.event.EventFactory
import yo.host.image.getOrError
import yo.host.ui.landscape.cover.CoverUrlProvider
import yo.host.ui.landscape.cover.ThumbnailSizeCalculator
import yo.host.ui.landscape.cover.thumbnail.ThumbnailRenderer
import yo.host.ui.landscape.model.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

class CardViewModel : ViewModel() {
    /**
     * True while a card bitmap is being loaded
     */
    val loadingState = ObservableValue(false)
    val cardData = ObservableValue<CardData?>(null)
    private val context = RsSystemContext.geti().context
    /**
     * Computed once on first read, which happens in the init block, so it is worked out at
     * construction.
     */
    private val thumbnailSizeLazy = lazy { ThumbnailSizeCalculator.calculate(context) }
    private val coverUrlProvider = CoverUrlProvider()
    private val thumbnailRenderer = ThumbnailRenderer(context)
    lateinit var landscapeItem: LandscapeItem
    /**
     * Receives intermediate preview bitmaps (a thumbnail or an asset cover) before the
     * high-resolution card arrives.
     */
    var bitmapCallback: ((Bitmap) -> Unit)? = null
    private var loadJob: Job? = null

    /**
     * Handles the result of the thumbnail renderer
     */
    private val thumbnailCallback = EventFactory.create<Bitmap?>() { bitmap ->
        Logger.log("CardViewModel", "onThumbnailLoadResult: $bitmap")

        // On success, loadingState stays true because the high-resolution cover is requested next.
        // On a null thumbnail, loading ends and cardData is cleared.
        if (bitmap != null) {
            bitmapCallback?.invoke(bitmap)

            loadHighResCard(landscapeItem)
        }
        else {
            setLoadingState(false)
            cardData.value = null
        }
    }


    private val thumbnailSize: Int get() = thumbnailSizeLazy.value

    init {
        thumbnailRenderer.setSize(Size(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        thumbnailRenderer.loadedEvent.add(thumbnailCallback)
        // Mirrors the provider's loading flag into loadingState; checkNotNull throws if the event
        // carries null.
        coverUrlProvider.loadingState.add(EventFactory.create<Boolean?>() {
            setLoadingState(checkNotNull(it))
        })
        coverUrlProvider.loadedBitmap.add(EventFactory.create<Bitmap?>() {
            Logger.log("CardViewModel", "onLoadingFinished: ok=${it != null}")
            setLoadingState(false)
            // A CardData is set even when the bitmap is null, so a failed cover load reaches
            // observers as a CardData holding null rather than as null cardData.
            cardData.value = CardData(it)
        })
    }

    private fun setLoadingState(value: Boolean) {
        // Skipping unchanged values means observers and the log fire only on real transitions.
        if (value == loadingState.value) return
        loadingState.value = value
        Logger.log("CardViewModel", "setIsLoading: $value")
    }

    override fun onCleared() {
        loadJob?.let {
            it.cancel()
            loadJob = null
        }
        thumbnailRenderer.loadedEvent.removeAll()
        thumbnailRenderer.dispose()
        bitmapCallback = null

        coverUrlProvider.dispose()
        // Observers are removed first, so setting cardData to null below notifies nobody. The held
        // bitmap is recycled unless it already was.
        loadingState.removeAll()
        cardData.removeAll()
        cardData.value?.bitmap?.let {
            if (!it.isRecycled) it.recycle()
        }
        cardData.value = null
    }

    /**
     * Loads card from previously set [landscapeItem].
     */
    fun loadCard() {
        Logger.log("CardViewModel", "loadCard: ${landscapeItem.landscapeId}")

        // Calling this while a load is in progress throws, so callers should wait for loadingState
        // to turn false.
        if (loadingState.value) {
            throw IllegalStateException("Already loading")
        }

        val landscapeId = landscapeItem.landscapeId

        // Tries the image from the Picasso cache only, without network access
        suspend fun offlineLoadWasSuccessful(url: String): Boolean {
            val bitmap = performOfflineImageLoadWithPicasso(url)
            if (bitmap != null) {
                setLoadingState(false)
                cardData.value = CardData(bitmap, true)
                return true
            }
            return false
        }


        // A remote id becomes a file Uri in the landscape's directory, named after the last
        // segment of the photo download Uri. Local and content ids render directly and return
        // without a coroutine. A native id uses its cover URL. Any other id, or a native id
        // without a cover, throws.
        val url = when {
            LandscapeInfo.isRemote(landscapeId) -> {
                val path = PhotoLandscapeView.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
                val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
                val uri = Uri.parse(path)
                val fileName = uri.lastPathSegment ?: throw IllegalStateException("Required value was null.")
                Uri.fromFile(File(dir, fileName)).toString()
            }
            LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId) -> {
                setLoadingState(true)
                thumbnailRenderer.renderLocal(landscapeItem)
                return
            }
            LandscapeInfo.isNative(landscapeId) -> {
                CoverUrlProvider.findCoverUrl(landscapeItem)
            }
            else -> null
        } ?: throw IllegalStateException("Required value was null.")
        setLoadingState(true)


        // Runs on the main dispatcher and is cancelled in onCleared.
        loadJob = GlobalScope.launch(CoroutineSupport.context + Dispatchers.Main) {
            if (offlineLoadWasSuccessful(url)) {
                return@launch
            }

            // For a native id, the asset cover, if found, is sent as a preview, and the
            // high-resolution cover is requested either way. For a remote id, the thumbnail
            // callback triggers that request once the render succeeds.
            if (LandscapeInfo.isNative(landscapeId)) {
                val bitmap = loadNativeLandscapeCoverFromAssets(landscapeId)
                if (bitmap != null) {
                    bitmapCallback?.invoke(bitmap)
                }
                loadHighResCard(landscapeItem)
            }
            else {
                thumbnailRenderer.renderLocal(landscapeItem)
            }
        }
    }

    fun loadHighResCard(landscapeItem: LandscapeItem) {
        Logger.log("CardViewModel", "loadHighResCard:")
        // Prevents a second provider load from starting while one is running.
        if (coverUrlProvider.loadingState.value) {
            Logger.log("CardViewModel", "loadHighResCard: already loading")
            return
        }
        coverUrlProvider.load(landscapeItem)
    }

    private suspend fun performOfflineImageLoadWithPicasso(url: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            // The OFFLINE policy restricts Picasso to its cache, so a null result here means a
            // cache miss or a failure.
            com.squareup.picasso.Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).getOrError()
        }
    }


    private suspend fun loadNativeLandscapeCoverFromAssets(landscapeId: String): Bitmap? {
        // The asset file name is the ShortIdCodec encoding of the id, placed under landscape/cover
        // with a .jpg extension.
        val fileName = ShortIdCodec.encode(landscapeId)
        val url = "file:///android_asset/landscape/cover/$fileName.jpg"

        return withContext(Dispatchers.IO) {
            val picasso = Picasso.get()
            picasso.load(url).getOrError()
        }
    }
}
