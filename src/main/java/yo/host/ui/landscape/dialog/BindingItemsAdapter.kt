/*
 * Draws each choice with the platform's single-choice row and checks only the row at
 * selectedIndex, keeping the selection in the adapter rather than in the list's choice mode.
 */
package yo.host.ui.landscape.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/** The choices of the binding dialog, the selected one checked. */
class BindingItemsAdapter(context: Context, items: Array<String>, private var selectedIndex: Int) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items) {

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        // Redraws the rows so the check moves; an index outside the items checks none.
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as CheckedTextView
        view.isChecked = position == selectedIndex
        return view
    }
}
