package yo.host.model

/**
 * Holds no state of its own; it only scopes the Store enum.
 */
class HostModel {
    /** The app stores a build is made for. */
    enum class Store { PLAY, HUAWEI }
}
