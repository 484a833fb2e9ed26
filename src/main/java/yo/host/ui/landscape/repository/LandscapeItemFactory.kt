package yo.host.ui.landscape.repository

import yo.host.YoHost
import yo.host.ui.landscape.model.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.skyeraser.core.SelectionInfoRepository

object LandscapeItemFactory {
    /**
     * The item of a landscape. The landscapes of the landscape server come with the full version:
     * they are locked while the licence is limited.
     */
    @JvmStatic
    fun create(source: String?, info: LandscapeInfo, selectionInfoRepository: SelectionInfoRepository): LandscapeItem {
        val showcase = YoHost.geti().model.showcaseRepository.getLandscapeInfo(PhotoLandscape.parseShortId(info.id))
        // The manifest's name, else the showcase title, else no title.
        val title = info.manifest?.name ?: showcase?.title
        // Every server landscape is created locked here; other kinds never are.
        val item = LandscapeItem(info.id, source, title, LandscapeInfo.isRemote(info.id), info.isNew)
        item.info = info
        return item
    }
}
