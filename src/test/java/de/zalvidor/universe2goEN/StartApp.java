package de.zalvidor.universe2goEN;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The README's start command: the launcher on a Robolectric phone, a screenshot and the visible texts. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1136dp-h640dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.prepare();
		StartupViewController activity = Phone.start(StartupViewController.class);
		Phone.run(Long.getLong("seconds", 8) * 1000);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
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
