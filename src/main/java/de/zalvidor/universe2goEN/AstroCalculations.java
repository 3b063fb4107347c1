/*
 * Computes low-precision apparent positions of the Sun, Moon, planets and comets for a Calendar
 * instant and packs each into a String array of direction, distance, angular size and magnitude.
 * Planets and the Earth-Moon barycenter go through orbit, which takes Keplerian elements moved
 * along by their rates, solves Kepler's equation in kepler and places the body in the ecliptic
 * with position. The barycenter stands in for the Earth, so a geocentric vector is the body's
 * heliocentric vector minus the barycenter's. The Moon has its own mean elements and periodic
 * terms and is shifted to the observer, and comets solve elliptic, parabolic or hyperbolic motion
 * from the perihelion time. Vectors stay ecliptic and in AU until equatorial rotates them for
 * result, and isSunBelowHorizon reads AstroDataLoader.sunPosition, so that must already be set.
 */
package de.zalvidor.universe2goEN;

import de.zalvidor.universe2goEN.global.Constants;

import java.util.Calendar;

// Low-precision positions in the star data's frame (mean equator and equinox J2000):
// planets from E. M. Standish, "Keplerian Elements for Approximate Positions of the Major Planets" (table 1, 1800-2050),
// the Moon from P. Schlyter, "How to compute planetary positions".
public class AstroCalculations {

    private static final double AU_KM = 149597870.7;
    /**
     * Light years per AU; result multiplies the distance by it.
     */
    private static final double AU_LY = 1.58125074e-5;
    private static final double EARTH_RADIUS_KM = 6378.14;
    /**
     * Obliquity of the ecliptic at J2000; equatorial rotates about the x axis by this angle.
     */
    private static final double OBLIQUITY = Math.toRadians(23.4392911);
    /**
     * Gaussian gravitational constant in radians per day, so a body at a AU has a mean motion of
     * GAUSS_K / a^1.5 per day.
     */
    private static final double GAUSS_K = 0.01720209895;

    /**
     * The order is shared with the rows of ELEMENTS and PHYSICAL; a key not in this list gives
     * index -1 and an ArrayIndexOutOfBoundsException in calculatePlanetPosition.
     */
    private static final String[] PLANETS = {Constants.kMercury, Constants.kVenus, Constants.kMars, Constants.kJupiter,
            Constants.kSaturn, Constants.kUranus, Constants.kNeptune, Constants.kPluto};

    // a, e, I, L, longitude of perihelion, longitude of node; then their rates per Julian century
    private static final double[] EARTH_MOON_BARYCENTER = {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
            0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0};
    /**
     * Rows follow the PLANETS order; a is in AU and angles in degrees, so orbit converts them to
     * radians after applying the rates.
     */
    private static final double[][] ELEMENTS = {
            {0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
                    0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},
            {0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
                    0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418},
            {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
                    0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343},
            {5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
                    -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106},
            {9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
                    -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794},
            {19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
                    -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589},
            {30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
                    0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664},
            {39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
                    -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482}};

    // diameter km; magnitude = H + 5 log10(r * delta) + c1 * FV + c3 * FV^3 + c6 * FV^6 (FV phase angle in degrees)
    private static final double[][] PHYSICAL = {
            {4879, -0.36, 0.027, 0, 2.2e-13}, {12104, -4.34, 0.013, 4.2e-7, 0}, {6779, -1.51, 0.016, 0, 0},
            {139820, -9.25, 0.014, 0, 0}, {116460, -9.0, 0.044, 0, 0}, {50724, -7.15, 0.001, 0, 0},
            {49244, -6.90, 0.001, 0, 0}, {2377, -1.0, 0, 0, 0}};

