package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.vending.expansion.zipfile.Helpers;
import com.sun.net.httpserver.HttpServer;

import de.zalvidor.universe2goEN.stubs.DownloadServer;
import de.zalvidor.universe2goEN.tools.DownloadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The three downloads from the stand-in servers on a free local port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class DownloadsTest {

	private HttpServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startStandIn() throws Exception {
		Phone.prepare();
		server = DownloadServer.start(0, "src/main/assets");
		DownloadServer.setPreferences(server);
		AppDelegate.dataFilePath = app.getFilesDir().getPath();
	}

	@After
	public void stopStandIn() {
		server.stop(0);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void firstStartDownloadsBothExpansionFiles() throws Exception {
		AppDelegate.downloadHelper = null;
		AppDelegate.isLoadingMediaFiles = false;
		DownloadHelper.isLoading = false;
		StartupViewController activity = Phone.start(StartupViewController.class);
		assertTrue(AppDelegate.isLoadingMediaFiles);
		waitFor(() -> !AppDelegate.isLoadingMediaFiles);
		assertTrue(AppDelegate.hasValidMediafiles);
		String dir = Helpers.getObbSaveFilePath(AppDelegate.dataFilePath) + File.separator;
		assertEquals(238525748L, new File(dir + Helpers.getExpansionAPKFileName(activity, true, 22)).length());
		assertEquals(77977324L, new File(dir + Helpers.getExpansionAPKFileName(activity, false, 32)).length());
	}

	@Test
	public void downloadedCometsAppearInTheCometList() throws Exception {
		AstroDataLoader astroData = new AstroDataLoader(app);
		astroData.readAstroFilesToMemory(app);
		AstroDataLoader.cometCount = 0;
		astroData.loadCometDataFile();
		waitFor(() -> AstroDataLoader.cometCount > 0);
		assertEquals(4, AstroDataLoader.cometCount);
		assertEquals("COM_1", AstroDataLoader.getObjectID(AstroDataLoader.cometDataList[0]));
	}

	@Test
	public void downloadedStationsGiveTheIssItsPosition() throws Exception {
		Orientation.getGeoPosition()[0] = 0.2f;
		Orientation.getGeoPosition()[1] = 0.9f;
		new AstroDataLoader(app).loadSatelliteDataFile();
		String[] tle = DownloadServer.STATIONS.split("\n");
		float[] raDec = new float[2];
		double[] expected = new double[2];
		BooleanSupplier sameAsServed = () -> {
			AstroDataLoader.getISSPositionRaDec(raDec);
			new SatelliteCalculations().getISSPositionRaDec(new double[]{0.2f, 0.9f, 0, 0}, expected, (tle[1] + tle[2]).toCharArray());
			return Math.abs(Math.IEEEremainder(raDec[0] - expected[0], 2 * Math.PI)) < 0.01 && Math.abs(raDec[1] - expected[1]) < 0.01;
		};
		waitFor(sameAsServed);
		assertTrue(sameAsServed.getAsBoolean());
	}
}
