/*
 * Keeps one shared map from location id to LocationInfo, and both get and put pass the id through
 * LocationUtil.normalizeIdNotNull first. Companion.geti() returns the same instance as the static
 * geti().
 */
package yo.lib.model.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The LocationInfo of every known place, by normalized id.
 */
public final class LocationInfoCollection {
    public static final Companion Companion = new Companion();
    private static final LocationInfoCollection instance = new LocationInfoCollection();
    private final HashMap<String, LocationInfo> map = new HashMap<>();

    public static LocationInfoCollection geti() {
        return instance;
    }

    public LocationInfo get(String id) {
        return map.get(LocationUtil.normalizeIdNotNull(id));
    }

    /**
     * Returns a new list, so changing it leaves the map untouched; its order is the HashMap's.
     */
    public List<LocationInfo> getAll() {
        return new ArrayList<>(map.values());
    }

    /**
     * A later info with the same normalized id replaces the earlier one.
     */
    public void put(LocationInfo info) {
        map.put(LocationUtil.normalizeIdNotNull(info.getId()), info);
    }

    public static final class Companion {
        private Companion() {
        }

        public LocationInfoCollection geti() {
            return instance;
        }
    }
}
