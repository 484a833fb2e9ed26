/*
 * Tests the timer queue and the pausable clock under Robolectric, where time moves only when the
 * main looper is idled for a given span. Each test makes its own queue or clock, starts it with
 * setRunning(true), advances looper time with idle, and then checks the order of the entries in
 * the log or the list of ticks. An event writes its name to the log when it fires, or its name
 * followed by " cancelled" when it runs cancelled.
 */
package rs.lib.time;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimerQueueTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty log.
     */
    final List<String> log = new ArrayList<>();

    /**
     * Returns an event due after delay ms whose run(cancelled) adds one entry to the log, so the
     * log shows which events ran, in what order and whether cancelled.
     */
    TimerEvent event(String name, long delay) {
        return new TimerEvent(delay) {
            @Override
            public void run(boolean cancelled) {
                log.add(cancelled ? name + " cancelled" : name);
            }
        };
    }

    /**
     * Advances Robolectric's main-looper clock by ms and runs whatever falls due, so timers fire
     * without real waiting.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void eventsRunInDueOrder() {
        TimerQueue q = new TimerQueue();
        q.setRunning(true);
        q.addEvent(event("a", 10));
        // c is added before b, so the expected a, b, c order shows that events run by due time and
        // not by the order they were added.
        q.addEvent(event("c", 30));
        q.addEvent(event("b", 20));
        idle(200);
        assertEquals(Arrays.asList("a", "b", "c"), log);
    }

    @Test
    public void removedEventRunsCancelled() {
        TimerQueue q = new TimerQueue();
        q.setRunning(true);
        // addEvent returns the handle that removeEvent takes; the single log entry shows that the
        // removed event is still run once, with cancelled set, and never runs normally.
        q.removeEvent(q.addEvent(event("a", 10)));
        idle(1000);
        assertEquals(Arrays.asList("a cancelled"), log);
    }

    @Test
    public void stoppedQueueHoldsItsEventsAndResumesWithTheDueOne() {
        TimerQueue q = new TimerQueue();
        q.setRunning(true);
        q.addEvent(event("a", 300));
        // b is added only after the queue has stopped; a was added while it was running.
        q.setRunning(false);
        q.addEvent(event("b", 10));
        idle(1000);
        assertTrue(log.isEmpty());
        q.setRunning(true);
        // The 1100 ms of looper time in all would pass a's 300 ms delay, yet only b runs, so the
        // second spent stopped does not count toward a.
        idle(100);
        assertEquals(Arrays.asList("b"), log);
    }

    @Test
    public void clockTicksWithTheTimeSinceTheLastTick() throws InterruptedException {
        PausableClock clock = new PausableClock();
        List<Long> deltas = new ArrayList<>();
        clock.tickEvent.add(e -> deltas.add(clock.delta));
        clock.setRunning(true);
        idle(40);
        // This is a real sleep, not looper time: the two 40 ms idles alone cannot reach 50, so a
        // second delta of at least 50 shows that delta is measured in wall time.
        Thread.sleep(50);
        idle(40);
        // The first tick reports 0, and exactly two ticks come from the two idles.
        assertEquals(Arrays.asList(0L), deltas.subList(0, 1));
        assertEquals(2, deltas.size());
        assertTrue(deltas.get(1) >= 50);
    }

    @Test
    public void stoppedClockDoesNotTick() {
        PausableClock clock = new PausableClock();
        List<Object> ticks = new ArrayList<>();
        clock.tickEvent.add(ticks::add);
        clock.setRunning(true);
        idle(100);
        int n = ticks.size();
        assertTrue(n > 0);
        // n ticks were counted while running; after the clock stops, a second of looper time must
        // add none.
        clock.setRunning(false);
        idle(1000);
        assertEquals(n, ticks.size());
    }
}
