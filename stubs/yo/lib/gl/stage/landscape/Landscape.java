/*
 * Stand-in for a GL landscape on the stage: its info, its view (land, sky) and resize events;
 * nothing is rendered.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.animator.ObjectAnimator;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class Landscape {
    public final Signal<Event> onResize = new Signal<>();
    public final LandscapeInfo info;
    public final View view = new View();

    public Landscape(LandscapeInfo info) {
        this.info = info;
    }

    public static class View {
        /** The land part, null until the landscape has one. */
        public Land land;
        public final SkyModel skyModel = new SkyModel();
        public float vectorScale = 1f;
    }

    public static class Land {
        public float skyHorizonLevel;
        public DisplayObject dob;
        public float scale = 1f;
        public float height;
    }

    public static class SkyModel {
        private float whiteAlpha = 1f;
        public final ObjectAnimator whiteAlphaAnimator = ObjectAnimator.ofFloat(this, "whiteAlpha");

        public float getWhiteAlpha() {
            return whiteAlpha;
        }

        public void setWhiteAlpha(float value) {
            whiteAlpha = value;
        }
    }
}
