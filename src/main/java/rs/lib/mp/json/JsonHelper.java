/*
 * Static helpers around kotlinx JSON for parsing text in lenient mode, for reading typed members
 * of an object with a fallback, for looking up nested objects by a slash-separated path, and for
 * writing values into a mutable map. The put methods remove the key when the value is null, NaN or
 * equal to a given default. Together with the getters, this means an absent member reads back as
 * the same fallback. findElement and isEmptyObject are instance methods, reached through the
 * single instance.
 */
package rs.lib.mp.json;

import java.util.Map;


import kotlin.Unit;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class JsonHelper {
    public static final JsonHelper instance = new JsonHelper();

    /**
     * Shared lenient configuration used by parseElement, so loosely formed text, such as unquoted
     * strings, is still accepted.
     */
    private static final Json defaultConfig = JsonKt.Json(Json.Default, b -> { b.setLenient(true); return Unit.INSTANCE; });

    private JsonHelper() {

    }

    /**
     * Creates a pretty-printing Json on each call. A null element gives the text "null", and an
     * element that is not an object makes getJsonObject throw.
     */
    public static final String toPrettyString(JsonElement element) {
        if (element == null) return "null";
        return JsonKt.Json(Json.Default, b -> { b.setPrettyPrint(true); return Unit.INSTANCE; }).encodeToString(JsonObject.Companion.serializer(), JsonElementKt.getJsonObject(element));
    }

    public static final String toJsonString(JsonElement e) {
        // Unlike toPrettyString, there is no null check here, and the element must be an object.
        return Json.Default.encodeToString(JsonObject.Companion.serializer(), JsonElementKt.getJsonObject(e));
    }

    public static final JsonArray getArray(JsonElement e, String name) {
        // The result is null only for a null element or a member that is missing or not an array;
        // a non-object element makes getJsonObject throw instead.
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if (object != null) return object.get(name) instanceof JsonArray ? (JsonArray) object.get(name) : null;
        return null;
    }

    public static final String getString(JsonElement e, String name) {
        return getStringOr(e, name, null);
    }

    public static final String getStringOr(JsonElement e, String name, String defaultValue) {
        String result = defaultValue;
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            JsonPrimitive prim = object.get(name) instanceof JsonPrimitive ? (JsonPrimitive) object.get(name) : null;
            if(prim != null) {
                // getContentOrNull is null only for a JSON null, which keeps the default; numbers
                // and booleans come back as their text, so 5 gives "5".
                String value = JsonElementKt.getContentOrNull(prim);
                if(value != null) {
                    result = value;
                }
            }
        }
        return result;
    }

    public static final boolean getBooleanOr(JsonElement e, String name, boolean defaultValue) {
        boolean result = defaultValue;
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            JsonPrimitive prim = object.get(name) instanceof JsonPrimitive ? (JsonPrimitive) object.get(name) : null;
            if(prim != null) {
                // Content that does not parse as a boolean, for example "yes", keeps the default.
                Boolean value = JsonElementKt.getBooleanOrNull(prim);
                if(value != null) {
                    result = value.booleanValue();
                }
            }
        }
        return result;
    }

    /**
     * With no readable number, returns NaN instead of a caller default.
     */
    public static final double getDouble(JsonElement e, String name) {
        // Returning NaN lets callers test with Double.isNaN, and it matches putDouble, which
        // removes a key when given NaN.
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            JsonPrimitive prim = object.get(name) instanceof JsonPrimitive ? (JsonPrimitive) object.get(name) : null;
            if(prim != null) {
                Double value = JsonElementKt.getDoubleOrNull(prim);
                if(value != null) {
                    return value.doubleValue();
                }
            }
        }
        return Double.NaN;
    }

    /**
     * With no readable number, returns NaN instead of a caller default.
     */
    public static final float getFloat(JsonElement e, String name) {
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            JsonPrimitive prim = object.get(name) instanceof JsonPrimitive ? (JsonPrimitive) object.get(name) : null;
            if(prim != null) {
                Float value = JsonElementKt.getFloatOrNull(prim);
                if(value != null) {
                    return value.floatValue();
                }
            }
        }
        return Float.NaN;
    }

    public static final int getIntOr(JsonElement e, String name, int defaultValue) {
        int result = defaultValue;
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            JsonPrimitive prim = object.get(name) instanceof JsonPrimitive ? (JsonPrimitive) object.get(name) : null;
            if(prim != null) {
                // getIntOrNull is null for non-integer content such as "1.5", so the default is
                // kept.
                Integer value = JsonElementKt.getIntOrNull(prim);
                if(value != null) {
                    result = value.intValue();
                }
            }
        }
        return result;
    }

    /**
     * Splits at the first slash and recurses. For "a/b/c", it reads object a, then b inside it,
     * and then returns member c. A missing segment makes getObject return null, which stops the
     * recursion with null. A segment naming a non-object member throws inside getObject.
     */
    public final JsonElement findElement(JsonElement e, String path) {
        int i = path.indexOf("/");
        if(i != -1) {
            String head = path.substring(0, i);
            String tail = path.substring(i + 1);
            return findElement(getObject(e, head), tail);
        }
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            return object.get(path);
        }
        return null;
    }

    public static final long getLongOr(JsonElement e, String name, long defaultValue) {
        long result = defaultValue;
        JsonObject object = e != null ? JsonElementKt.getJsonObject(e) : null;
        if(object != null) {
            JsonPrimitive prim = object.get(name) instanceof JsonPrimitive ? (JsonPrimitive) object.get(name) : null;
            if(prim != null) {
                Long value = JsonElementKt.getLongOrNull(prim);
                if(value != null) {
                    result = value.longValue();
                }
            }
        }
        return result;
    }

    public static final JsonObject getObject(JsonElement e, String path) {
        // Resolves the path, then requires the element found to be an object; any other kind of
        // element throws.
        JsonElement found = instance.findElement(e, path);
        if(found != null) {
            return JsonElementKt.getJsonObject(found);
        }
        return null;
    }

    public static final JsonElement parseElement(String text) {
        // Malformed text throws; parseOrNull is the variant that returns null instead.
        return defaultConfig.parseToJsonElement(text);
    }

    public static final JsonObject parseObject(String text) {
        // Valid text that is not an object, for example "[1]", makes getJsonObject throw, because
        // parseOrNull returned a non-null element.
        JsonElement e = parseOrNull(text);
        if(e != null) {
            return JsonElementKt.getJsonObject(e);
        }
        return null;
    }

    public static final JsonElement parseOrNull(String text) {
        // Null text and both caught parse failures all return null, so callers cannot tell them
        // apart.
        JsonElement e = null;
        if(text == null) {
            return null;
        }
        try {
            e = parseElement(text);
        }
        catch(SerializationException ex) {
        }
        catch(IllegalStateException ex) {
        }
        return e;
    }

    // Returns true when the object has no entries.
    public final boolean isEmptyObject(JsonElement e) {
        // A null element counts as not empty, and a non-object element makes getJsonObject throw.
        boolean result = false;
        if(e == null) {
            return false;
        }
        if(JsonElementKt.getJsonObject(e).isEmpty()) {
            result = true;
        }
        return result;
    }

    public static final void putDouble(Map<String, JsonElement> map, String key, double value) {
        // Removing the key on NaN means getDouble reads NaN back for that key, so the round trip
        // holds.
        if(Double.isNaN(value)) {
            map.remove(key);
            return;
        }
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public static final void putInt(Map<String, JsonElement> map, String key, int value) {
        // Always writes; ints and longs have no value that removes the key.
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public static final void putLong(Map<String, JsonElement> map, String key, long value) {
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public static final void putString(Map<String, JsonElement> map, String key, String value) {
        if(value == null) {
            map.remove(key);
        }
        else {
            map.put(key, JsonElementKt.JsonPrimitive(value));
        }
    }

    public static final void putArray(Map<String, JsonElement> map, String key, JsonArray value) {
        if(value != null) {
            map.put(key, value);
        }
        else {
            map.remove(key);
        }
    }

    public static final void putObject(Map<String, JsonElement> map, String key, JsonObject value) {
        if(value != null) {
            map.put(key, value);
        }
        else {
            map.remove(key);
        }
    }

    /**
     * Removes the key when the value equals the given default. With false as the default, a false
     * value removes the key and a true value writes true. Readers should pass the same default to
     * getBooleanOr.
     */
    public static final void putBoolean(Map<String, JsonElement> map, String key, boolean value, boolean omitIfEqualsDefault) {
        if(value == omitIfEqualsDefault) {
            map.remove(key);
            return;
        }
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }
}
