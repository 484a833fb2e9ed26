/* Stand-in for the GL texture atlas: hands out named textures of a fixed size; loads nothing. */
package app.res.assets;

import rs.lib.pixi.Texture;

public final class AtlasHolder {
    private static final AtlasHolder instance = new AtlasHolder();
    public final Atlas atlas = new Atlas();

    public static AtlasHolder getInstance() {
        return instance;
    }

    public static final class Atlas {
        public Texture getTexture(String name) {
            return new Texture(name, 48, 48);
        }
    }
}
