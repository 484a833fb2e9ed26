/*
 * Display host that keeps a level (2 by default) and a scale (1.0 by default), an event
 * dispatcher, an EventHub and a string-keyed scheme map. applyScheme merges new values into the
 * map and then fires the dispatcher, so listeners can read the values back through readInt,
 * readFloat or readValue. Font style and font manager objects are derived from the current scale.
 * release disposes the hub and drops it.
 */
package rs.lib.mp.host;

import java.util.HashMap;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.scale.ScaleUtil;
import rs.lib.pixi.text.FontManager;
import rs.lib.pixi.text.FontStyle;

public class ViewHost {
    private EventDispatcher<AnimationEvent> events;
    private EventHub hub;
    private int level;
    private float scale;
    private SlotHolder layers;
    private final HashMap<String, Object> scheme = new HashMap<>();

    public ViewHost(Stage stage) {
        this.level = 2;
        this.scale = 1.0f;
        this.events = new EventDispatcher<>();
        // createHub runs inside this constructor, so an override in a subclass runs before that
        // subclass's own field initialisers.
        this.hub = createHub();
    }

    /**
     * After release, getHub returns null; a second call skips dispose because of the null check.
     */
    public void release() {

        EventHub eventHub = this.hub;
        if (eventHub != null) {
            eventHub.dispose();
        }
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
     * Sets level and scale together, while setLevel and setScale each change only one, so the pair
     * can drift apart.
     */
    public void setLevelAndScale(int value) {
        this.level = value;
        this.scale = ScaleUtil.getScale(value);
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setLayers(SlotHolder slotHolder) {
        this.layers = slotHolder;
    }

    /**
     * The scheme's number under the name, 0 when there is none.
     */
    public int readInt (String name) {
        Object value = readValue(name);
        // A missing key or a non-Number value, for example a String "3", gives 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public float readFloat (String name) {
        Object value = readValue(name);
        return value instanceof Number ? ((Number) value).floatValue() : 0F;
    }

    public Object readValue (String key) {
        return scheme.get(key);
    }

    /**
     * Takes the scheme's values (colours, alphas...) and tells the listeners of events.
     */
    public void applyScheme (HashMap<String, Object> scheme) {
        // putAll overwrites keys that already exist and keeps the others; listeners are told only
        // after the merge, so they see the new values.
        this.scheme.putAll(scheme);
        flushEvents();
    }

    public Object getProperty(String key) {
        return readValue(key);
    }

    /**
     * getDensity and getDpiScale both return the same scale field.
     */
    public float getDensity() {
        return scale;
    }

    public float getDpiScale() {
        return scale;
    }

    /**
     * Builds a new object on each call; for example, scale 1.5 gives size 24.
     */
    public FontStyle getFontStyle() {
        return new FontStyle(16 * scale);
    }

    public FontManager getFontManager() {
        return new FontManager(getFontStyle());
    }
}
