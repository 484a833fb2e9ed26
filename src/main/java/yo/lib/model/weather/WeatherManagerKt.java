package yo.lib.model.weather;

/**
 * Name of the weather cache directory.
 */
public final class WeatherManagerKt {
    public static final String CACHE_DIR_PATH = "weather";
}
