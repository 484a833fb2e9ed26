package app.data.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.x.d.c0;
import kotlin.x.d.o_2;

import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.j_2;
import kotlinx.serialization.json.p_2;

import rs.lib.mp.json.JsonHelper;

public class DataEntity {
    public String error;
    public String source;

    public void clear() {
        this.error = "notProvided";
        this.source = null;
    }

    public void deserialize(j_2 decoder, p_2 jList) {
        o_2.d(decoder, "decoder");
        o_2.d(jList, "node");
        p_2 errorValue = jList.n("error");
        String str = null;
        if (errorValue != null) {
            str = (String) decoder.b().c(kotlinx.serialization.b0.e_2.s(c0.a), errorValue);
        }
        this.error = str;
        p_2 sourceValue = jList.n("source");
        if (sourceValue != null) {
            this.source = (String) decoder.b().c(kotlinx.serialization.b0.e_2.s(c0.a), sourceValue);
        }
    }

    public void fillMap(Map<String, e_2> map) {
        o_2.d(map, "map");
        String str = this.error;
        if (str == null || o_2.b(str, "notProvided")) {
            return;
        }
        JsonHelper.putString(map, "error", this.error);
        JsonHelper.putString(map, "source", this.source);
    }

    public boolean isProvided() {
        return !o_2.b(this.error, "notProvided");
    }

    public void reflectJson(p_2 json) {
        if (json == null) {
            this.error = "notProvided";
            this.source = null;
            return;
        }
        String string2 = JsonHelper.getString(json, "error");
        if (string2 == null) {
            string2 = null;
        }
        this.error = string2;
        this.source = JsonHelper.getString(json, "source");
    }

    public final void setDataEntity(DataEntity p2) {
        o_2.d(p2, "p");
        this.error = p2.error;
        this.source = p2.source;
    }

    public final p_2 toJsonObject() {
        Map map = new LinkedHashMap();
        fillMap(map);
        return map.isEmpty() ? null : new p_2(map);
    }

    @Override
    public String toString() {
        return "YoDataEntity";
    }
}
