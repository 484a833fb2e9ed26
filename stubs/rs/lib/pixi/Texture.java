/* Stand-in for a GL texture: a named image region of a given size; nothing is loaded or drawn. */
package rs.lib.pixi;

public class Texture {
    public final String name;
    public final float width;
    public final float height;

    public Texture(String name, float width, float height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
