/*
 * JUnit tests of TimeFormatter's relative-time, date, GMT-offset and hours-minutes formatting, its
 * time parsing and its wrapping hour-range check. Each case gives an input and the exact text or
 * number expected.
 */
package rs.lib.time;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatTimeAgo() {
        // 3725 seconds is 1 h 2 min 5 s; the seconds are dropped and the minutes are padded to two
        // digits.
        assertEquals("1 h 02 min ago", TimeFormatter.formatTimeAgo(3725f, false));
        // A negative age of 300 seconds is shown as "+5 min ago".
        assertEquals("+5 min ago", TimeFormatter.formatTimeAgo(-300f, false));
        assertEquals("2 days ago", TimeFormatter.formatTimeAgo(2 * 86400f, false));
    }

    @Test
    public void formatDateOrdersJapaneseMonthFirst() {
        // The language is compared by value, since this string is not the interned literal.
        String ja = new String("ja"); // not the interned literal
        // In Japanese the month comes first and the weekday last.
        assertEquals("5月3日 Mon", TimeFormatter.formatDate("Mon", "5月", "3", ja));
        assertEquals("Mon May 3", TimeFormatter.formatDate("Mon", "May", "3", "en"));
    }

    @Test
    public void formatGmtOffset() {
        // 5.5 hours gives "+0530", and -3.5 gives "-0330".
        assertEquals("GMT+0530", TimeFormatter.formatGmtOffset(5.5f));
        assertEquals("GMT-0330", TimeFormatter.formatGmtOffset(-3.5f));
    }

    @Test
    public void formatHoursMinutesRoundsToWholeMinutes() {
        // 2.999 h is 179.94 min, which rounds to 180 and so reads "3:00".
        assertEquals("3:00", TimeFormatter.INSTANCE.formatHoursMinutes(2.999f));
        assertEquals("-0:30", TimeFormatter.INSTANCE.formatHoursMinutes(-0.5f));
    }

    @Test
    public void parseTime() {
        assertEquals(-1.5f, TimeFormatter.INSTANCE.parseTime("-1:30"), 1e-6f);
        // 7:15:20 parses to 7.25, so the seconds do not count.
        assertEquals(7.25f, TimeFormatter.INSTANCE.parseTime("7:15:20"), 1e-6f);
        assertTrue(Float.isNaN(TimeFormatter.INSTANCE.parseTime("noon")));
    }

    @Test
    public void isHourInRangeWrapsPastMidnight() {
        assertTrue(TimeFormatter.isHourInRange(12, 10, 14));
        // A range whose start is after its end wraps past midnight: 22..2 holds 1 but not 12.
        assertTrue(TimeFormatter.isHourInRange(1, 22, 2));
        assertFalse(TimeFormatter.isHourInRange(12, 22, 2));
    }
}
