package app.data.entity;

import java.util.Map;

import kotlin.x.d.c0;
import kotlin.x.d.o_2;

import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.j_2;
import kotlinx.serialization.json.p_2;
import kotlinx.serialization.json.s;

import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.text.TextUtil;

public final class LongEntity extends DataEntity {
    private String rawValue;
    public long longValue;


    public final void copyFrom(LongEntity p2) {
        o_2.d(p2, "p");
        this.longValue = p2.longValue;
        this.error = p2.error;
        this.source = p2.source;
    }

    @Override
    public void clear() {
        super.clear();
        this.longValue = 0L;
    }

    @Override
    public void deserialize(j_2 decoder, p_2 json) {
        String str;
        LongEntity longEntity;
        o_2.d(decoder, "decoder");
        o_2.d(json, "node");
        super.deserialize(decoder, json);
        s valueNode = json.o("value");
        if (valueNode != null) {
            this.rawValue = (String) decoder.b().c(kotlinx.serialization.b0.e_2.s(c0.a), valueNode);
            LongEntity longEntity2 = this;
            String str2 = longEntity2.rawValue;
            if (str2 != null) {
                longEntity = longEntity2;
                str = str2;
            } else {
                longEntity = longEntity2;
                str = null;
            }
            longEntity.longValue = str != null ? TextUtil.parseLong(str) : 0;
        }
    }

    @Override
    public void fillMap(Map<String, e_2> map) {
        o_2.d(map, "map");
        super.fillMap(map);
        JsonHelper.putString(map, "value", this.rawValue);
    }

    @Override
    public void reflectJson(p_2 json) {
        super.reflectJson(json);
        this.rawValue = JsonHelper.getString(json, "value");
        LongEntity longEntity = this;
        String str = longEntity.rawValue;
        longEntity.longValue = str != null ? TextUtil.parseLong(str) : 0;
    }

    @Override
    public String toString() {
        return TextUtil.formatLong(this.longValue) + "";
    }
}
