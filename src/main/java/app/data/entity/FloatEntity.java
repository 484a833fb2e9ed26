package app.data.entity;

import java.util.Map;

import kotlin.x.d.l_2;
import kotlin.x.d.o_2;

import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.j_2;
import kotlinx.serialization.json.p_2;
import kotlinx.serialization.json.s;

import rs.lib.mp.json.JsonHelper;

public class FloatEntity extends DataEntity {
    private float value = l_2.b.a();

    @Override
    public void clear() {
        setValue(l_2.b.a());
        super.clear();
    }


    @Override
    public void deserialize(j_2 decoder, p_2 json) {
        o_2.d(decoder, "decoder");
        o_2.d(json, "node");
        super.deserialize(decoder, json);
        s valueNode = json.o("value");
        if (valueNode != null) {
            setValue(((Number) decoder.b().c(kotlinx.serialization.b0.e_2.o(l_2.b), valueNode)).floatValue());
        }
    }


    @Override
    public void fillMap(Map<String, e_2> map) {
        o_2.d(map, "map");
        super.fillMap(map);
        JsonHelper.putDouble(map, "value", this.value);
    }


    public final float getValue() {
        return this.value;
    }

    public final void interpolate(FloatEntity n2, float fraction) {
        o_2.d(n2, "n2");
        float from = this.value;
        float to = n2.value;
        // NaN never equals itself
        if (from != from || to != to) {
            return;
        }
        setValue(from + fraction * (to - from));
        this.error = null;
    }

    public final boolean isNan() {
        return this.value != this.value;
    }


    @Override
    public boolean isProvided() {
        return this.value == this.value;
    }


    @Override
    public void reflectJson(p_2 json) {
        super.reflectJson(json);
        if (json == null) {
            setValue(l_2.b.a());
            this.error = "notProvided";
            return;
        }
        String string = JsonHelper.getString(json, "value");
        if (string == null) {
            setValue(l_2.b.a());
        } else {
            try {
                setValue(Float.parseFloat(string));
            } catch (NumberFormatException unused) {
                setValue(l_2.b.a());
            }
        }
    }

    public final void setNumber(FloatEntity p2) {
        o_2.d(p2, "p");
        setValue(p2.value);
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
        return (this.value + ", error  " + this.error).toString();
    }
}
