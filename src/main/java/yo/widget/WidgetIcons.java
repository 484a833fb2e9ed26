package yo.widget;

import yo.app.R;

/**
 * The weather-icon drawables: their ids are consecutive, in the order of WeatherIcon, so an icon's
 * drawable is the first id plus its WeatherIcon number.
 */
public final class WidgetIcons {
    private WidgetIcons() {
    }

    /** The drawable of WeatherIcon 0 in the icon set; null is the one set there is. */
    public static int getBaseIconId(Object iconSet) {
        // The icon set is ignored: every set gives the same base.
        return R.drawable.weather_icons_color_large_00;
    }

    public static int getFirstResId(Object iconSet) {
        // This is the same id as getBaseIconId.
        return getBaseIconId(iconSet);
    }
}
