/*
 * Shared no-op handler for dialog buttons that only need the dialog to close.
 */
package app.comment.ui

import android.content.DialogInterface

internal object CancelClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
