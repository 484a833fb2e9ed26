/*
 * Animation event of type "LocalTimeMonitorEvent" that carries a float hour of the day and a state
 * string.
 */
package rs.lib.time;

import rs.lib.mp.event.AnimationEvent;

public class LocalTimeEvent extends AnimationEvent {
	public float realHour;
	public String state;

	public LocalTimeEvent(float realHour, String state) {
		super("LocalTimeMonitorEvent");
		this.realHour = realHour;
		this.state = state;
	}

	public String toString() {
		return "realHour: " + this.realHour + ", state=" + this.state;
	}
}
