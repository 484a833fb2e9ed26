/* Stand-in for the GL sprite: a display object showing a texture; draws nothing. */
package rs.lib.pixi;

import rs.lib.mp.display.DisplayObject;

public class Sprite extends DisplayObject {
    public final Texture texture;

    public Sprite(Texture texture) {
        this.texture = texture;
        width = texture.width;
        height = texture.height;
    }

    @Override
    public String describe() {
        return " texture=" + texture.name + super.describe();
    }
}
