package yo.lib.gl.ui.weather;

/**
 * The weather icons, numbered in the order of their drawables (weather_icons_color_large_00 ...).
 */
public final class WeatherIcon {
    /**
     * Each value is the index of its drawable, so renumbering one changes the picture it shows.
     */
    public static final int CLEAR = 0;
    public static final int CLEAR_NIGHT = 1;
    public static final int PARTLY_CLOUDY = 2;
    public static final int PARTLY_CLOUDY_NIGHT = 3;
    public static final int CLOUDY = 4;
    public static final int OVERCAST = 5;
    public static final int FOG = 6;
    public static final int RAIN = 7;
    public static final int SNOW = 8;
    public static final int THUNDERSTORM = 9;
    /** Weather that no icon shows, or no weather. */
    public static final int UNSUPPORTED = 10;

    private WeatherIcon() {
    }
}
