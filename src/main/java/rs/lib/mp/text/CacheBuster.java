package rs.lib.mp.text;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Values that differ on every call, for the "no_cache" URL parameter.
 */
public final class CacheBuster {
    private static final AtomicLong COUNTER = new AtomicLong();

    private CacheBuster() {
    }

    public static String next() {
        // The counter keeps two calls in the same millisecond apart.
        return Long.toString(System.currentTimeMillis(), 36) + "-" + COUNTER.incrementAndGet();
    }
}
