/*
 * The int counterpart of FloatInterval: immutable start and end, stored exactly as passed in.
 */
package rs.lib.mp;

public class IntInterval {
    private final int start;
    private final int end;

    public IntInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
