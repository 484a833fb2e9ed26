package yo.host.ui.landscape.repository

import yo.host.ui.landscape.model.LandscapeItem
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

/**
 * The landscapes of the landscape server the user has had: their downloaded files.
 */
object RecentLandscapeRepository {
    fun deleteLandscape(item: LandscapeItem, callback: (Boolean) -> Unit) {
        // The folder of the downloaded files; deletion then goes as for the user's own landscapes.
        val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(item.landscapeId)
        callback(AuthorLandscapeRepository.deleteLandscape(item.landscapeId, dir))
    }
}
