/*
 * Adds a pressure trend and a sea-level value to a float entity. Both are NaN when absent and are
 * serialized under "trend" and "valueSea". clear, reflectJson and setContent each keep the two
 * extras in step with the base value.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.FloatEntity;

import rs.lib.mp.json.JsonHelper;

public final class Pressure extends FloatEntity {
  private float valueSea;
  public float trend;

  public Pressure() {
    this.trend = Float.NaN;
    this.valueSea = Float.NaN;
  }

  public void clear() {
    super.clear();
    this.trend = Float.NaN;
    this.valueSea = Float.NaN;
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    JsonHelper.putDouble(map, "trend", this.trend);
    JsonHelper.putDouble(map, "valueSea", this.valueSea);
  }

  public final float getValueSea() {
    return this.valueSea;
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    this.trend = JsonHelper.getFloat(json, "trend");
    this.valueSea = JsonHelper.getFloat(json, "valueSea");
  }

  public final void setContent(Pressure p) {
    // Copies both extras unconditionally, so NaN in the source overwrites.
    // Precipitation.setContent behaves differently.
    super.setNumber(p);
    this.trend = p.trend;
    this.valueSea = p.valueSea;
  }

  public final void setValueSea(float valueSea) {
    this.valueSea = valueSea;
  }

  public String toString() {
    return super.toString() + ", trend  " + this.trend + ", valueSea=" + this.valueSea;
  }
}
