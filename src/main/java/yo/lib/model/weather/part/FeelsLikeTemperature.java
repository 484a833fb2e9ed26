/*
 * Computes an apparent temperature from shared temperature, humidity and wind entities. At 10 °C
 * or below it applies wind chill, at 20 °C or above it applies heat index, and in between it keeps
 * the plain temperature. A provided custom value overrides all of this, copying its own error and
 * source. validate resets the result first and leaves it "notProvided" when a needed input has an
 * error. safeValue still holds the raw temperature in that case.
 */
package yo.lib.model.weather.part;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.data.entity.DataEntity;
import app.data.entity.FloatEntity;

public final class FeelsLikeTemperature extends FloatEntity {
  public static final FeelsLikeTemperature.Companion Companion = new FeelsLikeTemperature.Companion((DefaultConstructorMarker)null);
  /**
   * Thresholds are in °C, km/h and percent. They are compared against converted inputs.
   */
  private static final float MAX_WIND_CHILL_TEM = 10.0F;
  private static final float MIN_HEAT_INDEX_TEM = 20.0F;
  private static final float MIN_HUMIDITY_PERCENT = 40.0F;
  private static final float MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8F;
  private final FloatEntity customValue;
  private final FloatEntity humidity;
  /**
   * Stays NaN until validate finds a usable temperature. After that it tracks the last value
   * computed.
   */
  public float safeValue = Float.NaN;
  private final FloatEntity temperature;
  private final Wind wind;

  public FeelsLikeTemperature(FloatEntity temperature, FloatEntity humidity, Wind wind) {
    super();
    this.temperature = temperature;
    this.humidity = humidity;
    this.wind = wind;
    this.customValue = new FloatEntity();
  }

  private final float computeHeatIndex() {
    float value = this.temperature.getValue();
    float humidityValue = this.humidity.getValue();
    // Humidity arrives as a fraction, so 0.45 becomes 45 for the percent threshold.
    float humidityPercent = humidityValue * 100f;
    if (value < MIN_HEAT_INDEX_TEM) {
      return value;
    } else if (humidityPercent < MIN_HUMIDITY_PERCENT) {
      return value;
    } else if (value < 27f) {
      double rhD = humidityValue;
      double tempD = value;
      float vaporPressure = (float)(rhD * 6.105 * Math.exp(17.27 * tempD / (237.7 + tempD)));
      double vaporPressureD = vaporPressure;
      return (float)(tempD * 0.567 + vaporPressureD * 0.393 + 3.94);
    } else {
      // Heat index regression, computed in Fahrenheit
      double t = value;
      // rh first holds the Fahrenheit offset 32, then the humidity percent. For example, 30 °C
      // becomes 86 °F before the regression runs.
      double rh = 32;
      t = (float)(t * 1.8 + rh);
      rh = humidityPercent;
      double heatIndex = t * 2.04901523 + -42.379 + 10.14333127 * rh - 0.22475541 * t * rh - Math.pow(10, -3) * 6.83783 * Math.pow(t, 2) - Math.pow(10, -2) * 5.481717 * Math.pow(rh, 2) + Math.pow(10, -3) * 1.22874 * Math.pow(t, 2) * rh + Math.pow(10, -4) * 8.5282 * t * Math.pow(rh, 2) - Math.pow(10, -6) * 1.99 * Math.pow(t, 2) * Math.pow(rh, 2);
      // Converts the Fahrenheit result back to Celsius.
      value = (float)heatIndex - 32;
      heatIndex = value;
      return (float)(heatIndex / 1.8);
    }
  }

  private final float computeWindChill() {
    float value = this.temperature.getValue();
    // Gusts take priority, and sustained speed is used only when the gust value is NaN.
    float gusts = this.wind.gustsSpeed.getValue();
    boolean noGusts = Float.isNaN(gusts);
    float speed = gusts;
    if (noGusts) {
      speed = this.wind.speed.getValue();
    }

    // m/s to km/h
    speed = Math.abs(speed);
    // For example, 5 m/s becomes 18 km/h.
    float kmPerSecond = speed / 1000f;
    speed = kmPerSecond * 3600f;
    if (value > MAX_WIND_CHILL_TEM) {
      return value;
    } else if (speed <= MIN_WIND_CHILL_WIND_SPEED_KPH) {
      return value;
    } else {
      double t = value;
      double chill = 0.6215;
      // For example, 0 °C with 18 km/h gives a speed factor of about 1.588 and a result of about
      // -4.9 °C.
      chill = t * chill + 13.12 - Math.pow(speed, 0.16) * 11.37;
      return (float)(chill + t * 0.3965 * Math.pow(speed, 0.16));
    }
  }

  public void clear() {
    super.clear();
    this.customValue.clear();
  }

  public final FloatEntity getCustomValue() {
    return this.customValue;
  }

  /**
   * Copies the numeric state and the custom override from another instance.
   */
  public final void setContent(FeelsLikeTemperature p) {
    super.setNumber(p);
    this.customValue.setNumber(p.customValue);
  }

  public final void validate() {
    // Resets the result so every early return leaves it NaN and "notProvided".
    this.setValue(Float.NaN);
    this.error = "notProvided";
    if (this.customValue.isProvided()) {
      this.setValue(this.customValue.getValue());
      DataEntity custom = this.customValue;
      this.error = custom.error;
      this.source = custom.source;
    } else if (this.temperature.error != null) {
      return;
    } else {
      float value = this.temperature.getValue();
      this.safeValue = value;
      // Only the wind speed error is checked here. Gust values are never validated.
      if (value <= MAX_WIND_CHILL_TEM) {
        if (this.wind.speed.error != null) {
          return;
        }

        value = this.computeWindChill();
      } else if (value >= MIN_HEAT_INDEX_TEM) {
        if (this.humidity.error != null) {
          return;
        }

        value = this.computeHeatIndex();
      }

      // Temperatures strictly between 10 and 20 reach this point with the raw temperature
      // unchanged.
      this.setValue(value);
      this.safeValue = value;
      this.error = null;
    }
  }

  /**
   * Has no members of its own beyond the constructors.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker p) {
      this();
    }
  }
}
