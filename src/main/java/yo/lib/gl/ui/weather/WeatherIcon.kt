package yo.lib.gl.ui.weather

/**
 * Weather icon indexes; drawable weather_icons_color_large_NN shows index NN (see WidgetIcons).
 */
object WeatherIcon {
    const val UNSUPPORTED = 0
    const val CLEAR = 1
    const val CLEAR_NIGHT = 2
    const val PARTLY_CLOUDY = 3
    const val PARTLY_CLOUDY_NIGHT = 4
    const val MOSTLY_CLOUDY = 5
    const val OVERCAST = 6
    const val THUNDERSTORM = 7
    const val SNOW = 8
    const val LIGHT_RAIN = 9
    const val RAIN = 10
    const val HEAVY_RAIN = 11
}
