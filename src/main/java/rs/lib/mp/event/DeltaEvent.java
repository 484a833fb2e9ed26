package rs.lib.mp.event;

import yo.lib.model.location.LocationInfoDelta;

/**
 * A change event carrying the change set of a location.
 */
public class DeltaEvent extends AnimationEvent {
    public final LocationInfoDelta delta;

    public DeltaEvent(String type, LocationInfoDelta delta) {
        super(type, delta);
        // The delta is also the event's data; this field saves a cast.
        this.delta = delta;
    }
}
