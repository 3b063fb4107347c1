/*
 * Runs each job through the app's screens, starting from the launcher and driving it through the
 * Phone helper: taps by label, location fixes, and phone attitude given as azimuth, altitude and
 * roll, with Phone.run letting simulated time pass. Menus are driven by head gestures, so a
 * gesture is held until the visible texts change and then undone. Results are read from the sky
 * view's private fields by reflection and from the settings store. Several tests place the viewer
 * on the equator at local noon, with no altitude correction, so that nothing else tilts the view.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import de.zalvidor.universe2goEN.global.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** One test a job, driven from the launcher as a user does (see Phone). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class JobsTest {
	/**
	 * Replaced in settingsChangeWhatTheSkyViewReads, because going back yields a new launcher
	 * instance.
	 */
	private StartupViewController launcher;

	@Before
	public void setUp() {
		Phone.prepare();
		launcher = Phone.start(StartupViewController.class);
	}

	/**
	 * Reads a private field declared on the object's own class; fields of superclasses are not
	 * found.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Matches the localized name; returns 0 when no bright star matches.
	 */
	private static int star(String name) {
		for (int k = 0; k < AstroDataLoader.brightStarCount; k++) {
			int i = AstroDataLoader.brightStarDataList[k];
			if (AstroDataLoader.getLocalizedObjectName(i).equals(name)) return i;
		}
		return 0;
	}

	private DrawSkyView starmap() {
		// Berlin, so the sky view has a location before it opens.
		Phone.locate(52.52, 13.40);
		Phone.tap(launcher.getWindow().getDecorView(), "Starmap");
		DrawSkyViewController sky = Phone.next(DrawSkyViewController.class);
		return Phone.find(sky.getWindow().getDecorView(), DrawSkyView.class);
	}

	/** the sky view in the viewer, after Stargazer, the eye and the phone laid down, for a user who has used the
	 *  app before: introductions heard, intro movie seen */
	private void viewer(double latitude, double longitude) {
		Phone.locate(latitude, longitude);
		// Marks every introduction as heard and the app as used, so no help screen interrupts the
		// flow.
		for (String heard : new String[]{Constants.kIntroduction1Help, Constants.kIntroduction2Help, Constants.kMenuIntroduction1Help,
				Constants.kMenuIntroduction2Help, Constants.kShakeHelp, Constants.kQuizIntroductionHelp, Constants.kAppWasUsed}) {
			AppSettings.setSettingBool(true, heard);
		}
		AppSettings.setPreferenceBool(false, Constants.kPlayintro_preference);
		Phone.tap(launcher.getWindow().getDecorView(), "Stargazer");
		Phone.tap(launcher.getWindow().getDecorView(), "Left eye");
		// Laying the phone down for 3.5 s is what moves Stargazer on towards the sky view.
		Phone.point(0, 0, 0);
		Phone.run(3500);
		Phone.next(DrawSkyViewController.class);
	}

	/**
	 * Polls in 100 ms steps and returns null if no such screen appears in time.
	 */
	private static <T extends Activity> T waitForScreen(Class<T> cls, long millis) {
		T next = null;
		for (long t = 0; t < millis && next == null; t += 100) {
			Phone.run(100);
			next = Phone.next(cls);
		}
		return next;
	}

	/** looks down until the sky view opens the menu, then levels the head */
	private static MenuViewController openMenu() {
		// Looking 50° down opens the menu; leveling afterwards stops the gesture from repeating.
		Phone.point(180, -50, 0);
		MenuViewController menu = waitForScreen(MenuViewController.class, 20000);
		assertNotNull(menu);
		Phone.point(180, 0, 0);
		Phone.run(1000);
		return menu;
	}

	/** nods (altitude) or rolls the head until the menu answers, then levels it again */
	private static void gesture(MenuViewController menu, double altitude, double roll) {
		String before = texts(menu);
		Phone.point(180, altitude, roll);
		// Holds the gesture for at most 3 s, stopping early once the visible texts change or the
		// menu closes.
		for (int i = 0; i < 30 && before.equals(texts(menu)) && !menu.isFinishing(); i++) Phone.run(100);
		Phone.point(180, 0, 0);
		Phone.run(1000);
	}

	private static String texts(MenuViewController menu) {
		List<String> texts = new ArrayList<>();
		Phone.visibleTexts(menu.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	@Test
	public void tiltMenuChangesModeAndSettings() throws Exception {
		viewer(52.52, 13.40);
		MenuViewController menu = openMenu();
		// A 40° roll picks the current item and a −10° nod steps to the next one; three nods after
		// Modes reach Mythology.
		gesture(menu, 0, 40);  // Modes
		for (int k = 0; k < 3; k++) gesture(menu, -10, 0);
		gesture(menu, 0, 40);  // Mythology
		DrawSkyView view = Phone.find(Phone.next(DrawSkyViewController.class).getWindow().getDecorView(), DrawSkyView.class);
		// Mythology sets mode 3 and turns constellation lines on.
		assertEquals(3, view.getActiveMode());
		assertTrue(AppSettings.getSettingBool(Constants.kShowConstellationLines));

		menu = openMenu();
		// Settings, Constellations and then Constellation lines, which toggles the setting back
		// off.
		for (int k = 0; k < 3; k++) gesture(menu, -10, 0);
		gesture(menu, 0, 40);  // Settings
		gesture(menu, -10, 0);
		gesture(menu, 0, 40);  // Constellations
		for (int k = 0; k < 3; k++) gesture(menu, -10, 0);
		gesture(menu, 0, 40);  // Constellation lines
		assertFalse(AppSettings.getSettingBool(Constants.kShowConstellationLines));
		view = Phone.find(Phone.next(DrawSkyViewController.class).getWindow().getDecorView(), DrawSkyView.class);
		// The view's own copy follows the setting, not only the stored value.
		assertEquals(false, get(view, "showConstellationLines"));
	}

	/** the sky view started as the menu starts it, with its extras */
	private static DrawSkyView skyViewFromMenu(int mode, int action, String extra, int value) {
		// Mode and action go in as extras, along with one named int extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawSkyViewController.class)
				.putExtra("mode", mode).putExtra("action", action).putExtra(extra, value);
		return Phone.find(Phone.start(DrawSkyViewController.class, intent).getWindow().getDecorView(), DrawSkyView.class);
	}

	/** where the sky view draws an object: degrees right and up of the view centre */
	private static double[] drawnOffset(int objectIndex) {
		float[] m = Orientation.getRotationMatrixE2CA_Corrected(), f = AstroDataLoader.objectFloatData;
		int i = objectIndex * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		// Dot products of the object's unit vector with the matrix's first two axes (elements 0,
		// 3, 6 and 1, 4, 7); asin turns them into degrees, so a component of 0.5 is 30°.
		double x = m[0] * f[i] + m[3] * f[i + 1] + m[6] * f[i + 2], y = m[1] * f[i] + m[4] * f[i + 1] + m[7] * f[i + 2];
		return new double[]{Math.toDegrees(Math.asin(x)), Math.toDegrees(Math.asin(y))};
	}

	/** a named bright star between 30 and 60 degrees high */
	private static int starAtMiddleAltitude() {
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		for (int k = 0; k < AstroDataLoader.brightStarCount; k++) {
			int i = AstroDataLoader.brightStarDataList[k], o = i * AstroDataLoader.NO_OF_FIELDS_FLOAT;
			Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[o], f[o + 1], f[o + 2]}, polar);
			// polar[1] is the altitude in radians; |altitude − 45°| < 15° keeps 30° to 60°, and
			// stars without a name are skipped.
			if (!AstroDataLoader.getObjectName(i).isEmpty() && Math.abs(Math.toDegrees(polar[1]) - 45) < 15) return i;
		}
		// 0 when no star qualifies.
		return 0;
	}

	/** the viewer at noon on the equator, where the sky view does not align itself to bright stars as by night,
	 *  with the viewer's altitude correction at 0, so that nothing else tilts the view */
	private void viewerAtNoon() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		AppSettings.setPreferenceFloat(0f, Constants.kAltitudeCorrection_preference);
		// Longitude 180 − 15 × UTC hours puts mean local noon at the observer: at 09:30 UTC that
		// is 180 − 142.5 = 37.5° east.
		viewer(0, 180 - 15 * (now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0));
	}

	@Test
	public void starCalibrationRemovesTheOffsets() {
		viewerAtNoon();
		int star = starAtMiddleAltitude();
		// Aims 2° right and 1.5° up of the star, so the star is drawn 1.5° below the centre.
		Phone.pointAt(star, 2, 1.5);
		Phone.run(2500);
		assertEquals(-1.5, drawnOffset(star)[1], 0.1);
		// Mode 12 with action 1 starts a calibration on the given star.
		DrawSkyView view = skyViewFromMenu(12, 1, "calibrationObjectIndex", star);
		// Waits up to 10 s for the view to leave mode 12, then lets the correction settle.
		for (int i = 0; i < 100 && view.getActiveMode() == 12; i++) Phone.run(100);
		Phone.run(2000);
		double[] offset = drawnOffset(star);
		// After calibration the star sits within 0.3° of the centre on both axes.
		assertEquals(0, offset[0], 0.3);
		assertEquals(0, offset[1], 0.3);
	}

	@Test
	public void searchedPlanetIsFoundWhenThePhonePointsAtIt() throws Exception {
		viewerAtNoon();
		MenuViewController menu = Phone.start(MenuViewController.class, new Intent(RuntimeEnvironment.getApplication(), MenuViewController.class));
		Phone.point(180, 0, 0);
		Phone.run(1000);
		// Menu item 1 is Search, then item 3 lists planets above the horizon, then item 0 picks
		// the first.
		menu.activateMenuItem(1);  // Search
		Phone.run(1500);
		menu.activateMenuItem(3);  // Planets, those above the horizon
		Phone.run(1500);
		menu.activateMenuItem(0);
		DrawSkyView view = Phone.find(Phone.next(DrawSkyViewController.class).getWindow().getDecorView(), DrawSkyView.class);
		int planet = (int) get(view, "_searchObject");
		// The list may also hold the moon.
		assertTrue(AstroDataLoader.isPlanet(planet) || AstroDataLoader.isMoon(planet));
		// Pointing 90° away must not count as found; pointing straight at it must.
		Phone.pointAt(planet, 90, 0);
		Phone.run(3000);
		assertEquals(false, get(view, "searchObjectFound"));
		Phone.pointAt(planet, 0, 0);
		Phone.run(3000);
		assertEquals(true, get(view, "searchObjectFound"));
	}

	/** waits until the sky view, drawn as it runs, shows the label */
	private static void waitForLabel(DrawSkyView view, String key) throws Exception {
		// Up to 15 s, comparing with the localized text the view shows.
		for (int i = 0; i < 150 && !AstroDataLoader.getLocalizedString(key).equals(get(view, "zoomLabelText")); i++) Phone.run(100);
		assertEquals(AstroDataLoader.getLocalizedString(key), get(view, "zoomLabelText"));
	}

	private static int askedConstellation(DrawSkyView view) throws Exception {
		// quizIndex stays negative until a question is asked; up to 10 s.
		for (int i = 0; i < 100 && (int) get(view, "quizIndex") < 0; i++) Phone.run(100);
		return ((int[]) get(view, "quizConstellations"))[(int) get(view, "quizIndex")];
	}

	@Test
	public void quizAnswersCorrectAndWrong() throws Exception {
		viewerAtNoon();
		DrawSkyView view = skyViewFromMenu(5, 0, "", 0);
		// Looking 45° up, where the quiz runs.
		Phone.point(0, 45, 0);
		int asked = askedConstellation(view), quizIndex = (int) get(view, "quizIndex");
		Phone.pointAt(asked, 0, 0);
		waitForLabel(view, "CORRECT");
		// A correct answer marks that constellation solved with 1.
		assertEquals(1, ((int[]) get(view, "solvedQuizConstellations"))[quizIndex]);

		asked = askedConstellation(view);
		// Pointing 90° away from the asked constellation counts as one wrong try.
		Phone.pointAt(asked, 90, 0);
		waitForLabel(view, "WRONG");
		assertEquals(1, get(view, "quizFalseTrys"));
	}

	@Test
	public void settingsChangeWhatTheSkyViewReads() throws Exception {
		((View) get(launcher, "settingsButtonImageView")).performClick();
		SettingsActivity settings = Phone.next(SettingsActivity.class);
		PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference starBrightness = (EditTextPreference) screen.findPreference(Constants.kAlphaStars_preference);
		assertEquals("Star brightness", starBrightness.getTitle());
		// Setting the text writes the preference; back then returns to the launcher.
		starBrightness.setText("0.4");
		Phone.back();
		assertEquals(0.4f, AppSettings.getPreferenceFloat(Constants.kAlphaStars_preference), 0);
		launcher = Phone.next(StartupViewController.class);
		// A new starmap reads the changed brightness when it opens.
		assertEquals(0.4f, (float) get(starmap(), "alphaStars"), 0);
	}

	@Test
	public void stargazerStartsTheMovieWhenThePhoneLiesFaceDown() {
		Phone.tap(launcher.getWindow().getDecorView(), "Stargazer");
		Phone.tap(launcher.getWindow().getDecorView(), "Left eye");
		assertTrue(AppSettings.getPreferenceBool(Constants.kLefteye_preference));
		Phone.run(1000);
		// No movie while the phone is held; it starts only once the phone lies face down.
		assertNull(Phone.next(MovieViewController.class));
		Phone.point(0, 0, 0);
		assertNotNull(waitForScreen(MovieViewController.class, 12000));
	}

	@Test
	public void introMovieGoesOnToTheSkyView() {
		Phone.start(MovieViewController.class, new Intent(RuntimeEnvironment.getApplication(), MovieViewController.class));
		// Nothing follows the movie within its first 10 s, but the sky view follows within the
		// next 5.
		Phone.run(10000);
		assertNull(Phone.next(DrawSkyViewController.class));
		assertNotNull(waitForScreen(DrawSkyViewController.class, 5000));
	}

	@Test
	public void skyViewShowsTheStarItPointsAt() throws Exception {
		DrawSkyView view = starmap();
		// Two stars near the pole, both above the horizon from Berlin.
		int polaris = star("Polaris"), kochab = star("Kochab");
		Phone.pointAt(polaris, 0, 0);
		Phone.run(3000);
		assertEquals(polaris, get(view, "centerObject"));
		assertEquals(polaris, get(view, "infoFrameObject"));
		Object frame = get(view, "infoFrameLeft");
		// The info frame's title method is private, so it is called through reflection.
		Method title = frame.getClass().getDeclaredMethod("getObjectInfoTitle", int.class);
		title.setAccessible(true);
		assertEquals("Polaris", title.invoke(frame, polaris));
		Phone.pointAt(kochab, 0, 0);
		Phone.run(3000);
		// The centre object follows the phone from one star to the next.
		assertEquals(kochab, get(view, "centerObject"));
	}

	@Test
	public void locationFixBecomesTheSkysPosition() {
		Phone.locate(64.15, -21.94);
		// Stored in radians with longitude first: geo[0] = −21.94°, geo[1] = 64.15°.
		float[] geo = Orientation.getGeoPosition();
		assertEquals(64.15, Math.toDegrees(geo[1]), 0.01);
		assertEquals(-21.94, Math.toDegrees(geo[0]), 0.01);
		int polaris = star("Polaris") * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[polaris], f[polaris + 1], f[polaris + 2]}, polar);
		// Polaris lies near the celestial pole, so its altitude matches the latitude within 1°.
		assertEquals(64.15, Math.toDegrees(polar[1]), 1.0);
	}
}
