/* Stand-in for the GL renderer's density levels: level 2 is scale 1, each level half a step. */
package rs.lib.mp.scale;

public final class ScaleUtil {
    private ScaleUtil() {
    }

    public static float getScale(int level) {
        return level / 2f;
    }
}
