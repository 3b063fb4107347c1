/*
 * Checks the sky-position routines against worked reference values: the sun, a planet and a comet
 * at given dates, the moon as seen from a point on the Earth's surface, comet orbits on either
 * side of eccentricity 1, and Greenwich mean sidereal time. Each position comes back as a string
 * array whose entries 1 to 3 are read as an x, y, z direction and compared by the angle between it
 * and the expected direction. The tolerances, mostly 0.2 degree, leave room for the precession gap
 * named in the class comment.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;

import de.zalvidor.universe2goEN.global.Constants;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Published values: J. Meeus, Astronomical Algorithms (2nd ed.), examples 12.a, 25.a, 33.a, 33.b, 47.a.
// Meeus gives apparent places of date (1992); the app works in J2000, about 0.1 degree of precession away.
@RunWith(RobolectricTestRunner.class)
public class AstroCalculationsTest {

    /**
     * Clears every field first, so the result is 0h UT on that date; month is 1-based here and
     * shifted to Calendar's 0-based month.
     */
    private static Calendar utc(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    /**
     * Unit vector for right ascension and declination in degrees, with x towards RA 0, z towards
     * the pole.
     */
    private static double[] direction(double raDeg, double decDeg) {
        double ra = Math.toRadians(raDeg), dec = Math.toRadians(decDeg);
        return new double[]{Math.cos(ra) * Math.cos(dec), Math.sin(ra) * Math.cos(dec), Math.sin(dec)};
    }

    /**
     * The angle atan2(|a×b|, a·b) needs no unit vectors, so expected may be a raw vector in km (as
     * for the moon); it also stays accurate for tiny angles where acos would not.
     */
    private static void assertDirection(double[] expected, String[] values, double toleranceDeg) {
        double[] a = expected, b = direction(values);
        double cx = a[1] * b[2] - a[2] * b[1], cy = a[2] * b[0] - a[0] * b[2], cz = a[0] * b[1] - a[1] * b[0];
        double angle = Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), a[0] * b[0] + a[1] * b[1] + a[2] * b[2]);
        assertEquals(0, Math.toDegrees(angle), toleranceDeg);
    }

    @Test
    public void sunPlanetAndCometMatchPublishedPositions() {
        assertDirection(direction(198.38083, -7.78500), AstroCalculations.calculateSunPosition(utc(1992, 10, 13)), 0.2);
        assertDirection(direction(316.17273, -18.88801), AstroCalculations.calculatePlanetPosition(Constants.kVenus, utc(1992, 12, 20)), 0.2);
        // Encke: Meeus's result is referred to J2000
        String[] encke = {"2P", "0.8502196", "19901028.54502", "0.3308858", "186.23352", "334.75006", "11.94524", "11.5", "Encke"};
        String[] values = AstroCalculations.calculateCometPosition(encke, utc(1990, 10, 6));
        assertDirection(direction(158.558965, 19.158496), values, 0.02);
        // Entry 7 of the result carries the object type.
        assertEquals(Constants.kTypeComet, values[7]);
    }

    @Test
    public void moonIsSeenFromTheObserver() {
        // geocentric 134.688470, 13.768368 at 368409.7 km; observer on the equator with the Moon rising (hour angle -90 degrees)
        double[] moon = direction(134.688470, 13.768368);
        // Local sidereal time = RA − 90°, so the hour angle LST − RA is −90°: the moon sits on the
        // eastern horizon for an observer at latitude 0, longitude 0.
        float siderealTime = (float) Math.toRadians(134.688470 - 90);
        double[] expected = new double[3];
        // Topocentric vector = geocentric moon vector (368409.7 km) minus the observer's position
        // (6378.14 km towards RA = LST, declination 0); seen from the horizon this parallax is
        // close to a full degree, so the test shows the observer is subtracted.
        for (int i = 0; i < 3; i++) expected[i] = 368409.7 * moon[i] - 6378.14 * direction(134.688470 - 90, 0)[i];
        assertDirection(expected, AstroCalculations.calculateMoonPosition(siderealTime, new float[]{0f, 0f}, utc(1992, 4, 12)), 0.2);
    }

    @Test
    public void parabolicOrbitJoinsEllipticAndHyperbolic() {
        // e = 1.0 takes the parabolic branch; 0.99999 and 1.00001 take the elliptic and hyperbolic
        // branches, and all three must agree within 0.001°, so the formulas join without a jump.
        String[] parabolic = calculateComet("1.0");
        assertDirection(direction(parabolic), calculateComet("0.99999"), 0.001);
        assertDirection(direction(parabolic), calculateComet("1.00001"), 0.001);
    }

    private static String[] calculateComet(String eccentricity) {
        return AstroCalculations.calculateCometPosition(new String[]{"C", eccentricity, "2450917.9358", "1.487469", "100", "50", "30", "5", "C"}, utc(1998, 8, 5));
    }

    /**
     * Reads entries 1 to 3 of a position result as x, y, z.
     */
    private static double[] direction(String[] values) {
        return new double[]{Double.parseDouble(values[1]), Double.parseDouble(values[2]), Double.parseDouble(values[3])};
    }

    @Test
    public void siderealTimeUsesJulianDays() {
        // 1987 April 10, 0h UT: mean sidereal time at Greenwich 13h10m46.3668s
        assertEquals(197.693195, Math.toDegrees(Orientation.greenwichMeanSiderealTimeRAD(utc(1987, 4, 10))), 0.01);
    }
}
