package rs.lib.mp.astro;

/**
 * Where the sun and the moon stand in the sky of a place at a moment, and the moon's phase.
 */
public class SunMoonState {
    /**
     * Final objects that SunMoonStateComputer updates in place; a held reference sees later
     * values.
     */
    public final Position sunPosition = new Position();
    public final Position moonPosition = new Position();
    /** Part of the lunar month gone since new moon, 0..1: 0.5 is full moon. */
    public float moonPhase;
    /** The moon waxes (from new moon to full moon). */
    public boolean moonGrows;

    /** Horizontal coordinates in degrees: azimuth from north through east, elevation above the horizon. */
    public static class Position {
        public float azimuth;
        public float elevation;

        @Override
        public String toString() {
            return "azimuth=" + azimuth + "\nelevation=" + elevation;
        }
    }
}
