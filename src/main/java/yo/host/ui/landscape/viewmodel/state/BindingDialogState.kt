package yo.host.ui.landscape.viewmodel.state

/** The "where to show the landscape" dialog: shown or not, its choices and the chosen one. */
class BindingDialogState(val isVisible: Boolean, val selectedIndex: Int, val details: String?, val items: Array<String>?)
