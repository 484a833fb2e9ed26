/* Stand-in for the GL control skin: remembers the highlight state; draws nothing. */
package rs.lib.gl.ui;

public class AlphaSkin {
    private final RsControl control;
    private boolean highlighted;

    public AlphaSkin(RsControl control) {
        this.control = control;
    }

    public void startHighlight() {
        highlighted = true;
    }

    public void stopHighlight() {
        highlighted = false;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
