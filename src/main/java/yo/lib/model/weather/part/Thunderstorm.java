/*
 * Records whether a thunderstorm occurs, along with a rate that is NaN when absent. It starts out
 * "notProvided". setHave clears the error while setRate does not, so marking presence is what
 * makes the entity provided.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;

import rs.lib.mp.json.JsonHelper;

public final class Thunderstorm extends DataEntity {
  private boolean have;
  private float rate;

  public Thunderstorm() {
    this.rate = Float.NaN;
    this.error = "notProvided";
  }

  public void clear() {
    super.clear();
    this.have = false;
    this.rate = Float.NaN;
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    JsonHelper.putBoolean(map, "have", this.have, false);
    JsonHelper.putDouble(map, "rate", this.rate);
  }

  public final float getRate() {
    return this.rate;
  }

  public final boolean have() {
    return this.have;
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    // A null object means no storm. A present object missing the "have" key reads as a storm,
    // because the default passed is true.
    this.have = false;
    if (json != null) {
      this.have = JsonHelper.getBooleanOr(json, "have", true);
    }

    this.rate = JsonHelper.getFloat(json, "rate");
  }

  public final void setContent(Thunderstorm p) {
    super.setDataEntity(p);
    this.have = p.have();
    this.rate = p.rate;
  }

  /**
   * Clears the error, so even setHave(false) makes the entity provided.
   */
  public final void setHave(boolean have) {
    this.error = null;
    this.have = have;
  }

  public final void setRate(float rate) {
    this.rate = rate;
  }

  public String toString() {
    StringBuilder text = new StringBuilder();
    text.append("have=");
    text.append(this.have());
    if (!Float.isNaN(this.rate)) {
      text.append(", rate=");
      text.append(this.rate);
    }

    String s = text.toString();
    return s;
  }
}
