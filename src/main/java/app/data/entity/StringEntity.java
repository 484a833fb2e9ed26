/*
 * A string-valued entity that uses null to mean "no value". setValue always nulls error, so
 * deserialize and reflectJson save the error read by super and restore it after setting the value.
 * isProvided depends on the value, not on the error string.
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

public class StringEntity extends DataEntity {
    private String value;

    @Override
    public void clear() {
        // setValue runs first because it nulls error; super.clear then sets "notProvided" as the
        // final state.
        setValue(null);
        super.clear();
    }


    @Override
    public void deserialize(JsonDecoder decoder, JsonObject json) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(json, "node");
        super.deserialize(decoder, json);
        JsonPrimitive valueNode = json.get("value") instanceof JsonPrimitive ? (JsonPrimitive) json.get("value") : null;
        // When "value" is absent or is not a primitive, the current value is kept.
        if (valueNode != null) {
            // Saved because setValue clears error.
            String error = this.error;
            setValue(decoder.getJson().decodeFromJsonElement(kotlinx.serialization.builtins.BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), valueNode));
            this.error = error;
        }
    }


    @Override
    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        super.fillMap(map);
        // Written on every call, independent of the base skip for error and source.
        JsonHelper.putString(map, "value", this.value);
    }


    public final String getValue() {
        return this.value;
    }


    @Override
    public boolean isProvided() {
        return this.value != null;
    }


    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        String error = this.error;
        // With null json the value becomes null, and the restored error is the "notProvided" that
        // super set.
        setValue(json != null ? JsonHelper.getString(json, "value") : null);
        this.error = error;
    }

    public final void setString(StringEntity p2) {
        Intrinsics.checkNotNullParameter(p2, "p");
        setValue(p2.value);
        // setValue has just nulled error, so the source entity's error and source are copied after
        // it.
        this.error = p2.error;
        this.source = p2.source;
    }

    public final void setValue(String str) {
        this.value = str;
        this.error = null;
    }


    @Override
    public String toString() {
        // A null value is shown as the text "null".
        return this.value != null ? this.value : "null";
    }
}
