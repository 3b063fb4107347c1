/*
 * Runs the first start against local HTTP servers and waits for the three downloads it triggers:
 * both expansion files, the comet list and the space station's orbital elements. Static flags left
 * by other tests are reset before the launcher starts, so the app sees a first start. waitFor
 * polls conditions while idling the main looper, because the results arrive on background threads
 * and are handed back through it. The last check locks the sky view onto the station and confirms
 * the view computes it among its satellites.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.expansion.zipfile.Helpers;
import com.sun.net.httpserver.HttpServer;

import de.zalvidor.universe2goEN.stubs.DownloadServer;
import de.zalvidor.universe2goEN.tools.DownloadHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The first start downloads the expansion files, the comets and the ISS elements from the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class DownloadsTest {

	/**
	 * Up to 3000 rounds of 20 ms, about a minute; each round runs pending main-looper work so
	 * finished downloads are delivered, and the final assert fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	// the ISS direction the app gives equals the one from the served elements
	private static boolean issFromServedElements() {
		String[] tle = DownloadServer.STATIONS.split("\n");
		float[] geo = Orientation.getGeoPosition(), raDec = new float[2];
		double[] expected = new double[2];
		AstroDataLoader.getISSPositionRaDec(raDec);
		new SatelliteCalculations().getISSPositionRaDec(new double[]{geo[0], geo[1], 0, 0}, expected, (tle[1] + tle[2]).toCharArray());
		// IEEEremainder wraps the RA difference into −π..π, so 6.28 and 0.00 count as equal; both
		// axes allow 0.01 rad.
		return Math.abs(Math.IEEEremainder(raDec[0] - expected[0], 2 * Math.PI)) < 0.01 && Math.abs(raDec[1] - expected[1]) < 0.01;
	}

	@Test
	public void firstStartDownloadsMediaCometsAndIss() throws Exception {
		Phone.prepare();
		// Port 0 lets the system pick a free port.
		HttpServer server = DownloadServer.start(0, "src/main/assets");
		DownloadServer.setPreferences(server);
		// Cleared so a helper or loading flag left by an earlier test cannot make the app skip the
		// download.
		AppDelegate.downloadHelper = null;
		AppDelegate.isLoadingMediaFiles = false;
		DownloadHelper.isLoading = false;
		AstroDataLoader.cometCount = 0;
		try {
			StartupViewController activity = Phone.start(StartupViewController.class);

			waitFor(() -> AppDelegate.hasValidMediafiles && !AppDelegate.isLoadingMediaFiles);
			String dir = Helpers.getObbSaveFilePath(AppDelegate.dataFilePath) + File.separator;
			// Exact byte counts show each expansion file was fetched whole.
			assertEquals(238525748L, new File(dir + Helpers.getExpansionAPKFileName(activity, true, 22)).length());
			assertEquals(77977324L, new File(dir + Helpers.getExpansionAPKFileName(activity, false, 32)).length());

			waitFor(() -> AstroDataLoader.cometCount == 4);
			assertEquals("COM_1", AstroDataLoader.getObjectID(AstroDataLoader.cometDataList[0]));

			waitFor(DownloadsTest::issFromServedElements);

			// the ISS is among the sky view's objects, named, where the served elements put it
			int iss = AstroDataLoader.getObjectIndexForSatelliteWithKey("ISS");
			assertEquals(iss, SkyCalc.issObjectIndex);
			assertEquals("International Space Station", AstroDataLoader.getLocalizedObjectName(iss));
			float[] raDec = new float[2], xyz = new float[3];
			AstroDataLoader.getISSPositionRaDec(raDec);
			UtilHelper.convert2RectangularV(raDec, xyz);
			Orientation.setStarmapMode(true);
			// Locks the view centre onto the station's direction, so it should fall inside what
			// the view computes.
			Orientation.getInstance(activity).setLockPointEquatorialXYZ(xyz[0], xyz[1], xyz[2], false);
			Orientation.getInstance(activity).updatePositionVariables();
			SkyCalc.getInstance();
			float[] f = AstroDataLoader.objectFloatData;
			waitFor(() -> {
				SkyCalc.calculatePositions();
				// Six floats per object, the first three a unit vector; a dot product above 0.9999
				// puts the computed position within about 0.8° of the locked direction.
				return f[iss * 6] * xyz[0] + f[iss * 6 + 1] * xyz[1] + f[iss * 6 + 2] * xyz[2] > 0.9999f;
			});
			boolean inView = false;
			// Looks through the calculator's satellite list for the station's object index.
			for (int k = 0; k < SkyCalc.satelliteCalcCount; k++) inView |= SkyCalc.objectIndexOfCalcIndex[SkyCalc.satelliteCalcDataList[k]] == iss;
			assertTrue(inView);
		} finally {
			// In finally, so the server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
