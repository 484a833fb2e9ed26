package yo.host.model

/**
 * Fixed at PLAY here, so every check of the store sees PLAY.
 */
object HostInfo {
    /** The store of this build. */
    @JvmStatic
    val store = HostModel.Store.PLAY
}
