/* Stand-in for the GL renderer's point (no rendering here). */
package rs.lib.mp.display;

public class Point {
    public float x;
    public float y;
}
