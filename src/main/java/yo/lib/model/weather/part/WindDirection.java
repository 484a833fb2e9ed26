/*
 * Represents wind direction as a float entity plus a variable flag, which is read, written and
 * copied together with the number and reset to false by clear.
 */
package yo.lib.model.weather.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.FloatEntity;

import rs.lib.mp.json.JsonHelper;

public final class WindDirection extends FloatEntity {
    public boolean variable;

    public WindDirection() {
        this.error = "notProvided";
    }

    @Override
    public void clear() {
        super.clear();
        this.variable = false;
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonHelper.putBoolean(map, "variable", this.variable, false);
    }

    @Override
    public void reflectJson(JsonObject jsonObject) {
        super.reflectJson(jsonObject);
        // A null object or a missing variable key both leave the flag false.
        this.variable = jsonObject != null && JsonHelper.getBooleanOr(jsonObject, "variable", false);
    }

    public final void setContent(WindDirection windDirection) {
        super.setNumber(windDirection);
        this.variable = windDirection.variable;
    }
}
