/*
 * Runs the app by hand rather than asserting anything. It prepares the phone, points the app's
 * download settings at a local HTTP server on a free port, launches StartupViewController and
 * gives it one location fix. It then runs the app for a set time, printing each new toast. At the
 * end it draws the window into a PNG and prints the texts left on screen.
 */
package de.zalvidor.universe2goEN;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.zalvidor.universe2goEN.stubs.DownloadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The README's start command: the launcher on a Robolectric phone with the stand-in servers, a speech engine, the
 *  permissions granted and one location fix (Berlin); a screenshot and the visible texts. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1136dp-h640dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.prepare();
		DownloadServer.setPreferences(DownloadServer.start(0, "src/main/assets"));
		StartupViewController activity = Phone.start(StartupViewController.class);
		Phone.locate(52.52, 13.40);
		System.out.println("Speech available (hasSpeech): " + AppDelegate.hasSpeech);
		float[] geo = Orientation.getGeoPosition();
		// geo[1] is printed as north and geo[0] as east, both converted from radians, so the fix
		// 52.52, 13.40 prints "52.52 N 13.40 E".
		System.out.printf("Position: %.2f N %.2f E%n", Math.toDegrees(geo[1]), Math.toDegrees(geo[0]));
		String toast = null;
		// The "seconds" system property sets the length, default 20, times ten passes of
		// Phone.run(100): 200 passes by default.
		for (long s = Long.getLong("seconds", 20) * 10; s > 0; s--) {
			Phone.run(100);
			// A toast is printed only when its text differs from the last one printed, so one that
			// stays latest is printed once.
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
				toast = ShadowToast.getTextOfLatestToast();
				System.out.println("Toast: " + toast);
			}
		}
		View screen = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must be laid out by now.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		Phone.visibleTexts(screen, texts);
		System.out.println("Screenshot: " + file.getAbsolutePath());
		System.out.println("Visible texts: " + texts);
	}
}
