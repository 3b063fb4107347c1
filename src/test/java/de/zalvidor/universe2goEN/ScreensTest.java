/*
 * Each test resets the phone with Phone.prepare and then drives one startup path. The movie screen
 * is built directly, and the launcher is started through Phone.start. LoadFiles runs against a
 * local HTTP server that serves src/main/assets. Downloads run as AsyncTasks, so load polls until
 * the task reports FINISHED before anything is checked.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.expansion.zipfile.Helpers;
import com.sun.net.httpserver.HttpServer;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.stubs.DownloadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The launcher, the intro movie and the downloads when the user pauses, denies or the files were moved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class ScreensTest {

	@Test
	public void introMovieGoesOnToTheSkyViewAfterAPause() {
		Phone.prepare();
		// Built directly with an explicit intent, not through Phone.start, so no earlier screen is
		// involved.
		ActivityController<MovieViewController> movie = Robolectric.buildActivity(MovieViewController.class,
				new Intent(RuntimeEnvironment.getApplication(), MovieViewController.class)).setup();
		movie.pause().resume();  // the screen goes off and on again
		// Thirteen seconds of real time pass while the main looper is idled in 50 ms steps; the
		// shadow media player gives every clip 2000 ms. Phone.next then looks for the sky view
		// among the started intents, and a null result would mean the movie never went on to it.
		Phone.run(13000);
		assertNotNull(Phone.next(DrawSkyViewController.class));
	}

	@Test
	public void deniedLocationIsNotAskedForAgainAtEveryResume() {
		Phone.prepare();
		Application context = RuntimeEnvironment.getApplication();
		// Denied before the launcher starts, so its start asks for fine location and the request
		// is recorded.
		shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		StartupViewController launcher = Phone.start(StartupViewController.class);
		ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
		assertNotNull(asked);
		// the user taps "Deny"; the launcher pauses for the request and resumes after it, twice
		for (int i = 0; i < 2; i++) {
			launcher.onPause();
			launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[]{PackageManager.PERMISSION_DENIED});
			launcher.onResume();
		}
		// The recorded request must be the very same object as the first, so neither resume made a
		// new request.
		assertSame(asked, shadowOf(launcher).getLastRequestedPermission());
	}

	@Test
	public void mediaFilesMovedFromTheLegacyPlaceAreValid() throws Exception {
		Phone.prepare();
		Application context = RuntimeEnvironment.getApplication();
		// Starts from a known value of this static flag.
		AppDelegate.isLoadingMediaFiles = false;
		String obb = Helpers.getObbSaveFilePath(context.getFilesDir().toString());
		String legacy = Helpers.getLegacyObbSaveFilePath(context);
		new File(obb).mkdirs();
		new File(legacy).mkdirs();
		// the main file is already in place, the patch file still lies at the legacy place
		try (RandomAccessFile main = new RandomAccessFile(obb + File.separator + Helpers.getExpansionAPKFileName(context, true, 22), "rw");
			 RandomAccessFile patch = new RandomAccessFile(legacy + File.separator + Helpers.getExpansionAPKFileName(context, false, 32), "rw")) {
			// Only the lengths are set; both files hold nothing but zero bytes.
			main.setLength(238525748L);
			patch.setLength(77977324L);
		}
		Phone.start(StartupViewController.class);
		// The patch file must now sit in the obb folder with its length unchanged.
		assertEquals(77977324L, new File(obb + File.separator + Helpers.getExpansionAPKFileName(context, false, 32)).length());
		assertTrue(AppDelegate.hasValidMediafiles);
	}

	@Test
	public void fileLoadedWithoutDelegateEndsQuietly() throws Exception {
		Phone.prepare();
		// Port 0 lets the server bind any free port, which is read back through getAddress.
		HttpServer server = DownloadServer.start(0, "src/main/assets");
		try {
			File stations = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.kSatelliteStationsDataFilename);
			// The shared instance is used with no delegate set; the download must still finish and
			// write the whole stations file.
			LoadFiles loader = LoadFiles.getInstance(RuntimeEnvironment.getApplication());
			load(loader, "http://127.0.0.1:" + server.getAddress().getPort() + "/NORAD/elements/"
					+ Constants.kSatelliteStationsDataFilename, stations.toString());
			assertEquals(DownloadServer.STATIONS.length(), stations.length());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedFileLoadIsNotReportedAsLoaded() throws Exception {
		Phone.prepare();
		HttpServer server = DownloadServer.start(0, "src/main/assets");
		try {
			List<String> loaded = new ArrayList<>();
			// A fresh instance, with a delegate that records each filename reported as loaded.
			LoadFiles loader = new LoadFiles(RuntimeEnvironment.getApplication());
			loader.setDelegate(new LoadFiles.LoadFilesCallback() {
				public void onDidLoadFile(String filename) { loaded.add(filename); }
				public void onDidUpdateLoadStatus(String filename, long bytesRead) { }
			});
			load(loader, "http://127.0.0.1:" + server.getAddress().getPort() + "/data/out/missing.txt",
					new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.txt").toString());
			// The missing file must not lead to any onDidLoadFile call.
			assertEquals(new ArrayList<String>(), loaded);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 s. Idling the main looper each round lets the work
	 * the task posts to the main thread run. The final assertion makes a timeout fail instead of
	 * going unnoticed.
	 */
	private static void load(LoadFiles loader, String url, String localPath) throws InterruptedException {
		loader.execute(url, localPath);
		for (int i = 0; i < 500 && loader.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(AsyncTask.Status.FINISHED, loader.getStatus());
	}
}