    // the calendar's fields read as UT: Orientation.updateLocalSiderealTime removes the zone offset itself
    public static double julianDays(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1; hours, minutes and seconds become the day's
        // fraction, and milliseconds are dropped.
        return julianDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)
                + (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0 + calendar.get(Calendar.SECOND) / 3600.0) / 24.0);
    }

    /**
     * If month is 1 or 2, it is counted as month 13 or 14 of the year before. Example: year 2000,
     * month 1, day 1.5 becomes year 1999, month 13, and 2452653 + 428 + 1.5 + 2 - 19 + 4 - 1524.5
     * = 2451545.0.
     */
    private static double julianDays(int year, int month, double day) {
        if (month <= 2) {
            year--;
            month += 12;
        }
        // year / 100 and year / 400 are integer divisions, which carry the Gregorian leap-century
        // correction.
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - year / 100 + year / 400 - 1524.5;
    }

    public static String[] calculateSunPosition(Calendar calendar) {
        // The geocentric Sun is the barycenter's heliocentric vector reversed; -26.74 is its
        // magnitude at 1 AU, and the log term adds 5 log10 of the distance in AU.
        double[] sun = scale(orbit(EARTH_MOON_BARYCENTER, centuries(calendar)), -1);
        return result(Constants.kSun, equatorial(sun), 1392700, -26.74 + 5 * Math.log10(length(sun)), Constants.kTypePlanet, null);
    }

    /**
     * siderealTime and geoPosition[1], the latitude, are used as radians by sin and cos.
     */
    public static String[] calculateMoonPosition(float siderealTime, float[] geoPosition, Calendar calendar) {
        // d is the day count the Moon's elements below are given in, days() shifted by 1.5 days.
        double d = days(calendar) + 1.5;
        double node = Math.toRadians(125.1228 - 0.0529538083 * d);
        double perigee = Math.toRadians(318.0634 + 0.1643573223 * d);
        double mm = Math.toRadians(115.3654 + 13.0649929509 * d);
        double ms = Math.toRadians(356.0470 + 0.9856002585 * d);
        // Mean longitude of the Moon: node + argument of perigee + mean anomaly.
        double lm = node + perigee + mm;
        // Mean elongation: the subtracted term is the Sun's mean longitude, its mean anomaly ms
        // plus its perihelion longitude.
        double dd = lm - ms - Math.toRadians(282.9404 + 4.70935e-5 * d);
        // Argument of latitude, the mean longitude measured from the node.
        double f = lm - node;

        // The Moon's semi-major axis is given in Earth radii, so p[0] is in Earth radii until the
        // conversion below.
        double[] p = kepler(60.2666, 0.0549, mm);
        // The Moon's argument of latitude is the true anomaly plus the argument of perigee, on an
        // orbit inclined 5.1454 degrees.
        p = position(p[0], p[1] + perigee, node, Math.toRadians(5.1454));
        // The -3.82394e-5 * d term carries the ecliptic longitude to the J2000 frame of the star
        // data; the sine terms are periodic perturbations in degrees.
        double lon = Math.atan2(p[1], p[0]) + Math.toRadians(-3.82394e-5 * d
                - 1.274 * Math.sin(mm - 2 * dd) + 0.658 * Math.sin(2 * dd) - 0.186 * Math.sin(ms)
                - 0.059 * Math.sin(2 * mm - 2 * dd) - 0.057 * Math.sin(mm - 2 * dd + ms) + 0.053 * Math.sin(mm + 2 * dd)
                + 0.046 * Math.sin(2 * dd - ms) + 0.041 * Math.sin(mm - ms) - 0.035 * Math.sin(dd)
                - 0.031 * Math.sin(mm + ms) - 0.015 * Math.sin(2 * f - 2 * dd) + 0.011 * Math.sin(mm - 4 * dd));
        double lat = Math.atan2(p[2], Math.hypot(p[0], p[1])) + Math.toRadians(
                -0.173 * Math.sin(f - 2 * dd) - 0.055 * Math.sin(mm - f - 2 * dd) - 0.046 * Math.sin(mm + f - 2 * dd)
                + 0.033 * Math.sin(f + 2 * dd) + 0.017 * Math.sin(2 * mm + f));
        // The cosine terms correct the distance in Earth radii before it is converted to AU.
        double r = (length(p) - 0.58 * Math.cos(mm - 2 * dd) - 0.46 * Math.cos(2 * dd)) * EARTH_RADIUS_KM / AU_KM;

        double[] moon = {r * Math.cos(lon) * Math.cos(lat), r * Math.sin(lon) * Math.cos(lat), r * Math.sin(lat)};
        // The Sun's geocentric vector minus the Moon's is the vector from the Moon to the Sun.
        double[] moonToSun = subtract(scale(orbit(EARTH_MOON_BARYCENTER, centuries(calendar)), -1), moon);
        // The phase angle is measured at the Moon, between the directions to the Sun and to the
        // Earth.
        double phase = Math.toDegrees(angle(moonToSun, scale(moon, -1)));
        double magnitude = 0.23 + 5 * Math.log10(length(moonToSun) * r) + 0.026 * phase + 4.0e-9 * Math.pow(phase, 4);

        // topocentric: seen from the observer on the Earth's surface
        double rho = EARTH_RADIUS_KM / AU_KM;
        // Observer on a sphere of the Earth's equatorial radius, in equatorial coordinates, with
        // siderealTime as its angle from the equinox; subtracting it from the Moon's vector gives
        // the topocentric direction.
        double[] observer = {rho * Math.cos(geoPosition[1]) * Math.cos(siderealTime),
                rho * Math.cos(geoPosition[1]) * Math.sin(siderealTime), rho * Math.sin(geoPosition[1])};
        return result(Constants.kMoon, subtract(equatorial(moon), observer), 3474.8, magnitude, Constants.kTypeMoon, null);
    }

    public static String[] calculatePlanetPosition(String planetKey, Calendar calendar) {
        int index = java.util.Arrays.asList(PLANETS).indexOf(planetKey);
        // t is in Julian centuries, the unit of the element rates.
        double t = centuries(calendar);
        double[] helio = orbit(ELEMENTS[index], t);
        double[] geo = subtract(helio, orbit(EARTH_MOON_BARYCENTER, t));
        // The phase angle lies between the Sun-to-planet and Earth-to-planet vectors.
        double phase = Math.toDegrees(angle(helio, geo));
        double[] c = PHYSICAL[index];
        // The magnitude formula from PHYSICAL uses heliocentric distance r and geocentric distance
        // delta, both in AU, and the phase angle in degrees.
        double magnitude = c[1] + 5 * Math.log10(length(helio) * length(geo)) + c[2] * phase + c[3] * Math.pow(phase, 3) + c[4] * Math.pow(phase, 6);
        return result(planetKey, equatorial(geo), c[0], magnitude, Constants.kTypePlanet, null);
    }

    // fields of a comets.txt line: id, eccentricity, perihelion date, q (AU), argument of perihelion, node, inclination (degrees, J2000), magnitude, name
    public static String[] calculateCometPosition(String[] cometFields, Calendar calendar) {
        double e = Double.parseDouble(cometFields[1]);
        double q = Double.parseDouble(cometFields[3]);
        // days() + 2451545.0 is the current Julian day, so t is in days since perihelion and is
        // negative before it.
        double t = days(calendar) + 2451545.0 - perihelionJulianDays(cometFields[2].trim());
        double r;
        double v;
        // Near-parabolic orbits solve Barker's equation s³ + 3s = 2w for s = tan(v/2). The
        // cube-root form works because, with y³ = w + sqrt(w² + 1), (y - 1/y)³ + 3(y - 1/y) = y³ -
        // 1/y³ = 2w.
        if (Math.abs(e - 1) < 1e-8) {
            double w = 3 * GAUSS_K / Math.sqrt(2 * q * q * q) * t / 2;
            double y = Math.cbrt(w + Math.sqrt(w * w + 1));
            double s = y - 1 / y;
            v = 2 * Math.atan(s);
            r = q * (1 + s * s);
        } else {
            // |1 - e| keeps a positive for both ellipses and hyperbolas, so m has the sign of t.
            double a = q / Math.abs(1 - e);
            double m = GAUSS_K * t / Math.pow(a, 1.5);
            if (e < 1) {
                double[] p = kepler(a, e, m);
                r = p[0];
                v = p[1];
            } else {
                // This is Newton's method for the hyperbolic Kepler equation e sinh H - H = M,
                // from a logarithmic starting value. It runs at most 100 times or until a step
                // falls below 1e-12.
                double h = Math.signum(m) * Math.log(2 * Math.abs(m) / e + 1.8);
                for (int i = 0; i < 100; i++) {
                    double dh = (e * Math.sinh(h) - h - m) / (e * Math.cosh(h) - 1);
                    h -= dh;
                    if (Math.abs(dh) < 1e-12) break;
                }
                v = 2 * Math.atan(Math.sqrt((e + 1) / (e - 1)) * Math.tanh(h / 2));
                r = a * (e * Math.cosh(h) - 1);
            }
        }
        // The argument of latitude is the true anomaly plus the argument of perihelion from field
        // 4, with the node and inclination from fields 5 and 6.
        double[] helio = position(r, v + Math.toRadians(Double.parseDouble(cometFields[4])),
                Math.toRadians(Double.parseDouble(cometFields[5])), Math.toRadians(Double.parseDouble(cometFields[6])));
        double[] geo = subtract(helio, orbit(EARTH_MOON_BARYCENTER, centuries(calendar)));
        // Comet magnitude: the field-7 absolute magnitude + 5 log10 of the geocentric distance +
        // 10 log10 of the heliocentric distance.
        double magnitude = Double.parseDouble(cometFields[7]) + 5 * Math.log10(length(geo)) + 10 * Math.log10(r);
        String id = cometFields[0].trim();
        // A diameter of 0 gives an angular size of 0, and the strings use the comet's name and a
        // shared Comet.png.
        return result(id, equatorial(geo), 0, magnitude, Constants.kTypeComet, id + "|" + cometFields[8].trim() + "|Comet.png");
    }

    public static boolean isSunBelowHorizon() {
        return !Orientation.isEquatorialPositionAboveHorizon(AstroDataLoader.sunPosition);
    }

    // perihelion date as Julian day, YYYYMMDD.ddd or YYYY-MM-DD.ddd
    private static double perihelionJulianDays(String date) {
        // Splits on '-', '/' or spaces; a date with three parts is read as year, month and day
        // with a fraction.
        String[] parts = date.split("[-/ ]+");
        if (parts.length >= 3) {
            return julianDays(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Double.parseDouble(parts[2]));
        }
        double value = Double.parseDouble(date);
        // A single number below 1e7 is taken as a Julian day, as eight-digit YYYYMMDD values are
        // larger. Otherwise the last two digits before the point, with the fraction, are the day,
        // the two before them the month, and the rest the year.
        return value < 1e7 ? value : julianDays((int) (value / 10000), (int) (value / 100) % 100, value % 100);
    }

    // strings null: id, name key, image and audio named after the id
    private static String[] result(String id, double[] equatorial, double diameterKm, double magnitude, String type, String strings) {
        // The array holds id, the unit direction x, y, z, the distance in light years, the angular
        // diameter in arcminutes, the magnitude, the type and the '|'-joined strings. The size
        // uses a small-angle approximation, so the Moon at 384400 km gives 3474.8 / 384400 =
        // 0.00904 rad, which is 0.518 degrees or 31.1 arcminutes.
        double distance = length(equatorial);
        return new String[]{id, String.valueOf((float) (equatorial[0] / distance)), String.valueOf((float) (equatorial[1] / distance)),
                String.valueOf((float) (equatorial[2] / distance)), String.valueOf((float) (distance * AU_LY)),
                String.valueOf((float) Math.toDegrees(diameterKm / (distance * AU_KM)) * 60), String.valueOf((float) magnitude), type,
                strings != null ? strings : id + "|" + id + "|" + id + ".png|" + id + ".mp3"};
    }

    private static double days(Calendar calendar) {
        // getTimeInMillis is the UTC instant, unlike the fields julianDays reads. 946728000000 ms
        // is 10957.5 days after the Unix epoch (Julian day 2440587.5), so this counts days from
        // Julian day 2451545.0.
        return (calendar.getTimeInMillis() - 946728000000L) / 86400000.0;
    }

    private static double centuries(Calendar calendar) {
        return days(calendar) / 36525;
    }

    // heliocentric ecliptic J2000 position in AU from Standish's elements
    private static double[] orbit(double[] el, double t) {
        // The longitudes of perihelion and node move linearly with t.
        double perihelion = el[4] + el[10] * t;
        double node = el[5] + el[11] * t;
        // Mean anomaly = mean longitude - longitude of perihelion, and the argument of perihelion
        // = longitude of perihelion - node.
        double[] p = kepler(el[0] + el[6] * t, el[1] + el[7] * t, Math.toRadians(el[3] + el[9] * t - perihelion));
        return position(p[0], p[1] + Math.toRadians(perihelion - node), Math.toRadians(node), Math.toRadians(el[2] + el[8] * t));
    }

    // distance and true anomaly on an ellipse
    private static double[] kepler(double a, double e, double meanAnomaly) {
        // IEEEremainder brings the mean anomaly into [-π, π], and Newton's method on E - e sin E =
        // M starts from ±π with M's sign. It stops after 100 steps or a step below 1e-12.
        double m = Math.IEEEremainder(meanAnomaly, 2 * Math.PI);
        double ea = m < 0 ? -Math.PI : Math.PI;
        for (int i = 0; i < 100; i++) {
            double de = (ea - e * Math.sin(ea) - m) / (1 - e * Math.cos(ea));
            ea -= de;
            if (Math.abs(de) < 1e-12) break;
        }
        // Orbit-plane coordinates with the Sun at the origin, which give the distance and true
        // anomaly.
        double x = a * (Math.cos(ea) - e);
        double y = a * Math.sqrt(1 - e * e) * Math.sin(ea);
        return new double[]{Math.hypot(x, y), Math.atan2(y, x)};
    }

    // u: argument of latitude (true anomaly + argument of perihelion)
    private static double[] position(double r, double u, double node, double inclination) {
        // Rotates the orbit-plane point by u, the inclination and the node into ecliptic x, y, z.
        return new double[]{r * (Math.cos(node) * Math.cos(u) - Math.sin(node) * Math.sin(u) * Math.cos(inclination)),
                r * (Math.sin(node) * Math.cos(u) + Math.cos(node) * Math.sin(u) * Math.cos(inclination)),
                r * Math.sin(u) * Math.sin(inclination)};
    }

    private static double[] equatorial(double[] v) {
        // Rotation about the x axis, the equinox direction, by the obliquity, from ecliptic to
        // equatorial.
        return new double[]{v[0], v[1] * Math.cos(OBLIQUITY) - v[2] * Math.sin(OBLIQUITY), v[1] * Math.sin(OBLIQUITY) + v[2] * Math.cos(OBLIQUITY)};
    }

    private static double[] subtract(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] scale(double[] a, double f) {
        return new double[]{a[0] * f, a[1] * f, a[2] * f};
    }

    private static double length(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }

    private static double angle(double[] a, double[] b) {
        // Angle in radians between two vectors, from the normalised dot product.
        return Math.acos((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (length(a) * length(b)));
    }
}
