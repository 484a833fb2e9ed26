/*
 * Maps a season id from one climate to its counterpart in another, using a nested table built
 * lazily on first use. reflectSeasonId reads the table through the synchronized getReflections. It
 * picks the inner map for the source climate, then the ReflectionMap for the target climate, and
 * returns the season that map lists. The table holds two climates, each mapping to the other.
 */
package yo.lib.model.location.climate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class ClimateUtil {
    public static final ClimateUtil INSTANCE = new ClimateUtil();
    
    /**
     * DEFAULT starts with this same "continental" value; the table keys are literal strings that
     * must match these constants.
     */
    private static String CONTINENTAL = "continental";

    @NotNull
    public static String MEDITERRANIAN = "mediterranian";

    @NotNull
    public static String DEFAULT = ClimateUtil.CONTINENTAL;

    /**
     * The outer key is the source climate and the middle key is the target climate. The
     * ReflectionMap gives the target season for each source season; the table is built once, when
     * getValue is first called.
     */
    private static final Lazy<HashMap<String, HashMap<String, ReflectionMap>>> reflectionsLazy = LazyKt.lazy(new Function0<HashMap<String, HashMap<String, ReflectionMap>>>() {

        public final HashMap<String, HashMap<String, ReflectionMap>> invoke() {
            
            HashMap<String, HashMap<String, ReflectionMap>> reflections = new HashMap<>();
            HashMap<String, ReflectionMap> to;

            to = new HashMap<>();
            reflections.put("continental", to);
            ReflectionMap toMediterranean = new ReflectionMap();
            to.put("mediterranian", toMediterranean);
            toMediterranean.put("winter", "winter");
            toMediterranean.put("spring", "spring");
            toMediterranean.put("summer", "summer");
            // Continental seasons with no Mediterranean match fold into winter, so "autumn" and
            // "naked" both become "winter".
            toMediterranean.put("autumn", "winter");
            toMediterranean.put("naked", "winter");

            to = new HashMap<>();
            reflections.put("mediterranian", to);
            ReflectionMap toContinental = new ReflectionMap();
            to.put("continental", toContinental);
            // This direction lists only three seasons, so a Mediterranean "autumn" has no entry
            // and reflects to null.
            toContinental.put("winter", "naked");
            toContinental.put("spring", "spring");
            toContinental.put("summer", "summer");
            return reflections;
        }
    });

    // String-to-String map; lookups with non-String keys are answered without touching the map
    static final class ReflectionMap extends HashMap {

        public ReflectionMap() {
        }

        public Set getEntries() {
            return super.entrySet();
        }

        public Set getKeys() {
            return super.keySet();
        }

        public int getSize() {
            return super.size();
        }

        public Collection getValues() {
            return super.values();
        }

        /**
         * The typed views delegate through getEntries, getKeys, getSize and getValues to HashMap's
         * own implementations, so all data lives in the inherited table.
         */
        @Override
        public final Set<Map.Entry<String, String>> entrySet() {
            return getEntries();
        }

        @Override
        public final Set<String> keySet() {
            return getKeys();
        }

        @Override
        public final int size() {
            return getSize();
        }

        @Override
        public final Collection<String> values() {
            return getValues();
        }

        @Override
        public final boolean containsValue(Object value) {
            // A null argument passes the type check and is forwarded to the String overload, so
            // null reaches HashMap like any String.
            if (value != null ? value instanceof String : true) {
                return containsValue((String) value);
            }
            return false;
        }

        public boolean containsValue(String value) {
            return super.containsValue(value);
        }

        @Override
        public final Object getOrDefault(Object key, Object defaultValue) {
            if (key != null ? key instanceof String : true) {
                return this.getOrDefault((String) key, (String) defaultValue);
            }
            return defaultValue;
        }

        public String getOrDefault(String key, String defaultValue) {
            return (String) super.getOrDefault(key, defaultValue);
        }

        @Override
        public final boolean remove(Object key, Object value) {
            // Both key and value must be String or null for the conditional removal to reach the
            // map; otherwise false is returned.
            if ((key != null ? key instanceof String : true) && (value != null ? value instanceof String : true)) {
                return remove((String) key, (String) value);
            }
            return false;
        }

        public boolean remove(String key, String value) {
            return super.remove(key, value);
        }

        @Override
        public final Object remove(Object key) {
            if (key != null ? key instanceof String : true) {
                return remove((String) key);
            }
            return null;
        }

        public String remove(String key) {
            return (String) super.remove(key);
        }

        @Override
        public final Object get(Object key) {
            if (key != null ? key instanceof String : true) {
                return get((String) key
                );
            }
            return null;
        }

        public String get(String key) {
            return (String) super.get(key);
        }

        @Override
        public final boolean containsKey(Object key) {
            if (key != null ? key instanceof String : true) {
                return containsKey((String) key);
            }
            return false;
        }

        public boolean containsKey(String key) {
            return super.containsKey(key);
        }
    }

    private ClimateUtil() {
    }

    @NotNull
    public static final String reflectSeasonId(@NotNull String fromClimate, @NotNull String toClimate, @NotNull String seasonId) {
        HashMap<String, ReflectionMap> from = null;
        ReflectionMap to = null;
        from = INSTANCE.getReflections().get(fromClimate);
        to=from.get(toClimate);
        // An unknown target climate leaves to null, which is reported with all three arguments in
        // the message.
        if (to ==null) throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId);
        // For ("continental", "mediterranian", "autumn") the inner map yields "winter"; a season
        // missing from that map yields null.
        return (String)to.get(seasonId);
    }

    /**
     * Synchronized on INSTANCE, so concurrent first callers all see the table from a single lazy
     * initialization.
     */
    private final synchronized HashMap<String, HashMap<String, ReflectionMap>> getReflections() {
        return (HashMap)this.reflectionsLazy.getValue();
    }
}
