package yo.lib.gl.ui.weather;

import yo.lib.model.weather.MomentWeather;
import yo.lib.model.weather.part.WeatherSky;

/**
 * Picks the WeatherIcon of a weather: a thunderstorm, snow, rain (or hail) or fog first, else the
 * clouds, with a night icon for a clear or partly cloudy night sky.
 */
public final class WeatherIconPicker {
    /**
     * isNight matters only for clear and partly cloudy skies; the other icons have no night form.
     */
    public int pickForDayTime(MomentWeather weather, boolean isNight) {
        // Without weather, nothing else is read.
        if (!weather.have) return WeatherIcon.UNSUPPORTED;
        WeatherSky sky = weather.sky;
        if (sky.thunderstorm.have()) return WeatherIcon.THUNDERSTORM;
        if (sky.precipitation.isSnow()) return WeatherIcon.SNOW;
        // Snow is tested first, so snowy precipitation never reaches RAIN.
        if (sky.precipitation.isPrecipitation()) return WeatherIcon.RAIN;
        if (sky.mist.type != null) return WeatherIcon.FOG;
        String clouds = sky.clouds.getValue();
        if ("clear".equals(clouds)) return isNight ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR;
        if ("fair".equals(clouds) || "partlyCloudy".equals(clouds)) {
            return isNight ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY;
        }
        if ("mostlyCloudy".equals(clouds)) return WeatherIcon.CLOUDY;
        if ("overcast".equals(clouds)) return WeatherIcon.OVERCAST;
        // equals on the constant lets a null or unknown cloud value fall through to here.
        return WeatherIcon.UNSUPPORTED;
    }
}
