package rs.lib.mp.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * String pairs in insertion order; a value may be null.
 */
public class KeyValueMap<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    public List<K> getKeys() {
        // Returns a copy, so a caller may change the list without touching the map.
        return new ArrayList<>(map.keySet());
    }

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        // Putting an existing key replaces its value and keeps its first position.
        map.put(key, value);
    }
}
