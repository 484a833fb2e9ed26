/*
 * Holds a weather link's url, text and short text, filled from a JSON object by readJson and
 * written back by toJsonObject under the same three keys.
 */
package yo.lib.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public final class WeatherLink {
    private String shortText;
    private String text;
    private String url;

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Overwrites all three fields from the JSON, so values set earlier through setText or setUrl
     * are replaced by what the object holds.
     */
    public final void readJson(JsonObject jsonObject) {
        if (jsonObject == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        this.url = JsonHelper.getString(jsonObject, "url");
        this.text = JsonHelper.getString(jsonObject, "text");
        // shortText has no getter or setter, so this read is the only way it gets a value other
        // than through clear.
        this.shortText = JsonHelper.getString(jsonObject, "shortText");
    }

    public final void setText(String str) {
        this.text = str;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    public final JsonObject toJsonObject() {
        // LinkedHashMap keeps insertion order, so the output always lists url, text and shortText
        // in that order.
        LinkedHashMap<String, JsonElement> linkedHashMap = new LinkedHashMap<>();
        JsonHelper.putString(linkedHashMap, "url", this.url);
        JsonHelper.putString(linkedHashMap, "text", this.text);
        JsonHelper.putString(linkedHashMap, "shortText", this.shortText);
        return new JsonObject(linkedHashMap);
    }

    @Override
    public String toString() {
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
