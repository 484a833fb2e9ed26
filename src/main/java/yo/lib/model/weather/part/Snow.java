/*
 * Holds a snow level, which is NaN when absent and serialized under "level". Precipitation embeds
 * it and writes it only when the level is a number. setContent copies the level unconditionally,
 * including NaN.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;

import rs.lib.mp.json.JsonHelper;

public final class Snow extends DataEntity {
  public float level;

  public Snow() {
    this.level = Float.NaN;
  }

  public void clear() {
    super.clear();
    this.level = Float.NaN;
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    JsonHelper.putDouble(map, "level", this.level);
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    this.level = JsonHelper.getFloat(json, "level");
  }

  public final void setContent(Snow snow) {
    super.setDataEntity(snow);
    this.level = snow.level;
  }

  public String toString() {
    return "level= " + this.level;
  }
}
