/* Stand-in for a GL font style: the text size in pixels. */
package rs.lib.pixi.text;

public class FontStyle {
    public final float size;

    public FontStyle(float size) {
        this.size = size;
    }
}
