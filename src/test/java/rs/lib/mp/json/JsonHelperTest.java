/*
 * JUnit tests of JsonHelper's parsing, slash-path lookup, fallback getters, put helpers and
 * empty-object check. Each test builds a small JSON text or map and checks what JsonHelper reads
 * from it or writes into it.
 */
package rs.lib.mp.json;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import org.junit.Test;

public class JsonHelperTest {
    @Test
    public void parsesAndFindsBySlashPath() {
        JsonObject o = JsonHelper.parseObject("{\"a\":{\"b\":{\"c\":\"x\"}}}");
        // A path such as "a/b" descends one key per segment, and a missing segment gives null.
        assertEquals("x", JsonHelper.getString(JsonHelper.getObject(o, "a/b"), "c"));
        assertNull(JsonHelper.getObject(o, "a/z"));
        // findElement returns the JSON element itself, so its text keeps the quotes.
        assertEquals("\"x\"", JsonHelper.instance.findElement(o, "a/b/c").toString());
        // Malformed text gives null instead of throwing.
        assertNull(JsonHelper.parseObject("{oops"));
    }

    @Test
    public void gettersFallBackWhenKeyIsMissing() {
        JsonObject o = JsonHelper.parseObject("{\"s\":\"t\",\"i\":5,\"b\":true,\"f\":1.5}");
        assertEquals("t", JsonHelper.getStringOr(o, "s", "d"));
        assertEquals("d", JsonHelper.getStringOr(o, "x", "d"));
        assertEquals(5, JsonHelper.getIntOr(o, "i", 7));
        assertEquals(7, JsonHelper.getIntOr(o, "x", 7));
        assertTrue(JsonHelper.getBooleanOr(o, "b", false));
        assertTrue(JsonHelper.getBooleanOr(o, "x", true));
        assertEquals(1.5f, JsonHelper.getFloat(o, "f"), 0f);
        // getFloat has no default argument; a missing key reads as NaN.
        assertTrue(Float.isNaN(JsonHelper.getFloat(o, "x")));
    }

    @Test
    public void putWritesValuesAndRemovesNaNAndNull() {
        Map<String, JsonElement> m = new LinkedHashMap<>();
        JsonHelper.putDouble(m, "d", 2.5);
        JsonHelper.putString(m, "s", "v");
        JsonHelper.putInt(m, "i", 3);
        // The last argument is the value to omit: true is written, while false (equal to it) is
        // not, so "o" never appears.
        JsonHelper.putBoolean(m, "b", true, false);
        JsonHelper.putBoolean(m, "o", false, false);
        // LinkedHashMap keeps insertion order, so the written text is predictable.
        assertEquals("{\"d\":2.5,\"s\":\"v\",\"i\":3,\"b\":true}", JsonHelper.toJsonString(new JsonObject(m)));
        // Putting NaN or a null string removes the existing key, leaving only i and b.
        JsonHelper.putDouble(m, "d", Double.NaN);
        JsonHelper.putString(m, "s", null);
        assertEquals("{\"i\":3,\"b\":true}", JsonHelper.toJsonString(new JsonObject(m)));
    }

    @Test
    public void isEmptyObjectOnlyForNoEntries() {
        assertTrue(JsonHelper.instance.isEmptyObject(JsonHelper.parseObject("{}")));
        assertFalse(JsonHelper.instance.isEmptyObject(JsonHelper.parseObject("{\"a\":1}")));
    }
}
