/*
 * Renders a string map as text, one entry per line, in the map's own iteration order.
 */
package rs.lib.mp;

import java.util.Map;

public final class MapFormatter {
    private MapFormatter() {
    }

    /** One "key=value" line per entry; null for a null map. */
    public static String format(Map<String, String> map) {
        if (map == null) return null;
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The separator goes before every entry but the first, so {a=1, b=2} gives "a=1\nb=2"
            // with no trailing newline, and an empty map gives "".
            if (text.length() > 0) text.append("\n");
            text.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return text.toString();
    }
}
