package app.data.entity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonHelper;

public final class KeyedStringEntity extends DataEntity {
    private String value;
    private final String key;

    public KeyedStringEntity(String str, String keyName) {
        Intrinsics.checkNotNullParameter(keyName, "keyName");
        this.value = str;
        this.key = keyName;
    }


    @Override
    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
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
