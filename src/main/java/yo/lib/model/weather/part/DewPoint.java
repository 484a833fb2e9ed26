/*
 * Derives a dew point in degrees Celsius, using the Magnus formula, from a temperature entity and
 * a humidity entity that it holds by reference. Call validate after both inputs are filled. It
 * leaves the error "notProvided" whenever either input carries an error.
 */
package yo.lib.model.weather.part;

import app.data.entity.FloatEntity;

public final class DewPoint extends FloatEntity {
  private final FloatEntity myHumidity;
  private final FloatEntity myTemperature;

  public DewPoint(FloatEntity temperature, FloatEntity humidity) {
    super();
    this.myTemperature = temperature;
    this.myHumidity = humidity;
  }

  // Magnus formula
  private final float computeDewPoint(float temperature, float humidity) {
    float a = 17.271f;
    float b = 237.7f;
    // Humidity is a fraction here, the same scale FeelsLikeTemperature multiplies by 100. For
    // example, 20 °C at 0.5 gives gamma 1.340 and alpha 0.647, so the dew point is about 9.3 °C.
    double gamma = a * temperature / (temperature + b);
    double logHumidity = Math.log(humidity);
    float alpha = (float)(gamma + logHumidity);
    return b * alpha / (a - alpha);
  }

  public final void validate() {
    this.error = "notProvided";
    if (this.myTemperature.error != null) {
      return;
    } else if (this.myHumidity.error != null) {
      return;
    } else {
      this.setValue(this.computeDewPoint(this.myTemperature.getValue(), this.myHumidity.getValue()));
      this.error = null;
      this.source = this.myTemperature.source;
    }
  }
}
