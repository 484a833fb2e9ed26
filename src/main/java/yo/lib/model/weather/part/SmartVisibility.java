/*
 * A Visibility whose validate chooses a distance in a fixed order. An interpolated value comes
 * first. Next comes the raw reading, capped at 4500 m when the sky is mostly cloudy. Last is an
 * estimate from the sky's precipitation, then its mist, then its clouds. When none applies, the
 * result is unlimited. setSky must be called before validate or getSky, otherwise Kotlin's
 * uninitialized-property exception is thrown.
 */
package yo.lib.model.weather.part;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class SmartVisibility extends Visibility {
  /**
   * Filled only by interpolate. Once it is provided, it takes precedence over everything in
   * validate.
   */
  private Visibility interpolated;
  public Visibility raw;
  public WeatherSky sky;

  public SmartVisibility() {
    Visibility raw = new Visibility();
    this.raw = raw;
    // clear leaves each inner Visibility "notProvided", because setDistance(NaN) always runs and
    // NaN never equals itself.
    raw.clear();
    this.error = "notProvided";
    this.interpolated = new Visibility();
    this.interpolated.clear();
  }

  /**
   * A sky with an error gives NaN, which validate turns into unlimited. For example, fog with no
   * precipitation intensity yields 500.
   */
  private final float autoVisibility() {
    WeatherSky sky = this.sky;
    if (sky == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sky");
      throw null;
    } else if (sky.error != null) {
      return Float.NaN;
    } else {
      float visibility = this.findPrecipitationVisibility();
      if (!Float.isNaN(visibility)) {
        return visibility;
      } else {
        visibility = this.findExplicitMistVisibility();
        if (!Float.isNaN(visibility)) {
          return visibility;
        } else {
          sky = this.sky;
          if (sky == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sky");
            throw null;
          } else {
            String clouds = sky.clouds.getValue();
            // The other cloud values give NaN, which means unlimited.
            if (Objects.equals("mostlyCloudy", clouds)) {
              return 4500.0F;
            } else {
              return Objects.equals("overcast", clouds) ? 8000.0F : Float.NaN;
            }
          }
        }
      }
    }
  }

  private final float findExplicitMistVisibility() {
    WeatherSky sky = this.sky;
    if (sky == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sky");
    } else {
      Mist mist = sky.mist;
      String type = mist.type;
      if (type != null) {
        if (Objects.equals(type, "fog")) {
          return 500.0F;
        }

        // Every mist type other than fog yields 2000.
        return type == "haze" ? 2000.0F : 2000.0F;
      }
    }

    return Float.NaN;
  }

  private final float findPrecipitationVisibility() {
    WeatherSky sky = this.sky;
    if (sky == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sky");
    } else {
      Precipitation precipitation = sky.precipitation;
      String mode = precipitation.mode;
      // A null mode still goes on to check the intensity.
      if (Objects.equals("no", mode)) {
        return Float.NaN;
      }

      String intensity = precipitation.intensity;
      if (intensity != null) {
        // String switch on "heavy", "light" and "regular"
        int hashCode = intensity.hashCode();
        if (hashCode != 99152071) {
          if (hashCode != 102970646) {
            if (hashCode == 1086463900 && intensity.equals("regular")) {
              return 4000.0F;
            }
          } else if (intensity.equals("light")) {
            return 8000.0F;
          }
        } else if (intensity.equals("heavy")) {
          return Objects.equals("rain", mode) ? 1000.0F : 1000.0F;
        }
      }
    }

    return Float.NaN;
  }

  public void clear() {
    super.clear();
    this.raw.clear();
    this.interpolated.clear();
  }

  public final WeatherSky getSky() {
    WeatherSky sky = this.sky;
    if (sky == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sky");
    }

    return sky;
  }

  /**
   * Blends linearly from this visibility toward n2 by the factor k, treating unlimited as 50000
   * unless both sides are unlimited. For example, 4000 toward unlimited with k 0.5 gives 27000.
   * When both are unlimited, validate is not called.
   */
  public final void interpolate(SmartVisibility n2, float k) {
    float distance = this.getDistance();
    float distance2 = n2.getDistance();
    if (this.isUnlimited() && n2.isUnlimited()) {
      this.interpolated.setUnlimited(true);
    } else {
      if (this.isUnlimited()) {
        distance = 50000.0F;
      }

      if (n2.isUnlimited()) {
        distance2 = 50000.0F;
      }

      this.interpolated.setDistance(distance + k * (distance2 - distance));
      this.validate();
    }
  }

  /**
   * Copies the inner raw and interpolated states as well as the visible value.
   */
  public final void set(SmartVisibility visibility) {
    super.set(visibility);
    this.interpolated.set(visibility.interpolated);
    this.raw.set(visibility.raw);
  }

  public final void setSky(WeatherSky sky) {
    this.sky = sky;
  }

  public final void validate() {
    if (this.interpolated.isProvided()) {
      this.set(this.interpolated);
    } else {
      float distance;
      if (this.raw.isProvided()) {
        WeatherSky sky = this.sky;
        if (sky == null) {
          Intrinsics.throwUninitializedPropertyAccessException("sky");
        }

        if (Objects.equals("mostlyCloudy", sky.clouds.getValue())) {
          distance = this.raw.getDistance();
          // A NaN raw distance becomes 4500. For example, a raw 10000 becomes 4500, while a raw
          // 3000 stays 3000.
          distance = Float.isNaN(distance) ? 4500.0F : Math.min(distance, 4500.0F);
          this.setDistance(distance);
        } else {
          this.set(this.raw);
        }
      } else {
        distance = this.autoVisibility();
        if (Float.isNaN(distance)) {
          this.setUnlimited(true);
        } else {
          this.setDistance(distance);
        }
      }
    }
  }
}
