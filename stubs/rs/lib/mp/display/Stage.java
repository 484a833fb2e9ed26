/* Stand-in for the GL renderer's stage: the root of the display tree; draws nothing. */
package rs.lib.mp.display;

import rs.lib.mp.host.ViewHost;

public class Stage extends Container {
    private final ViewHost uiManager;
    private boolean touchMode = true;

    public Stage() {
        uiManager = new ViewHost(this);
        setStage(this);
    }

    public ViewHost getUiManager() {
        return uiManager;
    }

    public boolean isTouchMode() {
        return touchMode;
    }
}
