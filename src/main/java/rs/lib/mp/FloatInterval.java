/*
 * An immutable pair of float bounds, kept exactly as given, with no ordering check between start
 * and end.
 */
package rs.lib.mp;

public class FloatInterval {
    private final float start;
    private final float end;

    public FloatInterval(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }
}
