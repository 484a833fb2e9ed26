package yo.host.ui.landscape.dialog

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.locale.Localizer

/**
 * The dialog a locked landscape opens: it comes with the full version. Buying it is not part of
 * this app (the licence stays limited), so the dialog only tells and closes.
 */
class FriendPromoDialogController(private val activity: Activity) {
    val onDismiss = EventDispatcher<Any?>()
    val onClose = EventDispatcher<Any?>()

    /**
     * The button dispatches onClose, then the dismissal dispatches onDismiss; a cancel dispatches
     * only onDismiss.
     */
    fun createDialog(landscapeUrl: String): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(Localizer.translate("Unlock landscape"))
        .setMessage(Localizer.translate("The landscape comes with the full version."))
        .setPositiveButton(Localizer.translate("Close")) { _, _ -> onClose.dispatch() }
        .setOnDismissListener { onDismiss.dispatch() }
        .create()
}
