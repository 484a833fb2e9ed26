/* Stand-in for the GL UI container (no rendering here). */
package rs.lib.gl.ui;

import rs.lib.mp.display.Container;

public class UiContainer extends Container {
}
