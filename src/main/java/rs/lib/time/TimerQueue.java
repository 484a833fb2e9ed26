/*
 * Runs scheduled TimerEvents in due order on a single Timer that is re-armed for the earliest
 * pending event. addEvent stamps each event with its due time and inserts it in sorted position.
 * On each tick the listener removes the head, runs it with run(false), and re-arms for the next
 * event. removeEvent and clearEvents call run(true) on the events they drop. setRunning adds each
 * pause to totalPaused, so pausing delays pending events by the length of the pause.
 */
package rs.lib.time;

import java.util.ArrayList;

import app.log.Logger;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

/**
 * Keeps TimerEvents sorted by due time. Due times are measured as wall time minus totalPaused. The
 * ticker is enabled only while running is true and events exist, as updateTicker enforces.
 */
public class TimerQueue {
	private Timer ticker;
	private long pauseStart;
	private long totalPaused;
	private boolean running;
	private ArrayList<TimerEvent> events;
	private EventListener queueListener;
	
	@SuppressWarnings("unchecked")
	public TimerQueue () {
		this.pauseStart = -1;
		this.totalPaused = 0;
		this.running = false;
		this.ticker = new Timer (1000);
		this.events = new ArrayList<TimerEvent>();
		// Setting pauseStart to the creation time means the first setRunning(true) counts the time
		// since construction as paused. Due times therefore start from that first start.
		this.pauseStart = System.currentTimeMillis();
		
		this.queueListener = new EventListener<AnimationEvent> (){
			@Override
			public void onEvent (AnimationEvent event) {
				// first event
				TimerEvent first = events.get(0);
				// The head is removed before it runs, so code inside the event sees a queue
				// without it.
				events.remove(0);
				first.run(false);
				scheduleNextEvent ();
			}
		};
		
	}
	
	private void scheduleNextEvent () {
		
		// A disabled ticker is left alone here, so only updateTicker turns it on.
		if (!ticker.isEnabled())
			return;
		
		ticker.stop();
		if (!running) return;
		if (events.size() == 0) return;
		
		// first event
		TimerEvent first = events.get(0);
		
		long currTime = System.currentTimeMillis();
		long currRunningTime = currTime - totalPaused;
		
		// An overdue event gets delay 0. For example, due time 5000 with running time 5200 fires
		// immediately.
		long delay = Math.max(0L, first.ms - currRunningTime);
	
		ticker.setDelay(delay);
		ticker.start();
	}
	
	private void updateTicker () {

		boolean shouldTick = running && events.size() != 0;
		// The ticker is changed only when the wanted state differs, which keeps queueListener from
		// being added twice.
		if (ticker.isEnabled() == shouldTick)
			return;
		
		ticker.setEnabled(shouldTick);
		if (shouldTick) {
			ticker.getOnTick().add(queueListener);
			scheduleNextEvent ();
		}
		else {
			ticker.getOnTick().remove(queueListener);
		}
	}
	
	public void update () {
		
		if (ticker.isEnabled()) {
			if (events.size() != 0 && running) {
				scheduleNextEvent ();
			}
		}
		updateTicker();
	}
	
	public void dispose () {
		this.clearEvents();
		this.setRunning(false);
		this.ticker = null;
		this.events = null;
	}
	
	public TimerEvent addEvent (TimerEvent event) {
		
		long currTime = System.currentTimeMillis();
		// The due time is in paused-adjusted time. For example, wall time 10000, totalPaused 2000
		// and delay 500 give ms 8500.
		event.ms = currTime - totalPaused + event.delay;
		
		int index = 0;
		int length = events.size();
		for (int i = 0; i < length; i++) {
			// The strict less-than puts a new event after any with an equal due time, so ties run
			// in insertion order.
			if (event.ms < events.get(i).ms) {
				break;
			}
			index++;
		}

		events.add(index, event);
		updateTicker ();
		// Only a new head changes when the ticker must next fire.
		if( 0 == index )
		{
			scheduleNextEvent ();
		}

		return event;
	}
	
	public void removeEvent (TimerEvent event) {
		int index = events.indexOf(event);
		if (index == -1) {
			Logger.warn ("TimerQueue.removeEvent(), event not found");
			return;
		}
		
		events.remove(index);
		// A removed event still runs, with true instead of the false passed to events that fire
		// normally.
		event.run(true);
		updateTicker ();
		if (0 == index) {
			scheduleNextEvent ();
		}

	}
	
	public void clearEvents () {
		int length = events.size();
		for (int i = 0; i < length; i++) {
			TimerEvent event = events.get(i);
			event.run(true);
		}
		
		// Events dropped here are all first run with true. A fresh list then replaces the old one,
		// and updateTicker disables the ticker.
		events = new ArrayList<TimerEvent>();
		updateTicker ();
	}

	
	public void setRunning (boolean doRun) {
		if (running == doRun)
			return;
		
		running = doRun;
		if (!doRun) {
			// Records when the pause began. On resume, its length is added to totalPaused.
			pauseStart = System.currentTimeMillis();
		}
		else if (pauseStart != -1) {
			long pauseTime = System.currentTimeMillis() - pauseStart;
			totalPaused += pauseTime;
		}

		updateTicker ();
	}
}
