package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadManager;

/**
 * The LandscapeInfo of every known landscape, by id. Additions and changes of the infos in it are
 * gathered and dispatched on the main thread in one onChange event, whose data is a
 * LandscapeInfoCollectionDelta.
 */
public final class LandscapeInfoCollection {
    private static final LandscapeInfoCollection instance = new LandscapeInfoCollection();

    public final EventDispatcher<AnimationEvent> onChange = new EventDispatcher<>();
    private final HashMap<String, LandscapeInfo> map = new HashMap<>();
    private LandscapeInfoCollectionDelta pendingDelta = new LandscapeInfoCollectionDelta();

    public static LandscapeInfoCollection geti() {
        return instance;
    }

    public LandscapeInfo get(String id) {
        return map.get(id);
    }

    /** Whether a landscape of the info's id is in the collection. */
    public boolean contains(LandscapeInfo info) {
        return map.containsKey(info.getId());
    }

    /**
     * A put is reported even when it replaces an info of the same id; the replaced object's later
     * changes are then ignored.
     */
    public void put(LandscapeInfo info) {
        map.put(info.getId(), info);
        addDelta(info.getId());
    }

    public void remove(String id) {
        // A removal adds nothing to the pending delta.
        map.remove(id);
    }

    void handleInfoChange(LandscapeInfo info) {
        if (map.get(info.getId()) == info) addDelta(info.getId());
    }

    private void addDelta(String id) {
        boolean first = pendingDelta.map.isEmpty();
        LandscapeInfoDelta delta = new LandscapeInfoDelta();
        // Each delta marks the whole info as changed; repeated changes of one id add one entry
        // each to its list.
        delta.all = true;
        pendingDelta.map.computeIfAbsent(id, k -> new ArrayList<>()).add(delta);
        // the first change since the last dispatch posts the next one, which sends them all
        if (first) ThreadManager.getMainController().post(this::dispatchDelta);
    }

    private void dispatchDelta() {
        LandscapeInfoCollectionDelta delta = pendingDelta;
        // The pending delta is swapped before dispatching, so changes made by listeners post and
        // fill the next event.
        pendingDelta = new LandscapeInfoCollectionDelta();
        onChange.dispatch(new AnimationEvent(AnimationEvent.CHANGE, delta));
    }
}
