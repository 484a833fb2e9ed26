/* Stand-in for the GL touch event: an action (android.view.MotionEvent's codes) at a stage point. */
package rs.lib.pixi;

import android.view.MotionEvent;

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
        return action == MotionEvent.ACTION_DOWN;
    }

    public boolean isUp() {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    public boolean isMove() {
        return action == MotionEvent.ACTION_MOVE;
    }
}
