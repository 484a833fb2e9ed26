package app.lib.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtil {
    /** Tells whether item (set before each call) is kept. */
    public abstract static class Filter<T> {
        public T item;

        public abstract boolean condition();
    }

    private ListUtil() {
    }

    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            filter.item = item;
            if (filter.condition()) result.add(item);
        }
        return result;
    }
}
