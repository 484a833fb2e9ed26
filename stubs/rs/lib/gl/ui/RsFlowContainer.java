/* Stand-in for the GL flow container: a container laid out by its layout. */
package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.HorizontalLayout;
import rs.lib.mp.display.Container;

public class RsFlowContainer extends Container {
    private final HorizontalLayout layout;

    public RsFlowContainer(HorizontalLayout layout) {
        this.layout = layout;
    }

    public HorizontalLayout getLayout() {
        return layout;
    }

    @Override
    public void apply() {
        layout.apply(this);
    }
}
