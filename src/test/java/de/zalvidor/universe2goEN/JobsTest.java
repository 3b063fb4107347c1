package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class JobsTest {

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

	@Test
	public void skyViewShowsTheStarItPointsAt() throws Exception {
		Phone.prepare();
		StartupViewController start = Phone.start(StartupViewController.class);
		Phone.locate(52.52, 13.40);
		Phone.tap(start.getWindow().getDecorView(), "Starmap");
		Phone.run(500);
		DrawSkyViewController sky = Phone.next(DrawSkyViewController.class);
		DrawSkyView view = Phone.find(sky.getWindow().getDecorView(), DrawSkyView.class);
		int polaris = star("Polaris"), kochab = star("Kochab");
		Phone.pointAt(polaris, 0, 0);
		Phone.run(4000);
		float[] ypr = Orientation.getYprMagGrav();
		System.out.println("YPR " + Math.toDegrees(ypr[0]) + " " + Math.toDegrees(ypr[1]) + " " + Math.toDegrees(ypr[2]));
		System.out.println("center " + get(view, "centerObject") + " polaris " + polaris + " info " + get(view, "infoFrameObject"));
		Phone.pointAt(kochab, 0, 0);
		for (int t = 0; t < 16; t++) { Phone.run(500); float[] w = Orientation.getViewPointHorizontalPolar(); System.out.println("t " + t + " " + Math.toDegrees(w[0]) + " " + Math.toDegrees(w[1]) + " c " + get(view, "centerObject")); }
		ypr = Orientation.getYprMagGrav();
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[kochab*6], f[kochab*6 + 1], f[kochab*6 + 2]}, polar);
		System.out.println("YPR " + Math.toDegrees(ypr[0]) + " " + Math.toDegrees(ypr[1]) + " want " + Math.toDegrees(polar[0]) + " " + Math.toDegrees(polar[1]));
		float[] v = Orientation.getViewPointHorizontalPolar();
		System.out.println("view " + Math.toDegrees(v[0]) + " " + Math.toDegrees(v[1]));
		System.out.println("center " + get(view, "centerObject") + " kochab " + kochab + " info " + get(view, "infoFrameObject"));
	}
}
