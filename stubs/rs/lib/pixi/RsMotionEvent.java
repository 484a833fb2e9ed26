/* Stand-in for the GL touch event: an action (android.view.MotionEvent's codes) at a stage point. */
package rs.lib.pixi;

import rs.lib.mp.event.Event;

public class RsMotionEvent extends Event {
    private final int action;
    public final float x;
    public final float y;

    public RsMotionEvent(int action, float x, float y) {
        super("motion");
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public boolean isDown() {
        return action == 0;
    }

    public boolean isUp() {
        return action == 1 || action == 3;
    }

    public boolean isMove() {
        return action == 2;
    }
}
