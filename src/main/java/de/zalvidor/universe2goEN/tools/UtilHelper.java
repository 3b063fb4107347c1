/*
 * Static helpers for null-tolerant string checks and number parsing, date parsing and day counts,
 * and parsing of right ascension and declination strings into degrees or radians. It also converts
 * between Cartesian vectors and spherical angles and wraps angles into one turn. The coordinate
 * parsers build on getIntFromString and getFloatFromString, so a malformed piece becomes 0 instead
 * of throwing.
 */
package de.zalvidor.universe2goEN.tools;

import de.zalvidor.universe2goEN.global.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class with various functions
 */
public class UtilHelper {


    /**
     * Returns true for null, for an empty string, and for a string made only of whitespace
     * characters.
     */
    static public boolean isBlank(String s) {
        if (s == null) return true;

        int length = s.length();
        if (length == 0) return true;

        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Null aware method to compare two strings
    static public boolean compare(String a, String b) {
        // Two nulls compare equal, and a null never equals a non-null string.
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    static public String getStringFromFloat(float number) {
        return String.valueOf(number);
    }

    static public String getStringFromInt(int number) {
        return String.valueOf(number);
    }

    /**
     * Blank input returns 0 without logging; other unparseable text is logged and also gives 0.
     */
    static public float getFloatFromString(String number) {
        if (isBlank(number)) {
        return 0.0f;}

        try {
            return  Float.parseFloat(number);
        } catch (Exception e){
            Rlog.e("UtilHelper", e);
        }
        return 0.0f;
    }

    /**
     * There is no blank check, so null, "" or " 5" throw inside the try and are logged before 0 is
     * returned.
     */
    static public int getIntFromString(String number) {
        try {
            return  Integer.parseInt(number);
        } catch (Exception e) {
            Rlog.e("UtilHelper", e);
        }

        return 0;
    }

    /**
     * Null input throws a NullPointerException.
     */
    static public int getStringLength(String s) {
        return s.length();
    }

    /**
     * Expects day-month-year and 24-hour time separated by dashes and colons; an unparseable
     * string is logged and the current time is returned.
     */
    public static Calendar getDateFromString(String dateInString) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.GERMAN);
        Date date = null;
        Calendar cal = Calendar.getInstance();

        try {
            date = formatter.parse(dateInString);
        } catch (ParseException e) {
            Rlog.e("getDateFromString", e);
        }
        if (date != null) {
            cal.setTime(date);
        }
        return cal;
    }

    // Helper function to calculate the days from the first to the second date
    public static long daysBetweenDates(Calendar calendarFrom, Calendar calendarTo) {
        if (calendarFrom == null || calendarTo == null) return 0;
        // Integer division truncates toward zero, so a 36-hour gap gives 1, a gap of minus 36
        // hours gives -1, and a 23-hour day gives 0.
        return  (calendarTo.getTimeInMillis() -  calendarFrom.getTimeInMillis()) / (1000 * 60 * 60 * 24) ;
    }



    // Helper function to get right ascension value from string:
    // Query Simbad returns: 23h02m43.1s
    // Query Wikisky: 23 02.718
    // Official: 16:41:41.24
    // Query Strasbourg.Fr: 5.64466667	47.23727778
    // Query with fragment ?:Dim +500000
    // Query home: 23h03m27.19 +76d51m07.2s
    // Query home manual: 19.2565 +9.231666
    public static float getRightAscensionRADValueFromString(String valueAsString) {
        // Parses to degrees first and then passes the value to MathHelper.toRadians.
        return MathHelper.toRadians( getRightAscensionValueFromString(valueAsString));
    }

