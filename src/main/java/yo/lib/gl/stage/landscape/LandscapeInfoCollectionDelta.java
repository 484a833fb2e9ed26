package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The changes of a LandscapeInfoCollection since its last change event, by landscape id.
 */
public class LandscapeInfoCollectionDelta {
    /**
     * Keyed by landscape id; one landscape may carry several deltas in one event.
     */
    public final HashMap<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<>();
}
