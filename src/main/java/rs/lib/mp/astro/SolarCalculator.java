package rs.lib.mp.astro;

import rs.lib.mp.geo.EarthPosition;

/**
 * The sun's place in the sky of a place at a time, from SunMoonStateComputer.
 */
public class SolarCalculator {
    private final SunMoonStateComputer computer = new SunMoonStateComputer();

    public void setTime(long time) {
        // The computer computes only once both time and position are set, so either may come
        // first.
        computer.setTime(time);
    }

    public Horizontal computeSunPosition(EarthPosition position) {
        computer.setEarthPosition(position);
        // The Horizontal holds a copy of the elevation, so later calls do not change it.
        return new Horizontal(computer.state.sunPosition.elevation);
    }

    /** Altitude in degrees above the horizon; below 0 the sun is down. */
    public static class Horizontal {
        public final double altitude;

        public Horizontal(double altitude) {
            this.altitude = altitude;
        }
    }
}
