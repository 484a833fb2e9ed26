/*
 * Holds a mist type string that starts out "notProvided". It stores the type under the JSON key
 * "type" and copies it between instances through setContent.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;

import rs.lib.mp.json.JsonHelper;

public final class Mist extends DataEntity {
  public String type;

  public Mist() {
    this.error = "notProvided";
  }

  public void clear() {
    super.clear();
    this.type = null;
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    JsonHelper.putString(map, "type", this.type);
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    // A null JSON object clears the type instead of keeping the old one.
    this.type = json != null ? JsonHelper.getString(json, "type") : null;
  }

  public final void setContent(Mist p) {
    super.setDataEntity(p);
    this.type = p.type;
  }

  public String toString() {
    return "type=" + this.type;
  }
}
