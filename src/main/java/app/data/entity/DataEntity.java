/*
 * Holds an error marker and a source string for a typed value, and moves both to and from JSON.
 * There are two read paths: deserialize decodes through a kotlinx JsonDecoder, and reflectJson
 * reads through JsonHelper and resets the fields when given null. Writing goes through
 * toJsonObject, which collects what fillMap puts into an ordered map. The error string
 * "notProvided" marks an entity with no data: clear sets it, the base isProvided tests it, and
 * fillMap writes nothing while it is set.
 */
package app.data.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public class DataEntity {
    /**
     * Null and "notProvided" both make the base fillMap write nothing. Subclass value setters set
     * this to null.
     */
    public String error;
    public String source;

    public void clear() {
        this.error = "notProvided";
        this.source = null;
    }

    public void deserialize(JsonDecoder decoder, JsonObject json) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(json, "node");
        JsonElement errorValue = json.get("error");
        // An absent "error" key leaves error null rather than "notProvided", so the base
        // isProvided then reports true.
        String error = null;
        if (errorValue != null) {
            error = decoder.getJson().decodeFromJsonElement(kotlinx.serialization.builtins.BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), errorValue);
        }
        this.error = error;
        JsonElement sourceValue = json.get("source");
        // Unlike error, source is overwritten only when its key is present, so a missing key keeps
        // the previous source.
        if (sourceValue != null) {
            this.source = decoder.getJson().decodeFromJsonElement(kotlinx.serialization.builtins.BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), sourceValue);
        }
    }

    public void fillMap(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        // The source key is written only together with a real error string. For example, error
        // "timeout" with source "x" writes both keys, while error null writes neither.
        if (this.error == null || Intrinsics.areEqual(this.error, "notProvided")) {
            return;
        }
        JsonHelper.putString(map, "error", this.error);
        JsonHelper.putString(map, "source", this.source);
    }

    public boolean isProvided() {
        return !Intrinsics.areEqual(this.error, "notProvided");
    }

    public void reflectJson(JsonObject json) {
        if (json == null) {
            this.error = "notProvided";
            this.source = null;
            return;
        }
        this.error = JsonHelper.getString(json, "error");
        this.source = JsonHelper.getString(json, "source");
    }

    public final void setDataEntity(DataEntity p2) {
        Intrinsics.checkNotNullParameter(p2, "p");
        // Copies the two references as they are, so both entities then hold the same String
        // objects.
        this.error = p2.error;
        this.source = p2.source;
    }

    public final JsonObject toJsonObject() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        fillMap(map);
        // Returns null instead of an empty object when fillMap added no keys.
        return map.isEmpty() ? null : new JsonObject(map);
    }

    @Override
    public String toString() {
        return "YoDataEntity";
    }
}
