/*
 * An AnimationEvent that must be built with both a type and data.
 */
package rs.lib.mp.event;

public class DataEvent extends AnimationEvent {
    public DataEvent(String type, Object data) {
        super(type, data);
    }
}
