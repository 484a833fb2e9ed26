package rs.lib.mp;

/**
 * Build flags of the library (a release build: both off).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    private BuildConfig() {
    }
}
