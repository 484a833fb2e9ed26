package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;

import rs.lib.mp.json.JsonHelper;

/**
 * Wind speed, gusts and direction. Starts with error set to "notProvided".
 */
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
        // On null input only the base state is updated, and the speed, gusts and direction keep
        // their previous values.
        if (jsonObject == null) {
            return;
        }
        this.speed.reflectJson(JsonHelper.getObject(jsonObject, "speed"));
        // Gusts are cleared first, so a missing "gusts" key leaves no stale gust value from an
        // earlier read.
        this.gustsSpeed.clear();
        JsonObject gustsJson = JsonHelper.getObject(jsonObject, "gusts");
        if (gustsJson != null) {
            // Gusts may be given as a plain "speed" number or as a full speed object
            float speed = JsonHelper.getFloat(gustsJson, "speed");
            if (!Float.isNaN(speed)) {
                this.gustsSpeed.setValue(speed);
                // The short numeric form has no error field of its own, so the error is reset here
                // by hand.
                this.gustsSpeed.error = null;
            } else {
                this.gustsSpeed.reflectJson(gustsJson);
            }
        }
        this.direction.reflectJson(JsonHelper.getObject(jsonObject, "direction"));
    }

    /**
     * Gusts are copied with setNumber, while speed and direction use their own setContent.
     */
    public final void setContent(Wind wind) {
        super.setDataEntity(wind);
        this.speed.setContent(wind.speed);
        this.gustsSpeed.setNumber(wind.gustsSpeed);
        this.direction.setContent(wind.direction);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.speed.isProvided()) {
            sb.append("speed  ").append(kotlin.math.MathKt.roundToInt(this.speed.getValue())).append("\n");
        }
        // NaN speeds and directions are left out of the text.
        if (this.gustsSpeed.isProvided() && !Float.isNaN(this.gustsSpeed.getValue())) {
            sb.append("gustsSpeed  ").append(kotlin.math.MathKt.roundToInt(this.gustsSpeed.getValue())).append("\n");
        }
        if (this.direction.isProvided() && !Float.isNaN(this.direction.getValue())) {
            sb.append("direction  ").append(this.direction).append("\n");
        }
        return sb.toString();
    }
}
