/*
 * Holds one process-wide locked flag and announces each real change of it to the listeners of a
 * shared dispatcher.
 */
package rs.lib.mp.network;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;

/**
 * A switch that keeps the app off the network while it is locked.
 */
public final class InternetAccessLock {
    private static final EventDispatcher<AnimationEvent> onChange = new EventDispatcher<>();
    private static boolean locked;

    private InternetAccessLock() {
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        // Setting the same value again returns early, so listeners hear only actual flips and not
        // repeated calls.
        if (locked == value) return;
        locked = value;
        onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE));
    }

    public static EventDispatcher<AnimationEvent> getOnChange() {
        return onChange;
    }
}
