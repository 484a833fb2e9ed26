/*
 * Adds a no_translate flag to a sky description string. The flag defaults to false and is written
 * with false passed as its default value. setContent copies the flag along with the string, and
 * clear resets it to false.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.StringEntity;

import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.util.StringBooleans;

public final class SkyDescription extends StringEntity {
  private boolean noTranslate;

  public void clear() {
    super.clear();
    this.noTranslate = false;
  }

  public void fillMap(Map<String, JsonElement> map) {
    super.fillMap(map);
    JsonHelper.putBoolean(map, "no_translate", this.noTranslate, false);
  }

  public final boolean getNoTranslate() {
    return this.noTranslate;
  }

  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    boolean value;
    if (json != null) {
      // The flag is read as a string and parsed with StringBooleans. A null object yields false.
      value = StringBooleans.instance.parse(JsonHelper.getString(json, "no_translate"));
    } else {
      value = false;
    }

    this.noTranslate = value;
  }

  public final void setContent(SkyDescription d) {
    super.setString(d);
    this.noTranslate = d.noTranslate;
  }

  public final void setNoTranslate(boolean noTranslate) {
    this.noTranslate = noTranslate;
  }

  public String toString() {
    // The flag follows the base text after a single space.
    StringBuilder b = new StringBuilder(super.toString());
    b.append(' ');
    b.append(this.noTranslate);
    String s = b.toString();
    return s;
  }
}
