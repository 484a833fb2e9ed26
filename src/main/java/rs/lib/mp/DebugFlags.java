package rs.lib.mp;

public final class DebugFlags {
    public static boolean debug = false;
    public static boolean strict = false;

    private DebugFlags() {
    }
}
