/*
 * Writes its string under a key name chosen at construction instead of "value", while the base
 * class handles the error and source keys.
 */
package app.data.entity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonHelper;

public final class KeyedStringEntity extends DataEntity {
    private String value;
    private final String key;

    /**
     * keyName must be non-null, while value may be null.
     */
    public KeyedStringEntity(String value, String keyName) {
        Intrinsics.checkNotNullParameter(keyName, "keyName");
        this.value = value;
        this.key = keyName;
    }


    @Override
    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        super.fillMap(map);
        // A null value adds no key, but the base error and source keys may still have been
        // written.
        if (this.value != null) {
            if (this.value instanceof String) {
                JsonHelper.putString(map, this.key, this.value);
                return;
            }
            throw new IllegalArgumentException("NOT implemented: " + this.value);
        }
    }
}
