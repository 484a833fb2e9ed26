package yo.host.ui.landscape.repository

import android.net.Uri
import java.io.File
import yo.host.YoHost
import yo.host.ui.landscape.model.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

/**
 * The landscapes the user made: a folder of their own (the landscape id is its file URL).
 */
object AuthorLandscapeRepository {
    fun deleteLandscape(item: LandscapeItem, callback: (Boolean) -> Unit) {
        // An id without a path gives File(""), which does not exist, so only the record and info
        // are removed.
        callback(deleteLandscape(item.landscapeId, File(Uri.parse(item.landscapeId).path ?: "")))
    }

    /** Deletes the landscape's files, record and info; false when its files stay. */
    internal fun deleteLandscape(id: String, dir: File): Boolean {
        // A missing folder counts as deleted; the record and info are dropped only once the files
        // are gone.
        if (dir.exists() && !dir.deleteRecursively()) return false
        LandscapeInfoCollection.geti().remove(id)
        YoHost.geti().model.landscapeRepository.removeLandscape(id)
        return true
    }
}
