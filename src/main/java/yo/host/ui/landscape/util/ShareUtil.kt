/*
 * Builds an ACTION_SEND intent for a landscape's JPEG photo and wraps it in a chooser with a
 * translated title.
 */
package yo.host.ui.landscape.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import rs.lib.mp.locale.Localizer
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * Sharing of a local landscape or one of another app (content URL): its photo.
 */
object ShareUtil {
    fun createShareIntent(activity: Activity, info: LandscapeInfo): Intent {
        val id = info.id
        val photo = if (LandscapeInfo.isContentUrl(id)) Uri.parse(id)
            else FileProvider.getUriForFile(activity, "yo.app.fileprovider", File(Uri.parse(id).path, "photo.jpg"))
        return Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
            .putExtra(Intent.EXTRA_SUBJECT, info.manifest?.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun createChooserIntent(intent: Intent): Intent = Intent.createChooser(intent, Localizer.translate("Share"))
}
