package rs.lib.mp.util;

public final class StringBooleans {
    public static final StringBooleans instance = new StringBooleans();

    /** "true" (any case) and "1" are true; anything else, null included, is false. */
    public boolean parse(String text) {
        // Surrounding spaces are not trimmed: " 1" is false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
