/*
 * Watches a Moment and dispatches changed whenever its local day index differs from the last one
 * seen. Checks run on every Moment change and on a timer that, while the Moment is live, is set to
 * fire just after the next local day start. The constructor runs one check, which records the
 * current day and dispatches if it differs from the initial 0.
 */
package rs.lib.time;

import rs.lib.mp.event.Signal;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.Timer;

public class MomentTicker {
	private Moment moment;
	private EventListener<AnimationEvent> momentListener = event -> {
		checkDayChanged();
	};


	private Timer timer;
	private EventListener<AnimationEvent> tickListener = event -> {
		checkDayChanged();
	};
	private long lastDay;
	public Signal changed = new Signal<>();

	public MomentTicker(Moment moment) {
		this.moment = moment;

		moment.changeNotifier.add(momentListener);
		timer = new Timer(1000);
		timer.getOnTick().add(tickListener);
		checkDayChanged();
	}

	private long millisUntilNextDay (long t) {
		// Time left until the next day start, plus 1000 ms, so the tick lands after the boundary;
		// 23 hours into a day gives 1 hour plus 1 second.
		return TimeUtil.floorToDay(t) + TimeUtil.DAY_MS + 1000 - t;
	}

	private void rescheduleTimer (long t) {
		// Stopping first means a fixed Moment is left with no pending tick.
		timer.stop();
		if (!moment.isLive()) return;
		long delay = millisUntilNextDay(t);
		timer.setDelay(delay);
		timer.start();
	}

	private void checkDayChanged () {
		long t = moment.getLocalTimeNow();
		// Rescheduling comes before the comparison, so each tick arms the next one even when the
		// day has not changed.
		rescheduleTimer(t);
		long day = TimeUtil.getDayIndex(t);
		if (lastDay == day) return;
		lastDay = day;
		changed.dispatch(null);
	}

	public void dispose () {
		moment.changeNotifier.remove(momentListener);
		timer.getOnTick().remove(tickListener);
		timer.stop();
	}
}
