package app.data.entity;

import java.util.Map;

import kotlin.x.d.o_2;

import kotlinx.serialization.json.e_2;

import rs.lib.mp.json.JsonHelper;

public final class KeyedStringEntity extends DataEntity {
    private String value;
    private final String key;

    public KeyedStringEntity(String str, String keyName) {
        o_2.d(keyName, "keyName");
        this.value = str;
        this.key = keyName;
    }


    @Override
    public void fillMap(Map<String, e_2> map) {
        o_2.d(map, "map");
        super.fillMap(map);
        String str = this.value;
        if (str != null) {
            if (str instanceof String) {
                JsonHelper.putString(map, this.key, str);
                return;
            }
            throw new IllegalArgumentException("NOT implemented: " + this.value);
        }
    }
}
