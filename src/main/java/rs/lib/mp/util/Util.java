/*
 * Static helpers: date-time text through TimeUtil, and blank and trim checks that accept null.
 */
package rs.lib.mp.util;

import rs.lib.mp.time.TimeUtil;

public final class Util {
    private Util() {
    }

    public static String formatTime(long time) {
        return TimeUtil.formatDateTime(time);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
