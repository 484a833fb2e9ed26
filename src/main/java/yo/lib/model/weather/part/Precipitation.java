/*
 * Describes precipitation as a mode, a probability, an intensity, a rate, a daily total and a
 * nested snow entity. It starts out "notProvided", and NaN or null marks any field as absent. It
 * round-trips through JSON maps, and setContent layers another instance over this one, keeping
 * existing values wherever the incoming one has none.
 */
package yo.lib.model.weather.part;

import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;

import rs.lib.mp.json.JsonHelper;

public final class Precipitation extends DataEntity {
  private float dailyTotal;
  public String intensity;
  public String mode;
  public float probability;
  public float rate;
  public Snow snow;

  public Precipitation() {
    // NaN marks each number as absent. toString and setContent both skip absent numbers.
    this.probability = Float.NaN;
    this.rate = Float.NaN;
    this.dailyTotal = Float.NaN;
    this.snow = new Snow();
    this.error = "notProvided";
  }

  public void clear() {
    super.clear();
    this.mode = null;
    this.probability = Float.NaN;
    this.intensity = null;
    this.rate = Float.NaN;
    this.dailyTotal = Float.NaN;
    this.snow.clear();
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    JsonHelper.putString(map, "mode", this.mode);
    JsonHelper.putDouble(map, "probability", this.probability);
    JsonHelper.putString(map, "intensity", this.intensity);
    JsonHelper.putDouble(map, "rate", this.rate);
    JsonHelper.putDouble(map, "daily_total", this.dailyTotal);
    // Snow is written only when it is provided and has a numeric level.
    if (this.snow.isProvided() && !Float.isNaN(this.snow.level)) {
      JsonHelper.putObject(map, "snow", this.snow.toJsonObject());
    }

  }

  /**
   * Any mode other than null or "no" counts, including modes that isPrecipitation does not
   * recognize.
   */
  public final boolean have() {
    String mode = this.mode;
    return mode != null && !Objects.equals(mode, "no");
  }

  public final boolean isHail() {
    return Objects.equals(this.mode, "hail");
  }

  public final boolean isPrecipitation() {
    return this.isRain() || this.isSnow() || this.isHail();
  }

  public final boolean isRain() {
    return Objects.equals(this.mode, "rain");
  }

  public final boolean isSnow() {
    return Objects.equals(this.mode, "snow");
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    // Only the string reads guard against a null object. The float and object reads pass it
    // straight to JsonHelper.
    this.mode = json != null ? JsonHelper.getString(json, "mode") : null;
    this.probability = JsonHelper.getFloat(json, "probability");
    this.intensity = json != null ? JsonHelper.getString(json, "intensity") : null;
    this.rate = JsonHelper.getFloat(json, "rate");
    this.dailyTotal = JsonHelper.getFloat(json, "daily_total");
    this.snow.reflectJson(JsonHelper.getObject(json, "snow"));
  }

  /**
   * Merges rather than replaces. mode is always overwritten, even with null. Other fields keep
   * their current value when the source has none. For example, if this holds rate 2.0 and p has
   * NaN, the result is still 2.0.
   */
  public final void setContent(Precipitation p) {
    super.setDataEntity(p);
    this.mode = p.mode;
    if (!Float.isNaN(p.probability)) {
      this.probability = p.probability;
    }

    String intensity = p.intensity;
    if (intensity != null) {
      this.intensity = intensity;
    }

    if (!Float.isNaN(p.rate)) {
      this.rate = p.rate;
    }

    if (!Float.isNaN(p.dailyTotal)) {
      this.dailyTotal = p.dailyTotal;
    }

    // Snow is copied in full, so a NaN level in the source overwrites the current level.
    this.snow.setContent(p.snow);
  }

  /**
   * Writes one line per field that is present. mode is always printed, even when null.
   */
  public String toString() {
    StringBuilder lines = new StringBuilder();
    lines.append("mode  ");
    lines.append(this.mode);
    lines.append("\n");
    if (!Float.isNaN(this.probability)) {
      lines.append("probability  ");
      lines.append(this.probability);
      lines.append("\n");
    }

    if (this.intensity != null) {
      lines.append("intensity  ");
      lines.append(this.intensity);
      lines.append("\n");
    }

    if (!Float.isNaN(this.rate)) {
      lines.append("rate  ");
      lines.append(this.rate);
      lines.append("\n");
    }

    if (!Float.isNaN(this.dailyTotal)) {
      lines.append("dailyTotal  ");
      lines.append(this.dailyTotal);
      lines.append("\n");
    }

    DataEntity snow = this.snow;
    if (snow.isProvided()) {
      lines.append("snow  ");
      lines.append(snow.toString());
    }

    String s = lines.toString();
    return s;
  }
}
