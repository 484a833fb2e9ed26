/*
 * Drives ticks through a Handler on the main Looper: start queues one delayed tick, and each tick
 * queues the next one before dispatching, until stop or the repeat count ends the chain. Each tick
 * dispatches a new AnimationEvent of type "tick" on onTick.
 */
package rs.lib.mp.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;

/**
 * Ticks on the main thread every delay milliseconds while enabled; a repeat count above 0 stops
 * it after that many ticks, 0 repeats until stopped.
 */
public class Timer {
    private final EventDispatcher<AnimationEvent> onTick = new EventDispatcher<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and drop the tick that is queued.
     */
    private final Runnable tick = this::tick;
    private long delay;
    private int repeatCount;
    private int tickCount;
    private boolean enabled;

    public Timer(long delay) {
        this(delay, 0);
    }

    public Timer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public EventDispatcher<AnimationEvent> getOnTick() {
        return onTick;
    }

    /**
     * Affects the next tick that gets queued; a tick already queued keeps its old delay.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (enabled) start();
        else stop();
    }

    public void start() {
        // Drops a queued tick first, so a second start does not run two chains at once; it also
        // restarts the count.
        handler.removeCallbacks(tick);
        enabled = true;
        tickCount = 0;
        handler.postDelayed(tick, Math.max(0, delay));
    }

    public void stop() {
        enabled = false;
        handler.removeCallbacks(tick);
    }

    private void tick() {
        if (!enabled) return;
        tickCount++;
        // With repeatCount 3, ticks 1 and 2 queue the next one, and tick 3 disables the timer and
        // queues none, yet listeners still get tick 3.
        if (repeatCount > 0 && tickCount >= repeatCount) {
            enabled = false;
        } else {
            // Queued before dispatch, so a listener that calls stop removes this next tick.
            handler.postDelayed(tick, Math.max(0, delay));
        }
        onTick.dispatch(new AnimationEvent("tick"));
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
}