    public static float getRightAscensionValueFromString(String valueAsString) {

        int indexHours = valueAsString.indexOf("h");
        int indexMinutes = valueAsString.indexOf("m");
        float result = 0.0f;

        // The 'h' and 'm' markers count only when found after the first character.
        if (indexMinutes > 0) {
            if ( indexHours > 0) {
                // Query Simbad returns: 23h02m43.1s
                String temp = valueAsString.substring(0, indexHours);
                int hours = getIntFromString(temp);
                temp = valueAsString.substring(indexHours+1);
                // The minutes text runs from after 'h' up to 'm'. For "23h02m43.1s", indexHours is
                // 2 and indexMinutes is 5, so "02m43.1s" is cut to its first 5-2-1 = 2 characters,
                // "02".
                temp = temp.substring(0, indexMinutes - indexHours - 1);
                int minutes = getIntFromString(temp);
                float seconds = 0.0f;
                int indexSeconds = 0;
                if (valueAsString.length() > indexMinutes) {
                    String rawSeconds = valueAsString.substring(indexMinutes + 1);
                    indexSeconds = rawSeconds.indexOf("s");
                    if (indexSeconds > -1) {
                        seconds = getFloatFromString(rawSeconds.substring(0, indexSeconds));
                    } else {
                        // Without the s char the whole rest is parsed as seconds
                        seconds = getFloatFromString(rawSeconds);
                    }
                }

                // One hour of right ascension is 15 degrees: the example gives (23 + 2/60 +
                // 43.1/3600) * 15 ≈ 345.68.
                result = (hours + minutes / 60.0f + seconds * 1.0f / 3600.0f) * 15.0f;

            } else {
                // Query Wikisky: 23 02.718
                result =  getFloatFromString(valueAsString)/60.0f;
            }
        } else if (indexHours > 0) {
            // Query Paris: 23h
            String temp = valueAsString.substring(0, indexHours);
            // For "5h30", hours is 5 and minutes is 30, giving (5 + 0.5) * 15 = 82.5; seconds are
            // always 0 in this branch.
            int hours = getIntFromString(temp);
            int minutes = 0;
            if (valueAsString.length() > indexHours + 1) {
                temp = valueAsString.substring(indexHours + 1);
                minutes = getIntFromString(temp);
            }

            int seconds = 0;

            result = (hours + minutes / 60.0f + seconds * 1.0f / 3600.0f) * 15.0f;

        } else {
            // Without markers, the whole string is read as decimal degrees, e.g. "5.64466667"
            // gives about 5.6447.
            result = getFloatFromString(valueAsString);
        }
        return result;
    }

    // Helper function to get declination from formula
    // Query Simbad returns:  +76d51m07.2s
    // Query Strasbourg: 47.23727778
    // Query wikisky  76Â°53.11
    // Query official returns everything in floats (degrees)
    // Query home manual: 9.231666
    public static float getDeclinationRADFromString(String valueAsString) {
        return MathHelper.toRadians( getDeclinationFromString( valueAsString));
    }

    /**
     * Splits on dots: three or more parts are read as degrees, minutes and seconds, and any parts
     * beyond three are ignored.
     */
    public static float getDeclinationFromString(String valueAsString) {
        String[] rawSeperated;
        rawSeperated = valueAsString.split("\\.");

        if (rawSeperated.length > 2) {
            float[] values = new float[3];
            values[0] = getFloatFromString(rawSeperated[0]);
            values[1] = getFloatFromString(rawSeperated[1]);
            values[2] = getFloatFromString(rawSeperated[2]);

            // The minutes and seconds take the sign of the degrees. "76.53.11" gives 76 + 53/60 +
            // 11/3600 ≈ 76.886, and "-12.30.00" gives -12.5.
            return values[0] > 0.0f ? values[0] + values[1] / 60.0f + values[2] / 3600.0f : values[0] - values[1] / 60.0f - values[2] / 3600.0f;

        } else if (rawSeperated.length > 1) {
            // one dot: decimal degrees, e.g. 47.23727778
            return getFloatFromString(valueAsString);
        } else {
            // With no dot, the string is plain degrees, e.g. "+45" gives 45.
            return getFloatFromString(valueAsString);
        }
    }



    // helper functions to convert between polar (RAD values) and x,y,z coordinates
    public static void convert2PolarV(float[] rectangular, float polar[]) {

        // Longitude comes from atan2(y, x) in (-π, π], and latitude from atan2(z, horizontal
        // length) in [-π/2, π/2]. The vector need not be unit length, so (0, 2, 0) gives (π/2, 0).
        polar[0] = MathHelper.atan2f(rectangular[1], rectangular[0]);
        polar[1] = MathHelper.atan2f(rectangular[2], MathHelper.sqrtf(rectangular[0]*rectangular[0] + rectangular[1]*rectangular[1]));

    }

    public static void convert2Polar(float x, float y, float z, float polar[]) {
        polar[0] = MathHelper.atan2f(y, x);
        polar[1] = MathHelper.atan2f(z, MathHelper.sqrtf(x*x + y*y));
    }


    /**
     * Like convert2Polar, but polar[2] also gets the vector length, so polar needs at least three
     * slots.
     */
    public static void convert2PolarWithDistance(float x, float y, float z,float polar[]) {
        polar[0] = MathHelper.atan2f(y, x);
        polar[1] = MathHelper.atan2f(z, MathHelper.sqrtf(x*x + y*y));
        polar[2] = MathHelper.sqrtf(x*x + y*y + z*z);
    }

