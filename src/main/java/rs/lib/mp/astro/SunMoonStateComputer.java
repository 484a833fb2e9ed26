package rs.lib.mp.astro;

import rs.lib.mp.geo.EarthPosition;

/**
 * Computes the sun and moon state for a time and a place with the low-precision formulas of the
 * Astronomical Almanac (sun, about 0.01 degree) and the main terms of the lunar theory (moon,
 * about 1 degree). The state is computed anew on each setter once both are known.
 */
public class SunMoonStateComputer {
    /** 2000-01-01T12:00Z, the J2000.0 epoch, in epoch ms. */
    private static final long J2000 = 946728000000L;

    public final SunMoonState state = new SunMoonState();
    private long time;
    private EarthPosition earthPosition;

    public void setTime(long time) {
        this.time = time;
        compute();
    }

    public void setEarthPosition(EarthPosition earthPosition) {
        this.earthPosition = earthPosition;
        compute();
    }

    private void compute() {
        // A time of 0 counts as unset, so nothing is computed for that instant.
        if (earthPosition == null || time == 0) return;
        // d counts days since J2000: 2000-01-02T12:00Z gives 1.0.
        double d = (time - J2000) / 86400000.0;
        double obliquity = Math.toRadians(23.439 - 0.0000004 * d);

        // Angles are not reduced to 0..360; sin, cos and atan2 take any size.
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        // The sun's mean longitude plus the equation of centre, built from its mean anomaly g.
        double sunLon = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        // The sun's ecliptic latitude is taken as 0.
        place(state.sunPosition, sunLon, 0, obliquity, d);

        double meanLon = Math.toRadians(218.316 + 13.176396 * d);
        double anomaly = Math.toRadians(134.963 + 13.064993 * d);
        double node = Math.toRadians(93.272 + 13.229350 * d);
        // Only the largest term of the moon's longitude, hence the error of about a degree.
        double moonLon = meanLon + Math.toRadians(6.289) * Math.sin(anomaly);
        double moonLat = Math.toRadians(5.128) * Math.sin(node);
        place(state.moonPosition, moonLon, moonLat, obliquity, d);

        // Elongation over a full turn: with the moon 90 degrees ahead of the sun this gives 0.25.
        double phase = Math.toDegrees(moonLon - sunLon) / 360;
        // floor keeps the phase in 0..1 when the difference is negative: -0.25 becomes 0.75.
        state.moonPhase = (float) (phase - Math.floor(phase));
        state.moonGrows = state.moonPhase < 0.5f;
    }

    /** Ecliptic longitude and latitude to azimuth and elevation at the place. */
    private void place(SunMoonState.Position position, double lon, double lat, double obliquity, double d) {
        // atan2 keeps right ascension in the right quadrant.
        double ra = Math.atan2(Math.sin(lon) * Math.cos(obliquity) - Math.tan(lat) * Math.sin(obliquity), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(obliquity) + Math.cos(lat) * Math.sin(obliquity) * Math.sin(lon));
        // Local sidereal time; an east longitude is positive and adds to it.
        double siderealTime = Math.toRadians(280.16 + 360.9856235 * d + earthPosition.longitude);
        double hourAngle = siderealTime - ra;
        double phi = Math.toRadians(earthPosition.latitude);
        double elevation = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(hourAngle));
        // This azimuth is measured from the south.
        double azimuth = Math.atan2(Math.sin(hourAngle), Math.cos(hourAngle) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
        position.elevation = (float) Math.toDegrees(elevation);
        // atan2 gives -180..180, so +180 turns it to a bearing from north in 0..360, and % 360
        // maps 360 to 0.
        position.azimuth = (float) ((Math.toDegrees(azimuth) + 180) % 360);
    }
}
