/*
 * JUnit tests of the JSON round trip of DataEntity subclasses. json parses a text into a
 * JsonObject, and text writes an entity back through toJsonObject, so each test reads JSON in with
 * reflectJson and compares what comes out. They cover null input, a kept error, copying, clearing
 * and float interpolation.
 */
package app.data.entity;

import static org.junit.Assert.*;

import kotlinx.serialization.json.JsonObject;
import org.junit.Test;

import rs.lib.mp.json.JsonHelper;

public class EntityTest {
    static JsonObject json(String text) {
        return JsonHelper.parseObject(text);
    }

    static String text(DataEntity e) {
        return JsonHelper.toJsonString(e.toJsonObject());
    }

    @Test
    public void reflectJsonThenToJsonObjectRoundTrips() {
        FloatEntity f = new FloatEntity();
        f.reflectJson(json("{\"value\":\"2.5\"}"));
        // The float arrives as the string "2.5" but is written back as a number.
        assertEquals("{\"value\":2.5}", text(f));
        StringEntity s = new StringEntity();
        s.reflectJson(json("{\"value\":\"x\"}"));
        assertEquals("{\"value\":\"x\"}", text(s));
        LongEntity l = new LongEntity();
        l.reflectJson(json("{\"value\":\"123\"}"));
        assertEquals(123L, l.longValue);
        // LongEntity parses the value to a long yet writes back the raw string, with its quotes.
        assertEquals("{\"value\":\"123\"}", text(l));
    }

    @Test
    public void nullJsonMeansNotProvided() {
        DataEntity[] all = {new FloatEntity(), new StringEntity(), new LongEntity()};
        for (DataEntity e : all) {
            e.reflectJson(json("{\"value\":\"1\"}"));
            // null after a value resets each of the three types to not provided, with error
            // "notProvided".
            e.reflectJson(null);
            assertEquals("notProvided", e.error);
            assertFalse(e.isProvided());
        }
    }

    @Test
    public void reflectJsonKeepsTheError() {
        FloatEntity f = new FloatEntity();
        // The error is read alongside the value, not instead of it.
        f.reflectJson(json("{\"error\":\"e\",\"value\":\"1\"}"));
        assertEquals("e", f.error);
        StringEntity s = new StringEntity();
        s.reflectJson(json("{\"error\":\"e\",\"value\":\"1\"}"));
        assertEquals("e", s.error);
    }

    @Test
    public void longCopyCarriesTheRawValue() {
        LongEntity a = new LongEntity();
        a.reflectJson(json("{\"value\":\"123\"}"));
        LongEntity b = new LongEntity();
        // copyFrom carries the raw string, so b writes the same quoted value as a.
        b.copyFrom(a);
        assertEquals("{\"value\":\"123\"}", text(b));
        b.clear();
        // After clear there is nothing to write, so toJsonObject returns null.
        assertNull(b.toJsonObject());
    }

    @Test
    public void interpolateBlendsUnlessASideIsNaN() {
        FloatEntity a = new FloatEntity();
        FloatEntity b = new FloatEntity();
        a.setValue(10);
        b.setValue(20);
        // 10 moves a quarter of the way to 20: 10 + 0.25 × 10 = 12.5.
        a.interpolate(b, 0.25f);
        assertEquals(12.5f, a.getValue(), 0f);
        // A fresh FloatEntity as the other side leaves the value at 12.5.
        a.interpolate(new FloatEntity(), 0.5f);
        assertEquals(12.5f, a.getValue(), 0f);
    }
}
