package app.data.entity;

import java.util.Map;

import kotlin.x.d.o_2;

import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.j_2;
import kotlinx.serialization.json.p_2;
import kotlinx.serialization.json.s;

import rs.lib.mp.json.JsonHelper;

public final class IntEntity extends DataEntity {
    public int intValue;


    @Override
    public String toString() {
        if (this.error == null) {
            return String.valueOf((float) getIntValue());
        }
        return (getIntValue() + ", error  " + this.error).toString();
    }

    public final int getIntValue() {
        return this.intValue;
    }

    public final void copyFrom(IntEntity p2) {
        o_2.d(p2, "p");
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
    public void deserialize(j_2 decoder, p_2 json) {
        o_2.d(decoder, "decoder");
        o_2.d(json, "node");
        super.deserialize(decoder, json);
        s valueNode = json.o("value");
        if (valueNode != null) {
            try {
                this.intValue = valueNode.o();
            } catch (NumberFormatException unused) {
                this.intValue = 0;
            }
        } else {
            this.intValue = 0;
        }
    }

    @Override
    public void fillMap(Map<String, e_2> map) {
        o_2.d(map, "map");
        super.fillMap(map);
        if (isProvided()) {
            JsonHelper.putInt(map, "value", this.intValue);
        }
    }

    @Override
    public void reflectJson(p_2 json) {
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
            this.intValue = Integer.parseInt(string);
        } catch (NumberFormatException unused) {
            this.intValue = 0;
        }
    }


}
