package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.zalvidor.universe2goEN.global.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** One test a job, driven from the launcher as a user does (see Phone). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class JobsTest {
	private StartupViewController launcher;

	@Before
	public void setUp() {
		Phone.prepare();
		launcher = Phone.start(StartupViewController.class);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int star(String name) {
		for (int k = 0; k < AstroDataLoader.brightStarCount; k++) {
			int i = AstroDataLoader.brightStarDataList[k];
			if (AstroDataLoader.getLocalizedObjectName(i).equals(name)) return i;
		}
		return 0;
	}

	private DrawSkyView starmap() {
		Phone.locate(52.52, 13.40);
		Phone.tap(launcher.getWindow().getDecorView(), "Starmap");
		DrawSkyViewController sky = Phone.next(DrawSkyViewController.class);
		return Phone.find(sky.getWindow().getDecorView(), DrawSkyView.class);
	}

	/** the sky view in the viewer for a user who has used the app before: introductions heard, intro movie seen */
	private DrawSkyViewController viewer() {
		Phone.locate(52.52, 13.40);
		for (String heard : new String[]{Constants.kIntroduction1Help, Constants.kIntroduction2Help, Constants.kMenuIntroduction1Help,
				Constants.kMenuIntroduction2Help, Constants.kShakeHelp, Constants.kAppWasUsed}) {
			AppSettings.setSettingBool(true, heard);
		}
		AppSettings.setPreferenceBool(false, Constants.kPlayintro_preference);
		Phone.tap(launcher.getWindow().getDecorView(), "Stargazer");
		Phone.tap(launcher.getWindow().getDecorView(), "Left eye");
		Phone.point(0, 0, 0);
		Phone.run(3500);
		return Phone.next(DrawSkyViewController.class);
	}

	/** looks down until the sky view opens the menu, then levels the head */
	static MenuViewController openMenu() {
		Phone.point(180, -50, 0);
		MenuViewController menu = null;
		for (int i = 0; i < 40 && menu == null; i++) {
			Phone.run(500);
			menu = Phone.next(MenuViewController.class);
		}
		assertNotNull(menu);
		Phone.point(180, 0, 0);
		Phone.run(1500);
		return menu;
	}

	/** nods (altitude) or rolls the head until the menu answers, then levels it again */
	static void gesture(MenuViewController menu, double altitude, double roll) {
		String before = texts(menu);
		Phone.point(180, altitude, roll);
		for (int i = 0; i < 30 && before.equals(texts(menu)) && !menu.isFinishing(); i++) Phone.run(100);
		Phone.point(180, 0, 0);
		Phone.run(1500);
	}

	static String texts(MenuViewController menu) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		Phone.visibleTexts(menu.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	@Test
	public void tiltMenuChangesModeAndSettings() throws Exception {
		viewer();
		MenuViewController menu = openMenu();
		gesture(menu, 0, 40);  // Modes
		for (int k = 0; k < 3; k++) gesture(menu, -10, 0);
		System.out.println("menu " + texts(menu));
		gesture(menu, 0, 40);  // Mythology
		DrawSkyView view = Phone.find(Phone.next(DrawSkyViewController.class).getWindow().getDecorView(), DrawSkyView.class);
		assertEquals(3, view.getActivateMode());
		assertTrue(AppSettings.getSettingBool(Constants.kShowConstellationLines));

		menu = openMenu();
		for (int k = 0; k < 3; k++) gesture(menu, -10, 0);
		gesture(menu, 0, 40);  // Settings
		gesture(menu, -10, 0);
		gesture(menu, 0, 40);  // Constellations
		for (int k = 0; k < 3; k++) gesture(menu, -10, 0);
		System.out.println("menu " + texts(menu));
		gesture(menu, 0, 40);  // Constellation lines
		assertFalse(AppSettings.getSettingBool(Constants.kShowConstellationLines));
		view = Phone.find(Phone.next(DrawSkyViewController.class).getWindow().getDecorView(), DrawSkyView.class);
		assertEquals(false, get(view, "showConstellationLines"));
	}

	@Test
	public void stargazerStartsTheMovieWhenThePhoneLiesFaceDown() {
		Phone.tap(launcher.getWindow().getDecorView(), "Stargazer");
		Phone.tap(launcher.getWindow().getDecorView(), "Left eye");
		assertTrue(AppSettings.getPreferenceBool(Constants.kLefteye_preference));
		Phone.run(1000);
		assertEquals(null, Phone.next(MovieViewController.class));
		Phone.point(0, 0, 0);
		Phone.run(9000);
		assertNotNull(Phone.next(MovieViewController.class));
	}

	@Test
	public void introMovieGoesOnToTheSkyView() {
		Phone.start(MovieViewController.class, new Intent(RuntimeEnvironment.getApplication(), MovieViewController.class));
		Phone.run(10000);
		assertEquals(null, Phone.next(DrawSkyViewController.class));
		Phone.run(3000);
		assertNotNull(Phone.next(DrawSkyViewController.class));
	}

	@Test
	public void skyViewShowsTheStarItPointsAt() throws Exception {
		DrawSkyView view = starmap();
		int polaris = star("Polaris"), kochab = star("Kochab");
		Phone.pointAt(polaris, 0, 0);
		Phone.run(3000);
		assertEquals(polaris, get(view, "centerObject"));
		assertEquals(polaris, get(view, "infoFrameObject"));
		Object frame = get(view, "infoFrameLeft");
		Method title = frame.getClass().getDeclaredMethod("getObjectInfoTitle", int.class);
		title.setAccessible(true);
		assertEquals("Polaris", title.invoke(frame, polaris));
		Phone.pointAt(kochab, 0, 0);
		Phone.run(3000);
		assertEquals(kochab, get(view, "centerObject"));
	}

	@Test
	public void locationFixBecomesTheSkysPosition() {
		Phone.locate(64.15, -21.94);
		float[] geo = Orientation.getGeoPosition();
		assertEquals(64.15, Math.toDegrees(geo[1]), 0.01);
		assertEquals(-21.94, Math.toDegrees(geo[0]), 0.01);
		int polaris = star("Polaris") * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[polaris], f[polaris + 1], f[polaris + 2]}, polar);
		assertEquals(64.15, Math.toDegrees(polar[1]), 1.0);
	}
}
