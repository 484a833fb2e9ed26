package yo.host.ui.landscape.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import rs.lib.mp.event.EventDispatcher
import yo.host.ui.landscape.model.LandscapeItem
import yo.host.ui.landscape.viewmodel.state.SkyEraserActionData

/**
 * The card's edit and properties actions: they ask for the sky-eraser screen (onSkyEraserAction)
 * and, when it returns a landscape, report its id (onLandscapeChange).
 */
class CardActions {
    val onSkyEraserAction = EventDispatcher<SkyEraserActionData?>()
    val onLandscapeChange = EventDispatcher<String?>()

    fun edit(item: LandscapeItem) {
        // Request code 7 is the one handleActivityResult accepts for an edit.
        onSkyEraserAction.dispatch(SkyEraserActionData(7, Uri.parse(item.landscapeUrl)))
    }

    fun openProperties(item: LandscapeItem) {
        // Request code 5 is the one handleActivityResult accepts for properties.
        onSkyEraserAction.dispatch(SkyEraserActionData(5, Uri.parse(item.landscapeUrl)))
    }

    /** True for the result of a sky-eraser screen that this started. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only codes 5 and 7, the ones this class dispatches, are taken; any other result is left
        // to the caller.
        if (requestCode != 5 && requestCode != 7) return false
        val uri = data?.data
        // A cancelled result, or one without a URI, is still reported as handled but changes
        // nothing.
        if (resultCode == Activity.RESULT_OK && uri != null) onLandscapeChange.dispatch(uri.toString())
        return true
    }

    fun dispose() {
        onSkyEraserAction.removeAll()
        onLandscapeChange.removeAll()
    }
}
