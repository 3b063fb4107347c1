/*
 * Finds the topocentric right ascension and declination of the ISS for the current system time.
 * predict4java computes the satellite's azimuth and elevation for the observer from the TLE,
 * spherical trigonometry turns them into hour angle and declination, and local mean sidereal time
 * turns the hour angle into right ascension. The returned flag is predict4java's above-horizon
 * test.
 */
package de.zalvidor.universe2goEN;

import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.SatPos;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;

import java.util.Date;

public class SatelliteCalculations {

    // observerGeodetic: [0] longitude, [1] latitude (radians); raDecOut: topocentric [0] RA, [1] Dec (radians)
    public boolean getISSPositionRaDec(double[] observerGeodetic, double[] raDecOut, char[] tle) {
        // The char array holds the two 69-character TLE lines back to back with no separator.
        String lines = new String(tle);
        TLE issTLE = new TLE(new String[]{"ISS (ZARYA)", lines.substring(0, 69), lines.substring(69, 138)});
        // predict4java takes latitude, longitude and height in degrees and metres, so the radians
        // are converted and the height is 0.
        GroundStationPosition observer = new GroundStationPosition(Math.toDegrees(observerGeodetic[1]), Math.toDegrees(observerGeodetic[0]), 0);

        Date now = new Date();
        SatPos satPos = SatelliteFactory.createSatellite(issTLE).getPosition(observer, now);

        // azimuth (from north over east) and elevation to hour angle and declination
        double latitude = observerGeodetic[1];
        double azimuth = satPos.getAzimuth();
        double elevation = satPos.getElevation();
        // The hour angle is positive to the west, from the azimuth measured from north over east;
        // predict4java gives the azimuth and elevation in radians.
        double hourAngle = Math.atan2(-Math.sin(azimuth) * Math.cos(elevation),
                Math.cos(latitude) * Math.sin(elevation) - Math.sin(latitude) * Math.cos(elevation) * Math.cos(azimuth));

        // local mean sidereal time (IAU 1982), UT taken as UTC
        double days = now.getTime() / 86400000.0 + 2440587.5 - 2451545.0;
        double centuries = days / 36525.0;
        double siderealTime = Math.toRadians(280.46061837 + 360.98564736629 * days
                + 0.000387933 * centuries * centuries - centuries * centuries * centuries / 38710000.0) + observerGeodetic[0];

        // Java's % keeps the sign of the dividend, so a negative result gets 2π added on the next
        // line.
        double rightAscension = (siderealTime - hourAngle) % (2 * Math.PI);
        raDecOut[0] = rightAscension < 0 ? rightAscension + 2 * Math.PI : rightAscension;
        raDecOut[1] = Math.asin(Math.sin(latitude) * Math.sin(elevation) + Math.cos(latitude) * Math.cos(elevation) * Math.cos(azimuth));

        return satPos.isAboveHorizon();
    }
}
