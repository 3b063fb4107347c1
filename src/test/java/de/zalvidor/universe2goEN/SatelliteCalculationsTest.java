/*
 * Checks the direction and visibility that AstroDataLoader reports for the ISS against an
 * independent geometric reckoning. A stations file holding one element set is written into the
 * data path and handed to onDidLoadFile as if it had been downloaded. predict4java gives the ISS
 * sub-point at the current time. Two observers are then placed, one close to that sub-point and
 * one at its antipode.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.SatPos;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;

import de.zalvidor.universe2goEN.global.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SatelliteCalculationsTest {

    private static final String LINE2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.49815391428567";

    @Test
    public void issDirectionAndVisibilityFromDownloadedStationsFile() throws Exception {
        // ISS elements with today's epoch, so SGP4 runs close to it
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The epoch is the current two-digit year and the day of the year padded to three digits
        // (day 7 becomes 007), at .5 of the day, so propagation stays within about a day of the
        // epoch.
        String line1 = String.format(Locale.US, "1 25544U 98067A   %02d%03d.50000000  .00016717  00000-0  10270-3 0  9993",
                utc.get(Calendar.YEAR) % 100, utc.get(Calendar.DAY_OF_YEAR));
        Context app = RuntimeEnvironment.getApplication();
        AppDelegate.dataFilePath = app.getFilesDir().getPath();
        File stations = new File(AppDelegate.dataFilePath, Constants.kSatelliteStationsDataFilename);
        Files.write(stations.toPath(), ("ISS (ZARYA)             \n" + line1 + "\n" + LINE2 + "\n").getBytes());
        AstroDataLoader.getInstance(app).onDidLoadFile(stations.getPath());

        SatPos iss = SatelliteFactory.createSatellite(new TLE(new String[]{"ISS", line1, LINE2}))
                .getPosition(new GroundStationPosition(0, 0, 0), new Date());
        // An observer 0.14 rad (about 8 degrees) north and 0.09 rad east of the sub-point must see
        // the ISS above the horizon; the antipodal observer must not.
        checkFromObserver(iss, iss.getLatitude() + 0.14, iss.getLongitude() + 0.09, true);
        checkFromObserver(iss, -iss.getLatitude(), iss.getLongitude() + Math.PI, false);
    }

    private void checkFromObserver(SatPos iss, double latitude, double longitude, boolean visible) {
        // The observer is set by writing into the array that getGeoPosition returns: index 0 takes
        // longitude and index 1 latitude, both in radians.
        Orientation.getGeoPosition()[0] = (float) longitude;
        Orientation.getGeoPosition()[1] = (float) latitude;
        float[] raDec = new float[2];
        assertEquals(visible, AstroDataLoader.getISSPositionRaDec(raDec));

        // observer-to-ISS vector on the WGS-84 ellipsoid, turned from Earth-fixed to equatorial by the sidereal angle
        double[] s = earthFixed(iss.getLatitude(), iss.getLongitude(), iss.getAltitude());
        double[] o = earthFixed(latitude, longitude, 0);
        double dx = s[0] - o[0], dy = s[1] - o[1], dz = s[2] - o[2];
        // Theta minus the sub-point longitude gives the Greenwich angle that turns the Earth-fixed
        // direction into right ascension.
        double greenwichSiderealTime = iss.getTheta() - iss.getLongitude();
        // IEEEremainder wraps the right-ascension difference into -π..π, so 6.28 and 0.00 count as
        // equal; 0.002 rad is about 0.11 degree.
        assertEquals(0, Math.IEEEremainder(Math.atan2(dy, dx) + greenwichSiderealTime - raDec[0], 2 * Math.PI), 0.002);
        assertEquals(Math.atan2(dz, Math.hypot(dx, dy)), raDec[1], 0.002);
    }

    private static double[] earthFixed(double latitude, double longitude, double heightKm) {
        // n is the prime-vertical radius for an equatorial radius of 6378.137 km and squared
        // eccentricity e2. At latitude 0, n is 6378.137, so a sea-level point at longitude 0 maps
        // to (6378.137, 0, 0).
        double e2 = 0.00669438, n = 6378.137 / Math.sqrt(1 - e2 * Math.sin(latitude) * Math.sin(latitude));
        return new double[]{(n + heightKm) * Math.cos(latitude) * Math.cos(longitude),
                (n + heightKm) * Math.cos(latitude) * Math.sin(longitude), (n * (1 - e2) + heightKm) * Math.sin(latitude)};
    }
}
