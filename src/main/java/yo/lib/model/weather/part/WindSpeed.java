/*
 * Represents wind speed as a float entity plus a calm flag, where a calm reading forces the speed
 * to zero.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.FloatEntity;

import rs.lib.mp.json.JsonHelper;

public final class WindSpeed extends FloatEntity {
    public boolean calm;

    public WindSpeed() {
        this.error = "notProvided";
    }

    @Override
    public void clear() {
        super.clear();
        this.calm = false;
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonHelper.putBoolean(map, "calm", this.calm, false);
    }

    @Override
    public void reflectJson(JsonObject jsonObject) {
        super.reflectJson(jsonObject);
        // Reset first, so a reading without calm never keeps the flag from a previous read; when
        // calm is true, any number read by the superclass is replaced by 0.
        this.calm = false;
        if (jsonObject != null && JsonHelper.getBooleanOr(jsonObject, "calm", false)) {
            this.calm = true;
            setValue(0.0f);
        }
    }

    public final void setContent(WindSpeed windSpeed) {
        super.setNumber(windSpeed);
        this.calm = windSpeed.calm;
    }
}
