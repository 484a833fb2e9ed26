/*
 * Converts the two object-valued fields of the landscape record to and from Gson JSON;
 * LandscapeDao_Impl calls these when it binds and reads rows.
 */
package yo.lib.model.landscape.cache;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo;

/**
 * The landscape record's object columns as JSON text.
 */
public final class LandscapeTypeConverter {
    /**
     * One Gson instance is shared by all four methods.
     */
    private static final Gson GSON = new Gson();

    private LandscapeTypeConverter() {
    }

    @TypeConverter
    public static String fromOrientationInfo(LandscapeInfo.OrientationInfo info) {
        // Null maps to null both ways, so a NULL column restores a null field rather than an empty
        // object.
        return info == null ? null : GSON.toJson(info);
    }

    @TypeConverter
    public static LandscapeInfo.OrientationInfo toOrientationInfo(String json) {
        return json == null ? null : GSON.fromJson(json, LandscapeInfo.OrientationInfo.class);
    }

    @TypeConverter
    public static String fromServerInfo(ShowcaseLandscapeInfo info) {
        return info == null ? null : GSON.toJson(info);
    }

    @TypeConverter
    public static ShowcaseLandscapeInfo toServerInfo(String json) {
        return json == null ? null : GSON.fromJson(json, ShowcaseLandscapeInfo.class);
    }
}
