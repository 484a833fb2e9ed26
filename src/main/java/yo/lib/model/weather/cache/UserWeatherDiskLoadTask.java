/*
 * Loads user_weather.json from the weather cache into the manager's userWeather, accepting a
 * missing file instead of failing.
 */
package yo.lib.model.weather.cache;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonDownloadTask;

import yo.lib.model.weather.WeatherManager;

public final class UserWeatherDiskLoadTask extends JsonDownloadTask {
    public UserWeatherDiskLoadTask() {
        super("cache://weather/user_weather.json");
        setNoFileOk(true);
    }

    @Override
    protected void doJsonReady(JsonObject mpJson) {
        WeatherManager.Companion.geti().userWeather.readJson(mpJson);
    }
}
