package rs.lib.time;

/**
 * A callback that a TimerQueue runs delay ms after it was added; run(true) means cancelled.
 */
public abstract class TimerEvent {
	/**
	 * Only delay is set by the constructor; ms is not set in this class.
	 */
	public long ms;
	public long delay;

	public TimerEvent(long delay) {
		this.delay = delay;
	}

	public abstract void run(boolean cancelled);
}
