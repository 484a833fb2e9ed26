/*
 * An Event subtype that reuses the base "change" type name and passes type and data straight
 * through.
 */
package rs.lib.mp.event;

public class AnimationEvent extends Event {
    public static final String CHANGE = Event.CHANGE;

    public AnimationEvent(String type) {
        super(type);
    }

    public AnimationEvent(String type, Object data) {
        super(type, data);
    }
}
