package yo.host.ui.landscape.viewmodel.state.binding

/** The "where to show the landscape" row: shown or not, and the choice. */
class BindingState(val isVisible: Boolean, val summary: String?)
