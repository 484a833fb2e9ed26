package rs.lib.mp.util;

import rs.lib.mp.time.TimeUtil;

public final class Util {
    private Util() {
    }

    public static String formatTime(long time) {
        return TimeUtil.formatDateTime(time);
    }
}
