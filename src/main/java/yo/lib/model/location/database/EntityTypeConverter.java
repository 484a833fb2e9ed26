/*
 * Converts a LocationInfo to a JSON string and back for the json column, using LocationInfo's own
 * writeJson and readJson.
 */
package yo.lib.model.location.database;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;

import rs.lib.mp.json.JsonHelper;

import yo.lib.model.location.LocationInfo;

public final class EntityTypeConverter {
    public static final EntityTypeConverter INSTANCE = new EntityTypeConverter();

    private EntityTypeConverter() {
    }

    @NotNull
    public static final String stringFromLocationInfo( @NotNull LocationInfo info) {
        // LinkedHashMap keeps fields in the order writeJson puts them.
        LinkedHashMap<String, JsonElement> inJson = new LinkedHashMap<>();
        info.writeJson(inJson);
        return JsonHelper.toJsonString(new JsonObject(inJson));
    }

    @NotNull
    public static final LocationInfo locationInfoFromString( @NotNull String s) {
        JsonObject obs = JsonElementKt.getJsonObject(JsonHelper.parseElement(s));
        // Created with a null id and filled only from the parsed object; getJsonObject rejects
        // input whose top-level element is not an object.
        LocationInfo info = new LocationInfo((String)null);
        info.readJson((JsonObject)obs);
        return info;
    }
}
