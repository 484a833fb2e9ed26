/*
 * Stores visibility as a string that is either "unlimited" or a number parsed into distance.
 * setDistance and setUnlimited keep isUnlimited, distance and error consistent with each other.
 * resolveDistance maps unlimited to the same 50000 figure that SmartVisibility uses for
 * interpolation.
 */
package yo.lib.model.weather.part;

import java.util.Objects;

import kotlinx.serialization.json.JsonObject;

import app.data.entity.StringEntity;

public class Visibility extends StringEntity {
  private float distance = Float.NaN;
  private boolean isUnlimited;

  public void clear() {
    super.clear();
    // Order matters here. Clearing unlimited sets the error to null, and the following
    // setDistance(NaN) restores "notProvided".
    this.setUnlimited(false);
    this.setDistance(Float.NaN);
  }

  public final float getDistance() {
    return this.distance;
  }

  /**
   * Only "notProvided" counts as absent. Any other error value still reads as provided.
   */
  public boolean isProvided() {
    return !Objects.equals(this.error, "notProvided");
  }

  public final boolean isUnlimited() {
    return this.isUnlimited;
  }

  /**
   * For example, "1500" yields distance 1500 with no error. Text that does not parse marks the
   * entity "notProvided".
   */
  public void reflectJson(JsonObject json) {
    super.reflectJson(json);
    this.setDistance(Float.NaN);
    this.setUnlimited(false);
    String value = this.getValue();
    if (value == null) {
      this.error = "notProvided";
    } else if (Objects.equals("unlimited", value)) {
      this.setUnlimited(true);
    } else {
      try {
        this.setDistance(Float.parseFloat(value));
      } catch (NumberFormatException e) {
        this.error = "notProvided";
      }
    }

  }

  public final float resolveDistance() {
    float result;
    if (this.isUnlimited) {
      result = 50000.0F;
    } else {
      result = this.distance;
    }

    return result;
  }

  public final void set(Visibility visibility) {
    super.setString(visibility);
    this.setUnlimited(visibility.isUnlimited);
    this.setDistance(visibility.distance);
  }

  public final void setDistance(float distance) {
    // NaN never equals itself, so setting NaN always runs this body. A real number clears the
    // unlimited flag.
    if (this.distance != distance) {
      this.distance = distance;
      if (!Float.isNaN(distance)) {
        this.setUnlimited(false);
      }

      String newError;
      if (Float.isNaN(this.distance) && !this.isUnlimited) {
        newError = "notProvided";
      } else {
        newError = null;
      }

      this.error = newError;
    }
  }

  public final void setUnlimited(boolean isUnlimited) {
    // Turning the flag on writes "unlimited" as the string and clears the distance. The nested
    // setDistance(NaN) sees the flag already set, so the error ends null. Turning it off leaves
    // the string unchanged.
    if (this.isUnlimited != isUnlimited) {
      this.isUnlimited = isUnlimited;
      if (isUnlimited) {
        super.setValue("unlimited");
        this.setDistance(Float.NaN);
      }

      this.error = null;
    }
  }
}
