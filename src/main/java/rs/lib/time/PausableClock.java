/*
 * A clock that fires tickEvent about 30 times per second while it is running, and exposes in delta
 * the milliseconds since the previous tick. setRunning turns the Timer on or off, attaches or
 * detaches the tick listener, and resets lastTime. Because of that reset, the first tick after a
 * start or resume reports delta 0 instead of including the paused time. A TimerQueue is created on
 * demand and follows the same running state. dispose stops the ticker and disposes the queue.
 */
package rs.lib.time;

import app.log.Logger;
import rs.lib.mp.event.Signal;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

public class PausableClock {
    /**
     * Dispatched with a null payload from the tick listener, after delta and lastTime have been
     * updated.
     */
    public Signal<AnimationEvent> tickEvent;
    private EventListener tickListener;
    /**
     * Milliseconds between this tick and the previous one. It is 0 on the first tick after
     * construction or setRunning, because lastTime is then -1.
     */
    public long delta;
    private Timer ticker;
    private boolean running;
    private long lastTime;
    private long runningTime;
    private TimerQueue timerQueue;

    public void dispose() {
        if (this.ticker != null) {
            this.ticker.stop();
            this.ticker = null;
        }
        if (this.timerQueue != null) {
            this.timerQueue.dispose();
            this.timerQueue = null;
        }
    }

    public long getLastTime() {
        return this.lastTime;
    }

    /**
     * Created lazily and given the clock's current running state, so both agree from the start.
     */
    public TimerQueue getTimerQueue() {
        if (this.timerQueue == null) {
            this.timerQueue = new TimerQueue();
            this.timerQueue.setRunning(this.running);
        }
        return this.timerQueue;
    }

    public void setRunning(boolean running) {
        // Returning early on an unchanged state keeps the tick listener from being added to the
        // Timer twice.
        if (this.running == running) {
            return;
        }
        this.running = running;
        long now = System.currentTimeMillis();
        this.ticker.setEnabled(running);
        if (running) {
            if (lastTime != -1) {
                runningTime += now - lastTime;
            }
            this.ticker.getOnTick().add(this.tickListener);
        } else {
            this.ticker.getOnTick().remove(this.tickListener);
        }
        // Clearing lastTime here makes the next tick start a fresh delta measurement.
        lastTime = -1;
        if (this.timerQueue != null) {
            this.timerQueue.setRunning(running);
        }
    }
    
    public PausableClock () {
        tickEvent = new Signal<>();
        running = false;
        lastTime = -1;
        runningTime = 0;
        // The period is the 30 fps frame time in milliseconds divided by Logger.timeSpeed and
        // truncated to a long. For example, a timeSpeed of 1 gives 33 ms, and a larger speed gives
        // a shorter period.
        ticker = new Timer ((long)(33.333332F/Logger.timeSpeed
                /* 30 fps*/));
        tickListener = new EventListener<AnimationEvent>() {
            @Override
            public void onEvent (AnimationEvent event) {
                delta = 0;
                long now = System.currentTimeMillis();
                if( lastTime != -1)
                {
                    delta = now - lastTime;
                }
                lastTime = now;
                tickEvent.dispatch(null);
            }
        };
    }
    
}
