/*
 * Treats a list of events, sorted by hour, as a daily schedule and tracks which entry applies at
 * the Moment's local hour, dispatching a copy on changed whenever that entry changes. Rechecks
 * happen when the Moment signals a change and when a timer fires. While the Moment is live and the
 * list is not empty, scheduleNextTick sets that timer to the hour of the next entry. searchIndex
 * persists between lookups, so each search starts near the previous answer.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.Logger;
import rs.lib.mp.event.Signal;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

public class LocalTimeMonitor {
	private List<LocalTimeEvent> events;
	private Moment moment;
	/**
	 * Recomputes the entry and then reschedules; scheduleNextTick stops the timer when the Moment
	 * is not live.
	 */
	private EventListener<AnimationEvent> momentListener = event ->{
		updateCurrentEvent();
		scheduleNextTick();
	};

	private int currentIndex = -1;
	private Timer timer;
	private EventListener<AnimationEvent> tickListener = event -> {
		updateCurrentEvent();
	};
	public Signal changed;
	private String name;
	private int searchIndex = 0;

	/**
	 * Needs a non-empty list, because the modulo divides by the size. Example: now at 22.5 with
	 * the last entry current and the first entry at 6.0 gives a distance of -16.5, plus 24, which
	 * is 7.5 hours, or 27,000,000 ms.
	 */
	private long computeDelayToNext () {
		float now = this.moment.getLocalRealHour();
		int size = this.events.size();
		int next = (this.currentIndex + 1) % size;
		LocalTimeEvent nextEvent = this.events.get(next);
		float dist = nextEvent.realHour - now;
		if (dist < 0) dist += 24;
		long delay = (long)(dist * 60 * 60 * 1000);
		if (delay < 0) {
			Logger.log("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + this.name);
			delay = 0;
		}
		return delay;
	}

	/**
	 * Walks forward from searchIndex while the local hour is at or past the next entry, otherwise
	 * walks back. A time before the first entry returns the last index, so the previous day's
	 * final entry still applies. With entries at 6, 12 and 18: 13 gives 1, and 5 gives 2. The
	 * guard limits the walk to 1000 steps, after which it logs and returns 0.
	 */
	private int findCurrentIndex () {
		int guard = 1000;
		float localTime = this.moment.getLocalRealHour();
		int size = events.size();
		while (true) {
			if (localTime >= this.events.get(searchIndex).realHour) {
				do {
					if (searchIndex == size - 1) return searchIndex;

					searchIndex++;
					if (localTime < this.events.get(searchIndex).realHour) {
						--searchIndex;
						return searchIndex;
					}
				} while (--guard != 0);
				Logger.log("Infinite loop in LocalTimeMonitor");
				return 0;
			}
			if (searchIndex == 0) {
				return size - 1;
			}
			--searchIndex;
			if (--guard == 0) {
				Logger.log("Infinite loop in LocalTimeMonitor");
				return 0;
			}
		}
	}

	public LocalTimeMonitor () {
		this(null);
	}

	public LocalTimeMonitor (Moment moment) {
		if (moment != null) {
			this.moment = moment;
			this.moment.changeNotifier.add(momentListener);
		}

		// The empty list must exist before scheduleNextTick, which reads its size; with an empty
		// list, that call stops the timer.
		this.timer = new Timer(1000);
		this.timer.getOnTick().add(this.tickListener);
		this.events = new ArrayList();
		this.scheduleNextTick();
		this.changed = new Signal<>();
	}

	public void dispose () {
		this.timer.stop();
		this.timer.getOnTick().remove(this.tickListener);

		if (this.moment != null) {
			this.moment.changeNotifier.remove(this.momentListener);
		}
	}

	public static void sortEvents (List<LocalTimeEvent> events) {
		// Sorts the list in place by hour, ascending; Collections.sort is stable, so entries with
		// equal hours keep their order.
		Collections.sort(events, (LocalTimeEvent a, LocalTimeEvent b) -> {
			return Float.compare(a.realHour, b.realHour);
		});
	}

	private void scheduleNextTick () {
		boolean doSchedule = true;
		Moment moment = this.moment;
		if (moment == null) {
			doSchedule = false;
		} else if (!moment.isLive()) {
			doSchedule = false;
		} else if (this.events.size() == 0) {
			doSchedule = false;
		}
		if (!doSchedule) {
			this.timer.stop();
			return;
		} else {
			long delay = this.computeDelayToNext();
			this.timer.setDelay(delay);
			this.timer.start();
		}
	}

	private void updateCurrentEvent () {
		if (this.moment == null) return;
		if (this.events.size() == 0) return;
		int currentIndex = this.findCurrentIndex();
		// The timer is rescheduled whether or not the entry changed, so each tick arms the next
		// one.
		if (this.currentIndex == currentIndex) {
			if (this.moment.isLive()) scheduleNextTick();
			return;
		}
		this.currentIndex = currentIndex;
		if (this.moment.isLive()) scheduleNextTick();
		LocalTimeEvent source = this.events.get(this.currentIndex);
		// Dispatches a new copy, so listeners cannot alter the stored entry.
		LocalTimeEvent e = new LocalTimeEvent(source.realHour, source.state);
		this.changed.dispatch(e);
	}

	public LocalTimeEvent getCurrentEvent () {
		// The index stays -1 after setEvents until a Moment is present.
		if (currentIndex == -1) return null;
		if (currentIndex > events.size() - 1) return null;
		return events.get(currentIndex);
	}

	public String getCurrentState() {
		LocalTimeEvent e = getCurrentEvent();
		if (e == null) return null;
		return e.state;
	}

	public void setEvents (List<LocalTimeEvent> events) {
		// The caller's list is sorted in place and kept, so later changes the caller makes to it
		// reach this monitor. Resetting currentIndex to -1 ensures the next update dispatches.
		LocalTimeMonitor.sortEvents(events);
		this.events = events;
		searchIndex = 0;
		currentIndex = -1;
		if (moment == null) return;
		updateCurrentEvent();
	}

	public void setMoment (Moment moment) {
		if (moment == null) {
			Logger.log("LocalTimeMonitor.setMoment(), moment is undefined");
			return;
		}
		// Keeps a single listener registration by returning early for the same Moment and removing
		// the listener from the old Moment before adding it to the new one.
		if (moment == this.moment) return;
		if (this.moment != null) this.moment.changeNotifier.remove(this.momentListener);
		this.moment = moment;
		this.moment.changeNotifier.add(this.momentListener);
		this.updateCurrentEvent();
		this.scheduleNextTick();
	}
}
