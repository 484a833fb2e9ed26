/*
 * Holds landscape ID constants; the default equals the native village ID, and the other two start
 * with '#'.
 */
package yo.lib.model.landscape;

// landscape ids
public final class LandscapeConstantKt {
    public static final String ID_LANDSCAPE_DEFAULT = "com.yowindow.village";

    public static final String ID_GLOBAL = "#global";
    public static final String ID_RANDOM = "#random";
}
