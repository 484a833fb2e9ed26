/*
 * Holds a private constant for the calm wind speed, which is zero.
 */
package yo.lib.model.weather.part;

public final class WindSpeedKt {
    private static final float SPEED_CALM = 0.0f;
}
