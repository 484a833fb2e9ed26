package yo.lib.gl.ui.weather

import yo.lib.model.weather.MomentWeather

/**
 * Picks the weather icon of a moment: thunderstorm, then precipitation by its kind and intensity,
 * then the clouds, with the night's icon for a clear or partly cloudy sky.
 */
class WeatherIconPicker {
    fun pickForDayTime(weather: MomentWeather, isNight: Boolean): Int {
        val sky = weather.sky
        val precipitation = sky.precipitation
        if (sky.thunderstorm.have()) return WeatherIcon.THUNDERSTORM
        if (precipitation.isSnow) return WeatherIcon.SNOW
        if (precipitation.isPrecipitation) {
            return when (precipitation.intensity) {
                "light" -> WeatherIcon.LIGHT_RAIN
                "heavy" -> WeatherIcon.HEAVY_RAIN
                else -> WeatherIcon.RAIN
            }
        }
        return when (sky.clouds.value) {
            "clear", "fair" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
            "partlyCloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
            "mostlyCloudy" -> WeatherIcon.MOSTLY_CLOUDY
            "overcast" -> WeatherIcon.OVERCAST
            else -> WeatherIcon.UNSUPPORTED
        }
    }
}
