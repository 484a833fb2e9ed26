/*
 * Normalizes location ids to a prefixed form and strips that prefix off again, either as a number
 * or as a string. normalizeId and normalizeIdOrNull both go through normalizeIdNotNull, and
 * normalizeIdOrNull returns null for null.
 */
package yo.lib.model.location;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class LocationUtil {
    public static final LocationUtil INSTANCE = new LocationUtil();

    private LocationUtil() {
    }

    @NotNull
    public static final String normalizeIdNotNull(@NotNull String id) {
        if (!(!Intrinsics.areEqual(id, ""))) throw new IllegalStateException("Check failed.".toString());
        // Ids starting with "#" are kept as they are; others with no colon get "gn:", so "123"
        // becomes "gn:123".
        if (StringsKt.indexOf(id, "#", 0, false) == 0) {
            return id;
        }
        if (StringsKt.indexOf(id, ":", 0, false) == -1) {
            id = "gn:" + id;
        }

        return id;
    }

    @org.jetbrains.annotations.Nullable
    public static final String normalizeIdOrNull(@org.jetbrains.annotations.Nullable String id) {
        if (id == null) {
            return null;
        }
        return normalizeIdNotNull(id);
    }

    @NotNull
    public static final String normalizeId(@NotNull String id) {
        return normalizeIdNotNull(id);
    }

    public static final long getLong(@NotNull String inId) {
        String id = inId;
        int i = StringsKt.indexOf(id, ":", 0, false);
        if (i != -1) {
            i = i + 1;
            id = id.substring(i);
        }
        // "gn:123" leaves "123", giving 123; a non-numeric remainder makes Long.valueOf throw
        // NumberFormatException.
        long l = Long.valueOf(id);
        return l;
    }

    public static final String stripGn(String id) {
        // Cuts at the first colon whatever comes before it, so "x:5" gives "5"; an id with no
        // colon comes back unchanged.
        int i = StringsKt.indexOf(id, ":", 0, false);
        if (i != -1) {
            i = i + 1;
            String strStripGn = id;
            id = strStripGn.substring(i);
        }
        return id;
    }
}
