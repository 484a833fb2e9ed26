/*
 * A float-valued entity that uses NaN to mean "no value". setValue always nulls error, so any code
 * that sets the value while keeping a decoded error saves the error first and puts it back
 * afterwards. interpolate blends this value toward another entity's value linearly.
 */
package app.data.entity;

import java.util.Map;

import kotlin.jvm.internal.FloatCompanionObject;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

import rs.lib.mp.json.JsonHelper;

public class FloatEntity extends DataEntity {
    /**
     * NaN is the absent marker, and both isNan and isProvided test it through the x != x
     * comparison.
     */
    private float value = Float.NaN;

    @Override
    public void clear() {
        // setValue runs first because it nulls error; super.clear then sets "notProvided". In the
        // reverse order error would end up null.
        setValue(Float.NaN);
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
            // Saved because setValue clears error, and put back below so the error decoded by
            // super survives.
            String error = this.error;
            setValue(decoder.getJson().decodeFromJsonElement(kotlinx.serialization.builtins.BuiltinSerializersKt.serializer(FloatCompanionObject.INSTANCE), valueNode).floatValue());
            this.error = error;
        }
    }


    @Override
    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        super.fillMap(map);
        // Written on every call, even when the value is NaN or the error is "notProvided". The
        // base skip applies only to the error and source keys.
        JsonHelper.putDouble(map, "value", this.value);
    }


    public final float getValue() {
        return this.value;
    }

    public final void interpolate(FloatEntity n2, float fraction) {
        Intrinsics.checkNotNullParameter(n2, "n2");
        float from = this.value;
        float to = n2.value;
        // NaN never equals itself
        if (from != from || to != to) {
            return;
        }
        // Example: from 10, to 20, fraction 0.25 gives 10 + 0.25 × 10 = 12.5. If either side is
        // NaN, the method has already returned and nothing changes.
        setValue(from + fraction * (to - from));
        this.error = null;
    }

    public final boolean isNan() {
        return this.value != this.value;
    }


    @Override
    public boolean isProvided() {
        // Overrides the base check: this depends only on whether the value is NaN, not on the
        // error string.
        return this.value == this.value;
    }


    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        // super has already reset error and source. setValue nulls error, so "notProvided" is
        // restored after it.
        if (json == null) {
            setValue(Float.NaN);
            this.error = "notProvided";
            return;
        }
        String error = this.error;
        // The value is read as text and parsed. For example, "3.5" gives 3.5f, while "abc" or a
        // missing key gives NaN.
        String string = JsonHelper.getString(json, "value");
        if (string == null) {
            setValue(Float.NaN);
        } else {
            try {
                setValue(Float.parseFloat(string));
            } catch (NumberFormatException unused) {
                setValue(Float.NaN);
            }
        }
        // Restores the error that super.reflectJson read, which setValue had cleared.
        this.error = error;
    }

    public final void setNumber(FloatEntity p2) {
        Intrinsics.checkNotNullParameter(p2, "p");
        setValue(p2.value);
        // setValue has just nulled error, so the source entity's error and source are copied after
        // it.
        this.error = p2.error;
        this.source = p2.source;
    }

    public final void setValue(float value) {
        this.value = value;
        this.error = null;
    }


    @Override
    public String toString() {
        if (this.error == null) {
            return String.valueOf(this.value);
        }
        return this.value + ", error  " + this.error;
    }
}
