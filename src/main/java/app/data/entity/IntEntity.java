/*
 * An int-valued entity that uses 0 as the fallback for a missing or unparsable value. Because 0
 * cannot mark absence, isProvided keeps the base error-string test, and fillMap writes "value"
 * only when that test passes. Both read paths replace the int on every call.
 */
package app.data.entity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

import rs.lib.mp.json.JsonHelper;

public final class IntEntity extends DataEntity {
    /**
     * 0 is both a real value and the fallback, so it alone does not tell whether data was present.
     */
    public int intValue;


    @Override
    public String toString() {
        if (this.error == null) {
            return String.valueOf(getIntValue());
        }
        return getIntValue() + ", error  " + this.error;
    }

    public final int getIntValue() {
        return this.intValue;
    }

    public final void copyFrom(IntEntity p2) {
        Intrinsics.checkNotNullParameter(p2, "p");
        // Copies the value, error and source together, so the copy reports the same provided
        // state.
        this.intValue = p2.getIntValue();
        this.error = p2.error;
        this.source = p2.source;
    }

    @Override
    public void clear() {
        this.intValue = 0;
        super.clear();
    }

    @Override
    public void deserialize(JsonDecoder decoder, JsonObject json) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(json, "node");
        super.deserialize(decoder, json);
        JsonPrimitive valueNode = json.get("value") instanceof JsonPrimitive ? (JsonPrimitive) json.get("value") : null;
        if (valueNode != null) {
            try {
                // A NumberFormatException raised while reading the primitive falls back to 0.
                this.intValue = JsonElementKt.getInt(valueNode);
            } catch (NumberFormatException unused) {
                this.intValue = 0;
            }
        } else {
            // A missing "value" key, or one that is not a primitive (such as an object), also
            // gives 0. Float and String entities instead keep their previous value in this case.
            this.intValue = 0;
        }
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        super.fillMap(map);
        // This is the base test, error != "notProvided", so a null error still counts as provided.
        // The value can then be written even though super wrote no error key.
        if (isProvided()) {
            JsonHelper.putInt(map, "value", this.intValue);
        }
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        if (json == null) {
            this.intValue = 0;
            return;
        }
        String string = JsonHelper.getString(json, "value");
        if (string == null) {
            this.intValue = 0;
            return;
        }
        try {
            // For example, "42" gives 42, while "4.2" or "abc" falls back to 0.
            this.intValue = Integer.parseInt(string);
        } catch (NumberFormatException unused) {
            this.intValue = 0;
        }
    }


}
