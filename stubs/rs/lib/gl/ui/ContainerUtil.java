/* Stand-in for the GL container helper. */
package rs.lib.gl.ui;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

public final class ContainerUtil {
    private ContainerUtil() {
    }

    /** Puts the child in the container at the index, or takes it out. */
    public static void setChildVisible(Container container, DisplayObject child, boolean visible, int index) {
        boolean inside = child.getParent() == container;
        if (visible && !inside) container.addChildAt(child, index);
        else if (!visible && inside) container.removeChild(child);
    }
}
