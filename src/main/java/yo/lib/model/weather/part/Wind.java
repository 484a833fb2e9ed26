/*
 * Models wind as a speed, an optional gust speed and a direction, each a separate entity that
 * reads and writes its own JSON. reflectJson and fillMap move the three parts to and from the keys
 * speed, gusts and direction, and setContent copies them from another Wind. A new Wind starts with
 * error notProvided, and so does each of its parts.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;

import rs.lib.mp.json.JsonHelper;

public final class Wind extends DataEntity {
    public WindSpeed speed = new WindSpeed();
    public WindSpeed gustsSpeed = new WindSpeed();
    public WindDirection direction = new WindDirection();

    public Wind() {
        this.error = "notProvided";
    }

    @Override
    public void clear() {
        super.clear();
        this.speed.clear();
        this.gustsSpeed.clear();
        this.direction.clear();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonHelper.putObject(map, "speed", this.speed.toJsonObject());
        JsonHelper.putObject(map, "direction", this.direction.toJsonObject());
        if (this.gustsSpeed.isProvided()) {
            JsonHelper.putObject(map, "gusts", this.gustsSpeed.toJsonObject());
        }
    }

    @Override
    public void reflectJson(JsonObject jsonObject) {
        super.reflectJson(jsonObject);
        if (jsonObject == null) {
            return;
        }
        this.speed.reflectJson(JsonHelper.getObject(jsonObject, "speed"));
        // Cleared first, so a report without gusts does not keep a gust value from an earlier
        // read.
        this.gustsSpeed.clear();
        JsonObject object = JsonHelper.getObject(jsonObject, "gusts");
        if (object != null) {
            // Gusts may be given as a plain "speed" number or as a full speed object
            float f = JsonHelper.getFloat(object, "speed");
            // For example, gusts {"speed": 12} sets the value to 12 and clears the error; a NaN
            // result sends the whole object through WindSpeed.reflectJson instead.
            if (!Float.isNaN(f)) {
                this.gustsSpeed.setValue(f);
                this.gustsSpeed.error = null;
            } else {
                this.gustsSpeed.reflectJson(object);
            }
        }
        this.direction.reflectJson(JsonHelper.getObject(jsonObject, "direction"));
    }

    public final void setContent(Wind wind) {
        super.setDataEntity(wind);
        this.speed.setContent(wind.speed);
        // Gusts are copied with setNumber rather than WindSpeed.setContent, so the calm flag is
        // not copied for them.
        this.gustsSpeed.setNumber(wind.gustsSpeed);
        this.direction.setContent(wind.direction);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        WindSpeed windSpeed = this.speed;
        // Speeds are rounded to whole numbers for display, while gusts and direction are skipped
        // when their value is NaN.
        if (windSpeed.isProvided()) {
            sb.append("speed  ").append(kotlin.math.MathKt.roundToInt(windSpeed.getValue())).append("\n");
        }
        WindSpeed windSpeed2 = this.gustsSpeed;
        if (windSpeed2.isProvided() && !Float.isNaN(windSpeed2.getValue())) {
            sb.append("gustsSpeed  ").append(kotlin.math.MathKt.roundToInt(windSpeed2.getValue())).append("\n");
        }
        WindDirection windDirection = this.direction;
        if (windDirection.isProvided() && !Float.isNaN(windDirection.getValue())) {
            sb.append("direction  ").append(windDirection).append("\n");
        }
        return sb.toString();
    }
}
