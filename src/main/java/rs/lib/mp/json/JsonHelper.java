package rs.lib.mp.json;

import java.util.Map;

import kotlin.x.d.k_2;
import kotlin.x.d.l_2;

import kotlinx.serialization.json.JsonDecodingException;
import kotlinx.serialization.json.d_2;
import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.f_2;
import kotlinx.serialization.json.h_2;
import kotlinx.serialization.json.p_2;
import kotlinx.serialization.json.s;

public final class JsonHelper {
    public static final JsonHelper instance = new JsonHelper();

    /**
     * Shared parse configuration built once and reused by every parseElement call.
     */
    private static final d_2 defaultConfig = d_2.d(d_2.p.b(), false, false, true, false, false, false, false, null, false, null, null, 2043, null);

    private JsonHelper() {

    }

    /**
     * A null element prints as the literal text "null" rather than throwing.
     */
    public static final String toPrettyString(e_2 element) {
        if (element == null) return "null";
        return new kotlinx.serialization.json.a(d_2.d(d_2.p.b(), false, false, false, true, false, true, false, null, false, null, null, 2007, null), null, 2, null).a(f_2.b_3, element.e());
    }

    /**
     * Unlike toPrettyString, a null element here throws.
     */
    public static final String toJsonString(e_2 e) {
        return new kotlinx.serialization.json.a(d_2.p.b(), null, 2, null).a(f_2.b_3, e.e());
    }

    public static final kotlinx.serialization.json.b getElement(e_2 e, String name) {
        p_2 g = e != null ? e.e() : null;
        if (g != null) return g.j(name);
        return null;
    }

    /**
     * Returns null when the object, the key or a string value is absent.
     */
    public static final String getString(e_2 e, String name) {
        return getStringOr(e, name, null);
    }

    /**
     * Falls back to defaultValue when the element is null, the key is missing, or the primitive
     * yields no string.
     */
    public static final String getStringOr(e_2 e, String name, String defaultValue) {
        String result = defaultValue;
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            s prim = g.o(name);
            if(prim != null) {
                String value = prim.j();
                if(value != null) {
                    result = value;
                }
            }
        }
        return result;
    }

    /**
     * Falls back to defaultValue unless the key holds a value readable as a boolean.
     */
    public static final boolean getBooleanOr(e_2 e, String name, boolean defaultValue) {
        boolean result = defaultValue;
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            s prim = g.o(name);
            if(prim != null) {
                Boolean value = prim.h();
                if(value != null) {
                    result = value.booleanValue();
                }
            }
        }
        return result;
    }

    /**
     * With no readable number, returns the value supplied by k_2.b.a() instead of a caller
     * default.
     */
    public static final double getDouble(e_2 e, String name) {
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            s prim = g.o(name);
            if(prim != null) {
                Double value = prim.l();
                if(value != null) {
                    return value.doubleValue();
                }
            }
        }
        return k_2.b.a();
    }

    /**
     * With no readable number, returns the value supplied by l_2.b.a() instead of a caller
     * default.
     */
    public static final float getFloat(e_2 e, String name) {
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            s prim = g.o(name);
            if(prim != null) {
                Float value = prim.n();
                if(value != null) {
                    return value.floatValue();
                }
            }
        }
        return l_2.b.a();
    }

    public static final int getIntOr(e_2 e, String name, int defaultValue) {
        int result = defaultValue;
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            s prim = g.o(name);
            if(prim != null) {
                Integer value = prim.p();
                if(value != null) {
                    result = value.intValue();
                }
            }
        }
        return result;
    }

    /**
     * Splits at the first "/" and recurses, so "a/b/c" resolves a, then "b/c" inside it; a missing
     * step yields null.
     */
    public final e_2 findElement(e_2 e, String path) {
        int i = kotlin.d0.l_2.G(path, "/", 0, false, 6, null);
        if(i != -1) {
            String head = path.substring(0, i);
            int tailStart = i + 1;
            String tail = path.substring(tailStart);
            // The tail is resolved through getObject, so the final element of a multi-part path is
            // returned as an object.
            return getObject(getObject(e, head), tail);
        }
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            return (e_2)g.get(path);
        }
        return null;
    }

    public static final long getLongOr(e_2 e, String name, long defaultValue) {
        long result = defaultValue;
        p_2 g = e != null ? e.e() : null;
        if(g != null) {
            s prim = g.o(name);
            if(prim != null) {
                Long value = prim.r();
                if(value != null) {
                    result = value.longValue();
                }
            }
        }
        return result;
    }

    /**
     * Resolves a slash path and returns the found element as an object, or null when nothing is
     * found.
     */
    public static final p_2 getObject(e_2 e, String path) {
        e_2 fe = instance.findElement(e, path);
        if(fe != null) {
            return fe.e();
        }
        return null;
    }

    public static final e_2 parseElement(String text) {
        return new kotlinx.serialization.json.a(defaultConfig, null, 2, null).e(text);
    }

    public static final p_2 parseObject(String text) {
        e_2 e = parseOrNull(text);
        if(e != null) {
            return e.e();
        }
        return null;
    }

    /**
     * Null text and decoding or state errors all yield null, so callers cannot tell malformed
     * input from none.
     */
    public static final e_2 parseOrNull(String text) {
        e_2 e = null;
        if(text == null) {
            return null;
        }
        try {
            e = parseElement(text);
        }
        catch(JsonDecodingException ex) {
        }
        catch(IllegalStateException ex2) {
        }
        return e;
    }

    // Returns true when the object has at least one entry.
    public final boolean isEmptyObject(e_2 e) {
        boolean result = false;
        if(e == null) {
            return false;
        }
        if(!e.e().k().isEmpty()) {
            result = true;
        }
        return result;
    }

    public static final void putDouble(Map<String, e_2> map, String key, double value) {
        // NaN cannot be written as a JSON number, so the key is removed instead.
        if(Double.isNaN(value)) {
            map.remove(key);
            return;
        }
        map.put(key, h_2.c(String.valueOf(value)));
    }

    public static final void putInt(Map<String, e_2> map, String key, int value) {
        map.put(key, h_2.b(value));
    }

    public static final void putLong(Map<String, e_2> map, String key, long value) {
        map.put(key, h_2.b(value));
    }

    public static final void putString(Map<String, e_2> map, String key, String value) {
        if(value == null) {
            map.remove(key);
        }
        else {
            map.put(key, h_2.c(value));
        }
    }

    public static final void putElement(Map<String, e_2> map, String key, kotlinx.serialization.json.b value) {
        if(value != null) {
            map.put(key, value);
        }
        else {
            map.remove(key);
        }
    }

    public static final void putObject(Map<String, e_2> map, String key, p_2 value) {
        if(value != null) {
            map.put(key, value);
        }
        else {
            map.remove(key);
        }
    }

    /**
     * The value is stored only when it differs from omitIfEqualsDefault; otherwise the key is
     * removed so defaults stay out of the output.
     */
    public static final void putBoolean(Map<String, e_2> map, String key, boolean value, boolean omitIfEqualsDefault) {
        if(value == omitIfEqualsDefault) {
            map.remove(key);
            return;
        }
        map.put(key, h_2.a(value));
    }
}
