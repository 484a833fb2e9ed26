package yo.widget

import yo.app.R

/**
 * The weather icons of the app's views: a run of drawables with consecutive ids, one for each
 * WeatherIcon index, so that an icon's id is the first id plus its index.
 */
object WidgetIcons {
    /** The id of icon 0 of the icon set; null is the app's one set. */
    @JvmStatic
    fun getFirstResId(iconSet: String?): Int = R.drawable.weather_icons_color_large_00

    @JvmStatic
    fun getBaseIconId(iconSet: String?): Int = getFirstResId(iconSet)
}
