/*
 * Models the sky part of a weather report as cloud cover, a description, precipitation, mist and
 * thunderstorm, each its own data entity. reflectJson fills these parts from JSON, fillMap writes
 * them back, and setContent copies another WeatherSky part by part. cloudsNext and
 * cloudsTransitionPhase move only through setContent and the setter, because the JSON methods
 * neither read nor write them. getOvercastTransitionPhase blends the current and next cloud values
 * with that phase into one overcast weight.
 */
package yo.lib.model.weather.part;

import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.data.entity.DataEntity;
import app.data.entity.StringEntity;

import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.text.TextUtil;

public final class WeatherSky extends DataEntity {
    /**
     * Progress from clouds toward cloudsNext; 0 means no transition is under way, and clear resets
     * it to 0.
     */
    private float cloudsTransitionPhase;
    public SkyDescription description = new SkyDescription();
    public StringEntity clouds = new StringEntity();
    public StringEntity cloudsNext = new StringEntity();
    public Precipitation precipitation = new Precipitation();
    public Mist mist = new Mist();
    public Thunderstorm thunderstorm = new Thunderstorm();

    @Override
    public void clear() {
        super.clear();
        this.description.clear();
        this.clouds.clear();
        this.cloudsNext.clear();
        this.cloudsTransitionPhase = 0.0f;
        this.precipitation.clear();
        this.mist.clear();
        this.thunderstorm.clear();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonHelper.putObject(map, "description", this.description.toJsonObject());
        JsonHelper.putObject(map, "clouds", this.clouds.toJsonObject());
        JsonHelper.putObject(map, "precipitation", this.precipitation.toJsonObject());
        // Mist is written only when it is provided and its type is set, and thunderstorm only when
        // it is provided and have() is true, so absent parts leave no key in the map.
        if (this.mist.isProvided()) {
            Mist mist = this.mist;
            if (mist.type != null) {
                JsonHelper.putObject(map, "mist", mist.toJsonObject());
            }
        }
        if (this.thunderstorm.isProvided() && this.thunderstorm.have()) {
            JsonHelper.putObject(map, "thunderstorm", this.thunderstorm.toJsonObject());
        }
    }

    public final float getCloudsTransitionPhase() {
        return this.cloudsTransitionPhase;
    }

    /**
     * With phase 0 the result is 1 if clouds is overcast, else 0. Otherwise an overcast cloudsNext
     * gives the phase itself (0.3 stays 0.3), an overcast current value alone gives 1 - phase (0.3
     * becomes 0.7), and neither gives 0.
     */
    public final float getOvercastTransitionPhase() {
        String str = this.clouds.getValue();
        String str2 = this.cloudsNext.getValue();
        boolean overcast = Objects.equals(str, "overcast");
        boolean overcast2 = Objects.equals(str2, "overcast");
        float f = this.cloudsTransitionPhase;
        return f == 0.0f ? overcast ? 1.0f : 0.0f : (overcast || overcast2) ? overcast2 ? f : 1 - f : 0.0f;
    }

    public final boolean isOvercast() {
        return Objects.equals(this.clouds.getValue(), "overcast");
    }

    @Override
    public void reflectJson(JsonObject jsonObject) {
        super.reflectJson(jsonObject);
        this.description.reflectJson(JsonHelper.getObject(jsonObject, "description"));
        this.clouds.reflectJson(JsonHelper.getObject(jsonObject, "clouds"));
        // A clouds value of "2" is refused with a RuntimeException, which stops the read before
        // precipitation, mist and thunderstorm are touched.
        if (Objects.equals("2", this.clouds.getValue())) {
            throw new RuntimeException("unexpected clouds value, value=" + this.clouds.getValue());
        }
        this.precipitation.reflectJson(JsonHelper.getObject(jsonObject, "precipitation"));
        this.mist.reflectJson(JsonHelper.getObject(jsonObject, "mist"));
        this.thunderstorm.reflectJson(JsonHelper.getObject(jsonObject, "thunderstorm"));
        // Runs after clouds was read, so a thunderstorm always leaves clouds as overcast whatever
        // the JSON said.
        if (this.thunderstorm.have()) {
            this.clouds.setValue("overcast");
        }
    }

    public final void setCloudsTransitionPhase(float f) {
        this.cloudsTransitionPhase = f;
    }

    public final void setContent(WeatherSky weatherSky) {
        // The error is set to null rather than copied from the source.
        this.error = null;
        this.description.setContent(weatherSky.description);
        this.clouds.setString(weatherSky.clouds);
        this.cloudsNext.setString(weatherSky.cloudsNext);
        this.cloudsTransitionPhase = weatherSky.cloudsTransitionPhase;
        this.precipitation.setContent(weatherSky.precipitation);
        this.mist.setContent(weatherSky.mist);
        this.thunderstorm.setContent(weatherSky.thunderstorm);
    }

    @Override
    public String toString() {
        // Only provided parts are listed, one per line, and precipitation gets its own indented
        // block; cloudsNext and the phase never appear.
        StringBuilder sb = new StringBuilder();
        DataEntity dataEntity = this.description;
        if (dataEntity.isProvided()) {
            sb.append("description  ").append(dataEntity).append("\n");
        }
        DataEntity dataEntity2 = this.clouds;
        if (dataEntity2.isProvided()) {
            sb.append("clouds  ").append(dataEntity2).append("\n");
        }
        DataEntity dataEntity3 = this.precipitation;
        if (dataEntity3.isProvided()) {
            sb.append("precipitation \n").append(TextUtil.indent(dataEntity3.toString())).append("\n");
        }
        DataEntity dataEntity4 = this.mist;
        if (dataEntity4.isProvided()) {
            sb.append("mist  ").append(dataEntity4.toString()).append("\n");
        }
        DataEntity dataEntity5 = this.thunderstorm;
        if (dataEntity5.isProvided()) {
            sb.append("thunderstorm  ").append(dataEntity5.toString()).append("\n");
        }
        return sb.toString();
    }
}
