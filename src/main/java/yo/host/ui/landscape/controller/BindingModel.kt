package yo.host.ui.landscape.controller

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.locale.Localizer
import yo.host.ui.landscape.viewmodel.state.BindingDialogState
import yo.host.ui.landscape.viewmodel.state.binding.BindingState

/**
 * Where a landscape opened for the geolocation is shown: choice 0 (binding type 1) wherever the
 * device is, choice 1 (binding type 2) only at the place where it is now (locationName).
 */
class BindingModel {
    var isGeoLocation = false
    var locationName: String? = null
    val onStateChange = EventDispatcher<BindingState?>()
    val onDialogStateChange = EventDispatcher<BindingDialogState?>()
    var isModified = false
        private set
    private var index = 0

    private val items: Array<String>
        get() = arrayOf(Localizer.translate("Current location"), locationName ?: "")

    fun getSelectedIndex(): Int = index

    fun setBindingType(type: Int) {
        // The type must be 1 or 2, since items holds only two entries and start() reads
        // items[index].
        index = type - 1
    }

    fun start() {
        onStateChange.dispatch(BindingState(isGeoLocation, items[index]))
    }

    fun openDialog() {
        onDialogStateChange.dispatch(BindingDialogState(true, index, null, items))
    }

    fun selectItem(index: Int) {
        // Set only when the choice really changes, and never reset.
        if (index != this.index) isModified = true
        this.index = index
        start()
        // Closes the dialog with the new index and no items.
        onDialogStateChange.dispatch(BindingDialogState(false, index, null, null))
    }

    /** The dialog closed without a choice: the binding stays. */
    fun onDialogCancel() {
    }

    fun onDialogDismiss() {
    }

    fun dispose() {
        onStateChange.removeAll()
        onDialogStateChange.removeAll()
    }
}
