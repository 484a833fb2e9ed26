package yo.activity

import android.net.Uri
import app.res.landscape.builtin.ShortIdCodec
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.model.server.LandscapeServer

/**
 * The links that share a landscape: its page on the landscape server, as a short dynamic link.
 */
object ShareLinkBuilder {
    /** The page of a landscape of the server, or of a built-in one by its short id. */
    fun getLink(landscapeId: String): String =
        if (LandscapeInfo.isRemote(landscapeId)) landscapeId
        else LandscapeServer.resolvePhotoLandscapeUrl(ShortIdCodec.encode(landscapeId))

    /**
     * A remote landscape id is the link itself, others go through their short id; the Task
     * completes with the short link or fails.
     */
    fun createShortLink(info: LandscapeInfo): Task<ShortDynamicLink> =
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(getLink(info.id))).buildShortDynamicLink()
}
