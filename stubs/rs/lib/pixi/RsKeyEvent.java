/* Stand-in for the GL key event: wraps an Android key event. */
package rs.lib.pixi;

import android.view.KeyEvent;

public class RsKeyEvent {
    public final KeyEvent keyEvent;
    public boolean consumed;

    public RsKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }
}
