/*
 * Hands out two event dispatchers, one for state and one for change, which callers subscribe to
 * directly. fireChange is the only dispatch made here. The constructor keeps nothing from the
 * host, and dispose does nothing.
 */
package rs.lib.mp.host;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;

public class EventHub {
    private EventDispatcher<AnimationEvent> stateEvent = new EventDispatcher<>();
    private EventDispatcher<AnimationEvent> changeEvent = new EventDispatcher<>();

    public EventHub(ViewHost myHost) {
    }

    public void dispose() {

    }

    public final EventDispatcher<AnimationEvent> getStateEvent() {
        return this.stateEvent;
    }

    public final EventDispatcher<AnimationEvent> getChangeEvent() {
        return this.changeEvent;
    }

    /**
     * Listeners receive a null event, so they must not read fields from it.
     */
    public void fireChange() {
        this.changeEvent.dispatch(null);
    }
}
