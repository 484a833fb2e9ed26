/*
 * Stand-in for the app's GL stage: the display tree root with the current landscape, the stage
 * model (light) and the texture controller; nothing is rendered.
 */
package yo.lib.gl.stage;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import yo.lib.gl.stage.landscape.Landscape;

public class YoStage extends Stage {
    public final Signal<Event> onLandscapeChange = new Signal<>();
    public final StageModel stageModel = new StageModel();
    public final TextureController textureController = new TextureController();
    public Landscape landscape;

    public YoStage(Landscape landscape) {
        this.landscape = landscape;
    }

    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
        onLandscapeChange.dispatch(new Event(Event.CHANGE));
    }

    public static class StageModel {
        public final Light light = new Light();
    }

    public static class Light {
        /** Too dark for a person to see well, as at night. */
        public boolean isDarkForHuman;
    }

    public static class TextureController {
        public final LandscapeShareTask landscapeShareTask = new LandscapeShareTask();
    }

    public static class LandscapeShareTask {
        public final SpriteTree spriteTree = new SpriteTree();
    }

    public static class SpriteTree {
        /** A sprite of the named symbol. */
        public DisplayObject build(String symbolName) {
            return new Sprite(new Texture(symbolName, 32, 32));
        }
    }
}
