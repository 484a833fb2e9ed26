/*
 * Robolectric tests of Moment's change dispatch, time-zone handling and local hour, and of
 * LocalTimeMonitor picking the event whose hour the moment is in. Times are built from a GMT day
 * start plus fractional hours, and the event list is given out of hour order.
 */
package rs.lib.time;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentTest {
    /**
     * 19700 whole days of milliseconds, so the value falls at midnight GMT.
     */
    static final long DAY = 19700L * 86400000L; // a day start, GMT
    static final long HOUR = 3600000L;

    static Moment at(float hour) {
        Moment m = new Moment();
        // Fractional hours are truncated to whole milliseconds; at(7) is DAY + 25,200,000.
        m.setGmt(DAY + (long) (hour * HOUR));
        return m;
    }

    static List<LocalTimeEvent> events() {
        // Given out of order (20, 6, 12), so the monitor must sort by hour itself.
        return new ArrayList<>(Arrays.asList(new LocalTimeEvent(20, "evening"),
                new LocalTimeEvent(6, "morning"), new LocalTimeEvent(12, "day")));
    }

    @Test
    public void changeIsDispatchedOncePerChange() {
        Moment m = new Moment();
        List<Object> got = new ArrayList<>();
        m.changeNotifier.add(got::add);
        m.setGmt(DAY + HOUR);
        assertTrue(m.notifyChanged());
        // The first notifyChanged dispatches; a second call with no change in between returns
        // false.
        assertFalse(m.notifyChanged());
        m.setGmt(DAY + HOUR);
        // Setting the same time again is not a change.
        assertFalse(m.notifyChanged());
        m.setGmt(DAY + 2 * HOUR);
        m.notifyChanged();
        // One dispatch for each of the two distinct times.
        assertEquals(2, got.size());
    }

    @Test
    public void localLockKeepsWallTimeWhenZoneChanges() {
        Moment m = at(12);
        m.setTimeZone(2);
        // 12:00 GMT in zone +2 reads as 14:00 local.
        assertEquals(14f, m.getLocalRealHour(), 0f);
        m.setLocalLock(true);
        m.setTimeZone(3);
        // With the local lock on, a zone change keeps the wall-clock hour at 14 instead of showing
        // 15.
        assertEquals(14f, m.getLocalRealHour(), 0f);
    }

    @Test
    public void setLocalRealHourFixesTheMoment() {
        Moment m = new Moment();
        m.setTimeZone(2);
        List<Object> got = new ArrayList<>();
        m.changeNotifier.add(got::add);
        m.setLocalRealHour(13.5f);
        assertFalse(m.isLive());
        assertEquals(13.5f, m.getLocalRealHour(), 1e-4f);
        // setLocalRealHour fixes the moment and dispatches once on its own, without notifyChanged;
        // 13.5 is checked within 1e-4.
        assertEquals(1, got.size());
    }

    @Test
    public void monitorDispatchesTheEventOfTheMomentsHour() {
        Moment m = at(7);
        LocalTimeMonitor monitor = new LocalTimeMonitor(m);
        List<String> states = new ArrayList<>();
        monitor.changed.add(e -> states.add(((LocalTimeEvent) e).state));
        monitor.setEvents(events());
        m.setGmt(DAY + 13 * HOUR);
        m.notifyChanged();
        // setEvents dispatches "morning" for 7:00; the move to 13:00 then dispatches "day".
        assertEquals(Arrays.asList("morning", "day"), states);
    }

    @Test
    public void monitorWrapsToLastEventBeforeTheFirst() {
        LocalTimeMonitor monitor = new LocalTimeMonitor(at(3));
        monitor.setEvents(events());
        // 3:00 comes before the earliest event (6), so the state wraps to the latest event,
        // "evening" at 20.
        assertEquals("evening", monitor.getCurrentState());
    }

    @Test
    public void monitorTakesAShorterEventList() {
        LocalTimeMonitor monitor = new LocalTimeMonitor(at(21));
        monitor.setEvents(events());
        monitor.setEvents(new ArrayList<>(Arrays.asList(new LocalTimeEvent(6, "morning"))));
        // At 21:00 the shorter list has only "morning", which also covers the hours after it.
        assertEquals("morning", monitor.getCurrentState());
    }

    @Test
    public void fixingALiveMomentAtItsStoredTimeIsAChange() {
        Moment m = new Moment(DAY + HOUR);
        m.setGmt(DAY + HOUR);
        assertFalse(m.isLive());
        // Fixing a live moment at its stored time still counts as a change, because it stops being
        // live.
        assertTrue(m.notifyChanged());
    }
}
