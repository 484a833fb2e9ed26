/*
 * Process-wide static boolean switches, each false until some code sets it; the private
 * constructor means there is no instance.
 */
package rs.lib.mp;

public final class DebugFlags {
    public static boolean debug = false;
    public static boolean strict = false;
    public static boolean isDebug = false;
    public static boolean enabled = false;

    private DebugFlags() {
    }

    public static boolean isTest = false;
    public static boolean isEditMode = false;
    public static boolean isEnabled = false;
}
