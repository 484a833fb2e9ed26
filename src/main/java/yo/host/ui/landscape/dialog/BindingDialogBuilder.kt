/*
 * Collects the dialog's title, details, choices and selection in its fields. create then builds an
 * AlertDialog from them and forwards its clicks, cancel and dismiss to the three dispatchers.
 */
package yo.host.ui.landscape.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.event.EventDispatcher

/** The "where to show the landscape" dialog: a list of choices. */
class BindingDialogBuilder {
    var title: String? = null
    var details: String? = null
    var selectedIndex = 0
    var items: Array<String> = emptyArray()
    val onCancel = EventDispatcher<Any?>()
    val onDismiss = EventDispatcher<Any?>()
    val onItemSelected = EventDispatcher<Int?>()

    fun create(activity: Activity): AlertDialog {
        // The fields are read here, so they must be set before create; later changes do not reach
        // the built dialog.
        val adapter = BindingItemsAdapter(activity, items, selectedIndex)
        return AlertDialog.Builder(activity)
            .setTitle(if (details == null) title else "$title\n$details")
            .setAdapter(adapter) { _, which -> onItemSelected.dispatch(which) }
            .setOnCancelListener { onCancel.dispatch() }
            .setOnDismissListener { onDismiss.dispatch() }
            .create()
    }
}
