package app.lib.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtil {
    /** Tells whether item (set before each call) is kept. */
    public abstract static class Filter<T> {
        public T item;

        public abstract boolean condition();
    }

    /** Tells whether item (set before each call) is the one looked for. */
    public abstract static class Condition<T> {
        protected T item;

        protected abstract boolean condition();
    }

    private ListUtil() {
    }

    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            // One filter object carries each item in turn; after the call its item holds the last
            // item of the list.
            filter.item = item;
            if (filter.condition()) result.add(item);
        }
        return result;
    }

    /** The index of the first item that meets the condition, else -1. */
    public static <T> int findIndex(List<T> list, Condition<T> condition) {
        for (int i = 0; i < list.size(); i++) {
            // On a match item keeps the found element; on an empty list item is left as it was and
            // -1 comes back.
            condition.item = list.get(i);
            if (condition.condition()) return i;
        }
        return -1;
    }
}
