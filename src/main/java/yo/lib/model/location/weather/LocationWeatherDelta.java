package yo.lib.model.location.weather;

/**
 * Which parts of a location's weather changed.
 */
public class LocationWeatherDelta {
    public boolean current;
    public boolean forecast;
}
