/*
 * A long-valued entity that keeps both the raw text and the parsed number. rawValue is what gets
 * serialized, and longValue is derived from it through TextUtil.parseLong. setLongValue keeps the
 * two fields in step. Unlike the float and string entities, no setter here touches error.
 */
package app.data.entity;

import java.util.Map;

import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.text.TextUtil;

public final class LongEntity extends DataEntity {
    /**
     * Kept so fillMap writes back the text exactly as it was read, rather than re-formatting
     * longValue.
     */
    private String rawValue;
    public long longValue;


    public final void copyFrom(LongEntity p2) {
        Intrinsics.checkNotNullParameter(p2, "p");
        this.longValue = p2.longValue;
        this.rawValue = p2.rawValue;
        this.error = p2.error;
        this.source = p2.source;
    }

    @Override
    public void clear() {
        // super.clear runs first, but the order does not matter because the two parts set disjoint
        // fields.
        super.clear();
        this.longValue = 0L;
        this.rawValue = null;
    }

    @Override
    public void deserialize(JsonDecoder decoder, JsonObject json) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(json, "node");
        super.deserialize(decoder, json);
        JsonPrimitive valueNode = json.get("value") instanceof JsonPrimitive ? (JsonPrimitive) json.get("value") : null;
        // When "value" is absent or is not a primitive, both rawValue and longValue keep their
        // previous values.
        if (valueNode != null) {
            this.rawValue = decoder.getJson().decodeFromJsonElement(kotlinx.serialization.builtins.BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), valueNode);
            // A null raw string gives 0. Otherwise the number comes from TextUtil.parseLong on the
            // raw text.
            this.longValue = this.rawValue != null ? TextUtil.parseLong(this.rawValue) : 0;
        }
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        super.fillMap(map);
        JsonHelper.putString(map, "value", this.rawValue);
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        // Unlike deserialize, both fields are reassigned on every call, and a null raw string
        // leads to 0.
        this.rawValue = JsonHelper.getString(json, "value");
        this.longValue = this.rawValue != null ? TextUtil.parseLong(this.rawValue) : 0;
    }

    @Override
    public String toString() {
        // Shows only the formatted number, without the error or source.
        return TextUtil.formatLong(this.longValue);
    }

    public void setLongValue(long value) {
        this.longValue = value;
        // Keeps rawValue in step so fillMap writes the new number, for example 42 becomes "42".
        // error is left as it was.
        this.rawValue = String.valueOf(value);
    }
}
