/*
 * Tests three helpers. DownloadHelper must report nothing for failed downloads. SpeechHelper must
 * pair each queued speech with its key. UtilHelper must parse coordinates from text.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import de.zalvidor.universe2goEN.tools.DownloadHelper;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The helpers in tools: downloads, speech, coordinates given as text. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void failedDownloadIsNotReportedAsLoaded() throws Exception {
		// AsyncTask work runs on the calling thread, so each download has finished once the main
		// looper is idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free loopback port, read back for the URLs below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("missing.zip")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// A length of 0 means a body of unknown length, which here stops after ten bytes.
			exchange.sendResponseHeaders(200, 0);  // the connection drops after the first bytes
			exchange.getResponseBody().write(new byte[10]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		List<String> reported = new ArrayList<>();
		DownloadHelper helper = new DownloadHelper();
		helper.setDelegate(new DownloadHelper.DownloadHelperCallback() {
			public void onDidUpdateLoadStatus(int listCount, int currentIndex, String localFilename, float percentage) { }
			public void onDidLoadFile(String localFilename) { reported.add("loaded " + localFilename); }
			public void onDidFinishList() { reported.add("finished"); }
		});
		try {
			String dir = Files.createTempDirectory("downloads").toString();
			// Each name is queued and run on its own, and the callback list must stay empty after
			// each: a 404 or a cut-off body must fire neither onDidLoadFile nor onDidFinishList.
			for (String name : new String[]{"missing", "dropped"}) {
				helper.addFileToDownloadQueue("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".zip", dir + "/" + name + ".obb", 1000, 1);
				helper.startMediaFilesDownload();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(name, new ArrayList<String>(), reported);
				helper.stop();
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void queuedKeyedSpeechesFinishWithTheirOwnTextAndKey() {
		// The shadow engine must list British English as available before the helper is created.
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		SpeechHelper speech = SpeechHelper.getInstance(RuntimeEnvironment.getApplication());
		// The test signals a successful engine start itself through the listener the shadow
		// captured.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		List<String> finished = new ArrayList<>();
		speech.setDelegate((text, key) -> finished.add(key + ": " + text));
		speech.speakInfoWithKey("Welcome", "SPEECH_MENU_INTRO_1");
		speech.speakInfoWithKey("Choose a mode", "SPEECH_MENU_INTRO_2");
		// Running the queued main-looper work delivers both completions, which must come in queue
		// order with each text beside its own key.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("SPEECH_MENU_INTRO_1: Welcome", "SPEECH_MENU_INTRO_2: Choose a mode"), finished);
	}

	@Test
	public void declinationInDecimalDegrees() {
		assertEquals(47.23727778f, UtilHelper.getDeclinationFromString("47.23727778"), 1e-4f);
		assertEquals(-9.231666f, UtilHelper.getDeclinationFromString("-9.231666"), 1e-4f);
	}

	@Test
	public void rightAscensionWithFractionalSeconds() {
		// Hours become degrees as (h + m/60 + s/3600) × 15, so 23h02m43.1s gives 23.045305 h,
		// about 345.680°.
		assertEquals((23 + 2 / 60f + 43.1f / 3600) * 15, UtilHelper.getRightAscensionValueFromString("23h02m43.1s"), 1e-3f);
		// Without the trailing "s" the seconds must still count: 23.0575528 h, about 345.863°.
		assertEquals((23 + 3 / 60f + 27.19f / 3600) * 15, UtilHelper.getRightAscensionValueFromString("23h03m27.19"), 1e-3f);
	}
}
