package app.ui.location.game

import rs.lib.mp.display.Container

/**
 * A mini game shown over the landscape.
 */
open class Game : Container()
