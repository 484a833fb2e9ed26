package app.data.entity;

import java.util.Map;

import kotlin.x.d.c0;
import kotlin.x.d.o_2;

import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.j_2;
import kotlinx.serialization.json.p_2;
import kotlinx.serialization.json.s;

import rs.lib.mp.json.JsonHelper;

public class StringEntity extends DataEntity {
    private String value;

    @Override
    public void clear() {
        setValue(null);
        super.clear();
    }


    @Override
    public void deserialize(j_2 decoder, p_2 json) {
        o_2.d(decoder, "decoder");
        o_2.d(json, "node");
        super.deserialize(decoder, json);
        s valueNode = json.o("value");
        if (valueNode != null) {
            setValue((String) decoder.b().c(kotlinx.serialization.b0.e_2.s(c0.a), valueNode));
        }
    }


    @Override
    public void fillMap(Map<String, e_2> map) {
        o_2.d(map, "map");
        super.fillMap(map);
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
    public void reflectJson(p_2 json) {
        super.reflectJson(json);
        setValue(json != null ? JsonHelper.getString(json, "value") : null);
    }

    public final void setString(StringEntity p2) {
        o_2.d(p2, "p");
        setValue(p2.value);
        this.error = p2.error;
        this.source = p2.source;
    }

    public final void setValue(String str) {
        this.value = str;
        this.error = null;
    }


    @Override
    public String toString() {
        String str = this.value;
        return str != null ? str : "null";
    }
}
