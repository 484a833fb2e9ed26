/*
 * Wraps a swimming temperature float entity, nested in JSON under "swimmingTemperature". clear,
 * reflectJson and setContent each forward to that entity so it stays in step with the container.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;
import app.data.entity.FloatEntity;

import rs.lib.mp.json.JsonHelper;

public final class Water extends DataEntity {
  public FloatEntity swimmingTemperature = new FloatEntity();

  public void clear() {
    super.clear();
    this.swimmingTemperature.clear();
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    // The nested object is written whether or not the temperature is provided.
    JsonHelper.putObject(map, "swimmingTemperature", this.swimmingTemperature.toJsonObject());
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    // The child object may be absent, and it is handed to reflectJson as returned.
    JsonObject kid = JsonHelper.getObject(json, "swimmingTemperature");
    this.swimmingTemperature.reflectJson(kid);
  }

  public final void setContent(Water p) {
    super.setDataEntity(p);
    this.swimmingTemperature.setNumber(p.swimmingTemperature);
  }

  public String toString() {
    String s = "swimmingTemperature  " + this.swimmingTemperature + "\n";
    return s;
  }
}