    public static void convert2RaDecWithDistanceV(float[] rectangular, float[]polar) {
        // Right ascension is wrapped into [0, 2π) by truncAngleRAD: for (0, -1, 0), atan2 gives
        // -π/2, which becomes 3π/2.
        polar[0] = truncAngleRAD(MathHelper.atan2f(rectangular[1], rectangular[0]));
        polar[1] = MathHelper.atan2f(rectangular[2], MathHelper.sqrtf(rectangular[0]*rectangular[0] + rectangular[1]*rectangular[1]));
        polar[2] = MathHelper.sqrtf(rectangular[0] * rectangular[0] + rectangular[1] * rectangular[1] + rectangular[2]*rectangular[2]);
    }


    /**
     * Same as convert2RaDecWithDistanceV, but the first angle is left in (-π, π].
     */
    public static void convert2PolarWithDistanceV(float[] rectangular, float[]polar) {
        polar[0] = MathHelper.atan2f(rectangular[1], rectangular[0]);
        polar[1] = MathHelper.atan2f(rectangular[2], MathHelper.sqrtf(rectangular[0]*rectangular[0] + rectangular[1]*rectangular[1]));
        polar[2] = MathHelper.sqrtf(rectangular[0] * rectangular[0] + rectangular[1] * rectangular[1] + rectangular[2]*rectangular[2]);
    }

    public static void convert2PolarFS(float[] rectangular, float polar[]) {
        polar[0] = MathHelper.atan2f(rectangular[1], rectangular[0]);
        // The elevation sign is flipped, so (0, 0, 1) gives -π/2.
        polar[1] = -MathHelper.atan2f(rectangular[2], MathHelper.sqrtf(rectangular[0]*rectangular[0] + rectangular[1]*rectangular[1]));
    }

    /**
     * Gives the unit vector for the angles in polar[0] and polar[1]: (0, 0) maps to (1, 0, 0), and
     * (π/2, 0) maps to (0, 1, 0).
     */
    public static void convert2RectangularV(float polar[], float rectangular[]) {
        rectangular[0] = MathHelper.cosf(polar[0]) * MathHelper.cosf(polar[1]);
        rectangular[1] = MathHelper.sinf(polar[0]) * MathHelper.cosf(polar[1]);
        rectangular[2] = MathHelper.sinf(polar[1]);
    }

    public static void convert2Rectangular(float rightAscension, float declination, float rectangular[]) {
        rectangular[0] = MathHelper.cosf(rightAscension) * MathHelper.cosf(declination);
        rectangular[1] = MathHelper.sinf(rightAscension) * MathHelper.cosf(declination);
        rectangular[2] = MathHelper.sinf(declination);
    }

    public static void convert2RectangularWithDistanceV(float polar[], float rectangular[]) {

        // Same as convert2RectangularV, with each component scaled by the distance in polar[2].
        rectangular[0] = polar[2] * MathHelper.cosf(polar[0]) * MathHelper.cosf(polar[1]);
        rectangular[1] = polar[2] * MathHelper.sinf(polar[0]) * MathHelper.cosf(polar[1]);
        rectangular[2] = polar[2] * MathHelper.sinf(polar[1]);
    }

// Helper function to calculate azimuth angle delta
    public static float deltaAzimuthRAD(float angle1, float angle2) {
        // Each bound is corrected once, which is enough when both angles lie in [0, 2π). For
        // angle1 = 3.0 and angle2 = -3.0, the difference 6.0 exceeds π and becomes 6.0 - 2π ≈
        // -0.283.
        float deltaAzimuth = angle1 - angle2;

        if (deltaAzimuth > Constants.M_PI) {
            deltaAzimuth = deltaAzimuth - Constants.M_2PI;
        }

        if (deltaAzimuth < -Constants.M_PI) {
            deltaAzimuth = deltaAzimuth + Constants.M_2PI;
        }

        return deltaAzimuth;
    }

    // Helper function truncate angle, angle is expected to be in degrees
    public static float truncAngle(float angle) {
        // The int cast truncates toward zero, so whole turns are removed first and negatives are
        // then raised by one turn. 725 gives 5, -30 gives 330, and -370 becomes -10 and then 350.
        float newAngle = angle - ((int)((angle/360.0f)))* 360.0f;
        return  newAngle < 0.0f ? newAngle + 360.0f : newAngle;
    }

    // Helper function truncate angle, angle is expected to be in rad
    public static float truncAngleRAD(float angle) {
        // Same as truncAngle in radians: -π/2 has no whole turn to remove and is then raised to
        // 3π/2.
        float newAngle = angle - ((int)((angle/Constants.M_2PI)))* 2.0f* Constants.M_PI;
        return  newAngle < 0.0 ? newAngle + Constants.M_2PI : newAngle;
    }


}
