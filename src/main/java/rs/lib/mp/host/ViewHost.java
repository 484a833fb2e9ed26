package rs.lib.mp.host;

import java.util.HashMap;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.scale.ScaleUtil;

public class ViewHost {
    private EventDispatcher<AnimationEvent> events;
    private EventHub hub;
    private int level;
    private float scale;
    private SlotHolder layers;

    /**
     * Starts at level 2 and scale 1; the stage argument is not kept.
     */
    public ViewHost(Stage stage) {
        this.level = 2;
        this.scale = 1.0f;
        this.events = new EventDispatcher(false, 1, null);
        // createHub() is overridable and runs inside the constructor, so an override sees subclass
        // fields uninitialized.
        this.hub = createHub();
    }

    public void release() {

        EventHub eventHub = this.hub;
        if (eventHub != null) {
            eventHub.dispose();
        }
        // Cleared after disposal so a second release() does nothing and getHub() returns null
        // afterwards.
        this.hub = null;
    }

    protected EventHub createHub() {
        return new EventHub(this);
    }

    public final int getLevel() {
        return this.level;
    }

    public final float getScale() {
        return this.scale;
    }

    public final EventHub getHub() {
        return this.hub;
    }

    public final EventDispatcher<AnimationEvent> getEvents() {
        return this.events;
    }

    public final SlotHolder getLayers() {
        return this.layers;
    }

    public void flushEvents() {
        this.events.dispatch(null);
    }

    /**
     * Keeps scale in step with level; setLevel and setScale change one without the other.
     */
    public void setLevelAndScale(int value) {
        this.level = value;
        this.scale = ScaleUtil.getScale(value);
    }

    public final void setLevel(int i) {
        this.level = i;
    }

    public final void setScale(float f) {
        this.scale = f;
    }

    public final void setLayers(SlotHolder slotHolder) {
        this.layers = slotHolder;
    }

    /**
     * Always returns 0 whatever the name.
     */
    public int readInt (String name) {
        int value = 0;
        return value;
    }

    public float readFloat (String name) {
        float value = 0F;
        return value;
    }

    public Object readValue (String key) {
        return null;
    }

    public void applyScheme (HashMap<String, Object> scheme) {
    }
}
