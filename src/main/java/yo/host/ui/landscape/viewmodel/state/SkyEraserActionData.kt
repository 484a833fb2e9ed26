package yo.host.ui.landscape.viewmodel.state

import android.net.Uri

/** A sky-eraser screen to open (request code 5: properties, 7: the landscape) for the landscape. */
class SkyEraserActionData(val requestCode: Int, val uri: Uri?)
