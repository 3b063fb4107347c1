/*
 * Exercises the sky view, the menu and the sky controller with real catalogue data. setUp resets
 * the phone, points AppDelegate.dataFilePath at a fresh temporary folder, loads names and astro
 * files and sets the screen scaler. Each test therefore starts with data loaded but no expansion
 * file. Private fields and methods of DrawSkyView and Orientation are reached by reflection, so
 * quiz and calibration steps run one at a time without waiting for sensors or timers.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.SpeechHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1136dp-h640dp-land")
public class SkyViewTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// writeMainObb puts the expansion file under this path, so a new folder keeps one test's
		// files out of the next.
		AppDelegate.dataFilePath = Files.createTempDirectory("data").toString();
		AstroDataLoader data = AstroDataLoader.getInstance(app);
		data.readLocalizedNamesList();
		data.readAstroFilesToMemory(app);
		ScreenScaler.initPixelDimensions();
	}

	/**
	 * Returns the Field instead of its value so that tests can both read and set it.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private DrawSkyView skyView() {
		return new DrawSkyView(app, ScreenScaler.getCanvasSize(), 1.6f);
	}

	@Test
	public void submenuOpensWhenTheGuidanceSpeechEnds() throws Exception {
		// Guidance audio is on and a speech engine is reported available, with both menu
		// introductions marked as already shown.
		AppSettings.setPreferenceBool(true, Constants.kGuidanceAudio_preference);
		AppSettings.setSettingBool(true, Constants.kSpeechEngineIsAvailable);
		AppSettings.setSettingBool(true, Constants.kMenuIntroduction1Help);
		AppSettings.setSettingBool(true, Constants.kMenuIntroduction2Help);
		MenuViewController menu = Phone.start(MenuViewController.class);
		menu.activateMenuItem(0);
		// Stands in for the speech engine finishing the utterance tagged SUBMENU.
		SpeechHelper.getInstance(menu).onUtteranceCompleted("SUBMENU");
		// Real time passes first; then thirty rounds of idling the main looper and orientation
		// callbacks let the menu carry out what the end of the speech set off.
		Thread.sleep(1700);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			menu.onDidGenerateNewOrientation();
		}
		List<String> texts = new ArrayList<>();
		Phone.visibleTexts(menu.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains(AstroDataLoader.getLocalizedString("STARTER-MODE")));
	}

	@Test
	public void quizModePlaysItsIntroductionClip() throws Exception {
		// A 100-byte clip of zeros is enough. The shadow media player gives every clip 2000 ms,
		// which ends within the 3000 ms run, and the finished introduction must set
		// kQuizIntroductionHelp.
		Phone.writeMainObb(Constants.kQuizIntroductionFilename, new byte[100]);
		skyView().setMode(5);
		Phone.run(3000);
		assertTrue(AppSettings.getSettingBool(Constants.kQuizIntroductionHelp));
	}

	@Test
	public void infoFrameShowsTheObjectImage() throws Exception {
		int m42 = AstroDataLoader.getObjectIndexForSkyObjectWithKey("NGC1976");
		Phone.writeMainObb("images/" + AstroDataLoader.getObjectImageName(m42), Phone.redPng());
		AppDelegate.hasValidMediafiles = true;
		// InfoFrame is an inner class, so it is created on a sky view instance.
		DrawSkyView.InfoFrame frame = skyView().new InfoFrame();
		frame.initInfoFrame(m42, true);
		Bitmap bitmap = (Bitmap) field(DrawSkyView.InfoFrame.class, "bitmap").get(frame);
		// The image is only 4 x 4, so a red pixel at (5, 5) means the frame's bitmap is larger
		// than the image and was filled from it.
		assertEquals(Color.RED, bitmap.getPixel(5, 5));
	}

	@Test
	public void failedCalibrationShowsTheLocalizedText() throws Exception {
		SkyCalc.getInstance();
		DrawSkyView view = skyView();
		view.setMode(12);
		// held still for 21 s, pointing at the south pole where no calibration object is
		Orientation orientation = Orientation.getInstance(app);
		// Setting the private hold time to 21000 ms stands for the user holding still that long,
		// without any wait.
		field(Orientation.class, "_positionHoldTime").setLong(orientation, 21000);
		orientation.setLockPointEquatorialXYZ(0, 0, -1, false);
		orientation.updatePositionVariables();
		// measure(0, 0) passes unspecified specs, so the view sizes itself; one draw then lets it
		// evaluate the calibration.
		view.measure(0, 0);
		view.draw(new Canvas(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(AstroDataLoader.getLocalizedString("CALIBRATION_FAILED"), field(DrawSkyView.class, "infoTextText").get(view));
	}

	/**
	 * Invokes a private no-argument method of the view by name.
	 */
	private static void call(DrawSkyView view, String name) throws Exception {
		Method m = DrawSkyView.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(view);
	}

	/** a drawn sky view in quiz mode, its introduction already heard */
	private DrawSkyView quizView() throws Exception {
		// With the introduction marked as heard, setMode(5) goes straight to asking; the view is
		// measured and drawn once before the mode is set.
		AppSettings.setSettingBool(true, Constants.kQuizIntroductionHelp);
		SkyCalc.getInstance();
		DrawSkyView view = skyView();
		view.measure(0, 0);
		view.draw(new Canvas(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		view.setMode(5);
		return view;
	}

	@Test
	public void quizEndsWhenEveryConstellationIsSolvedAndStartsAgain() throws Exception {
		DrawSkyView view = quizView();
		int count = field(DrawSkyView.class, "quizConstellationCount").getInt(view);
		assertTrue(count > 0);
		int[] asked = (int[]) field(DrawSkyView.class, "quizConstellations").get(view);
		short[] calcIndex = (short[]) field(DrawSkyView.class, "calcIndexOfObjectIndex").get(view);
		float[] calc = (float[]) field(DrawSkyView.class, "objectCalcData").get(view);
		for (int i = 0; i < count; i++) {  // held on each asked constellation: correct
			field(DrawSkyView.class, "quizIndex").setInt(view, i);
			// calcIndex maps an object to its calc entry of 8 floats. Floats 5 and 6 of that entry
			// become the first two orientation angles, so the view reads as held on the
			// constellation. A constellation with no calc entry (idx 0 or less) gets 0.
			int idx = calcIndex[asked[i]];
			Orientation.getYprMagGrav()[0] = idx > 0 ? calc[idx * 8 + 5] : 0;
			Orientation.getYprMagGrav()[1] = idx > 0 ? calc[idx * 8 + 6] : 0;
			call(view, "checkQuizStatus");
		}
		// With all solved, the next pick must show the hero text and stay in mode 5; after
		// initQuizArrays, a new round must pick an index of 0 or more.
		call(view, "initQuizConstellation");
		assertEquals("YOU ARE A HERO!", field(DrawSkyView.class, "zoomLabelText").get(view));
		assertEquals(5, view.getActiveMode());
		view.initQuizArrays();  // as the controller's timer does
		call(view, "initQuizConstellation");
		assertTrue(field(DrawSkyView.class, "quizIndex").getInt(view) >= 0);
	}

	@Test
	public void quizWithNoUnsolvedConstellationLeftEndsInDiscoveryMode() throws Exception {
		DrawSkyView view = quizView();
		int[] solved = (int[]) field(DrawSkyView.class, "solvedQuizConstellations").get(view);
		Arrays.fill(solved, 1);  // every constellation solved, while the solved count says none
		field(DrawSkyView.class, "quizSolvedCount").setInt(view, 0);
		call(view, "initQuizConstellation");
		// Finding nothing unsolved, the quiz must leave for mode 1.
		assertEquals(1, view.getActiveMode());
	}

	@Test
	public void quizModeEnteredTwiceAsksFromOneList() throws Exception {
		DrawSkyView view = quizView();
		int count = field(DrawSkyView.class, "quizConstellationCount").getInt(view);
		view.setMode(5);
		// Entering quiz mode a second time must leave the count unchanged, so the list is not
		// built again or extended.
		assertEquals(count, field(DrawSkyView.class, "quizConstellationCount").getInt(view));
	}

	@Test
	public void quizIntroductionSpeechEndsBeforeAConstellationIsAsked() throws Exception {
		DrawSkyView view = skyView();
		view.setMode(5);
		// The utterance ID SPEECH_QUIZ_INTRO marks the end of the introduction, and this callback
		// alone must mark it as heard.
		view.onDidFinishSpeechOfText("", "SPEECH_QUIZ_INTRO");
		assertTrue(AppSettings.getSettingBool(Constants.kQuizIntroductionHelp));
	}

	@Test
	public void guidanceAudioWithoutSpeechEngineNamesNothing() throws Exception {
		AppSettings.setPreferenceBool(true, Constants.kGuidanceAudio_preference);
		AppSettings.setSettingBool(false, Constants.kSpeechEngineIsAvailable);
		DrawSkyView view = skyView();
		Method speakName = DrawSkyView.class.getDeclaredMethod("speakName", String.class);
		speakName.setAccessible(true);
		speakName.invoke(view, "Orion");
		// With no engine, nothing is spoken, so blockTone must stay unset.
		assertFalse(field(DrawSkyView.class, "blockTone").getBoolean(view));
	}

	@Test
	public void labelsKeepTheirAlpha() throws Exception {
		SkyCalc.getInstance();
		DrawSkyView view = skyView();
		view.measure(0, 0);
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// drawText takes no canvas, so its output lands in the bitmap that the view last drew
		// into; erasing that bitmap first leaves only the label.
		bitmap.eraseColor(Color.TRANSPARENT);
		Method drawText = DrawSkyView.class.getDeclaredMethod("drawText", String.class, float.class, float.class, float.class, float.class, int.class);
		drawText.setAccessible(true);
		drawText.invoke(view, "MMMM", 0f, 0f, 0.5f, 60f, ColorHelper.getInstance().textColor);
		int alpha = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) alpha = Math.max(alpha, Color.alpha(bitmap.getPixel(x, y)));
		}
		// The highest alpha found must be above 0 and at most 128, about half of 255.
		assertTrue("alpha " + alpha, alpha > 0 && alpha <= 128);
	}

	@Test
	public void sunBehindTheViewerAtNightIsBelowTheHorizon() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The sun moves 15 degrees of longitude per hour, so this longitude has about local
		// midnight on the equator now. At 06:30 UTC it is -97.5 degrees; at 20:00 UTC it is -300,
		// wrapped to 60.
		double midnight = -15 * (now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0);
		Orientation orientation = Orientation.getInstance(app);
		orientation.setGeoPosition((float) Math.toRadians(midnight < -180 ? midnight + 360 : midnight), 0, true);
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		int sun = AstroDataLoader.planetDataList[0] * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[sun], f[sun + 1], f[sun + 2]}, polar);
		// -0.5 rad is about -29 degrees.
		assertTrue(polar[1] < -0.5f);

		// the starmap held towards the point opposite the sun
		Orientation.setStarmapMode(true);
		orientation.setLockPointEquatorialXYZ(-f[sun], -f[sun + 1], -f[sun + 2], false);
		orientation.updatePositionVariables();
		SkyCalc.getInstance();
		SkyCalc.calculatePositions();
		// The flag from calculatePositions must agree with the negative altitude found above.
		assertTrue(SkyCalc.isSunBelowHorizon);
	}

	@Test
	public void objectRotationShowsItsImages() throws Exception {
		// Mars1.png is the image name used for Mars; with valid media files marked, both image
		// views must show the red image.
		Phone.writeMainObb("images/Mars1.png", Phone.redPng());
		AppDelegate.hasValidMediafiles = true;
		DrawSkyViewController sky = Phone.start(DrawSkyViewController.class);
		sky.onDisplayObjectRotation(AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kMars));
		assertEquals(Color.RED, ((BitmapDrawable) sky.leftImageView.getDrawable()).getBitmap().getPixel(1, 1));
		assertEquals(Color.RED, ((BitmapDrawable) sky.rightImageView.getDrawable()).getBitmap().getPixel(1, 1));
	}
}
