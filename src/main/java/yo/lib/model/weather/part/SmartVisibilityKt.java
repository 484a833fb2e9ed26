/*
 * Keeps the 2000 m default visibility for explicit mist types.
 */
package yo.lib.model.weather.part;

public final class SmartVisibilityKt {
  private static final float DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000.0F;
}
