package rs.lib.mp.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its keys in insertion order.
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {
    public List<K> getKeys() {
        // A snapshot copy; putting an existing key again does not move it.
        return new ArrayList<>(keySet());
    }
}
