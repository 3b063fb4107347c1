/*
 * Draws a red image, a red bitmap and text with the plain and the stereo draw helpers on a
 * bitmap-backed canvas, then reads pixels back to see where and how strongly they were painted.
 * Setup chooses the left eye alone and puts the image into the main expansion file before the
 * stereo helper is made. Position checks read the pixel at the left half's centre; alpha checks
 * take the strongest alpha anywhere on the bitmap.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.DrawHelper;
import de.zalvidor.universe2goEN.tools.DrawHelperStereo;

import java.nio.file.Files;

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
public class DrawHelperTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final int white = ColorHelper.getInstance().whiteColor;
	private DrawHelperStereo stereo;
	private Bitmap screen;
	private Canvas canvas;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		AppDelegate.dataFilePath = Files.createTempDirectory("data").toString();
		// Screen sizes must be set up before getCanvasSize below is read.
		ScreenScaler.initPixelDimensions();
		// the left eye alone
		AppSettings.setPreferenceBool(true, Constants.kLefteye_preference);
		// Left eye on, both eyes off, so the stereo helper draws one image round canvasCenterLeft.
		AppSettings.setPreferenceBool(false, Constants.kBothEyes_preference);
		// a red image in the main expansion file
		Phone.writeMainObb("images/red.png", Phone.redPng());
		// Without this flag, images would not be read from the expansion file just written.
		AppDelegate.hasValidMediafiles = true;
		stereo = new DrawHelperStereo(app);
		float[] size = ScreenScaler.getCanvasSize();
		// Twice the canvas width and one canvas height, so whatever the stereo helper draws beside
		// the left half still lands on the bitmap.
		screen = Bitmap.createBitmap((int) (2 * size[0]), (int) size[1], Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
	}

	private int atLeftCenter() {
		return screen.getPixel((int) stereo.canvasCenterLeft[0], (int) stereo.canvasCenterLeft[1]);
	}

	/**
	 * Scans every pixel; anti-aliased text edges are fainter than the glyph body, so the maximum
	 * is the alpha of the body.
	 */
	private int maxAlpha() {
		int max = 0;
		for (int x = 0; x < screen.getWidth(); x++)
			for (int y = 0; y < screen.getHeight(); y++) max = Math.max(max, Color.alpha(screen.getPixel(x, y)));
		return max;
	}

	@Test
	public void drawImageDrawsTheImageCentredOnItsPoint() {
		new DrawHelper(app, new float[]{200, 100}, 0).drawSquareImage(canvas, new Paint(), 0, 0, "red.png", 20);
		// A 200 × 100 canvas puts point (0, 0) at its centre (100, 50), and a 20-pixel image drawn
		// centred there covers that pixel.
		assertEquals(Color.RED, screen.getPixel(100, 50));
		// Cleared so the next check sees only the next drawing.
		screen.eraseColor(Color.TRANSPARENT);
		stereo.drawImage(canvas, new Paint(), 0, 0, 0, "red.png", 20);
		assertEquals(Color.RED, atLeftCenter());
	}

	@Test
	public void leftEyeImagesAreCentredOnTheirPoint() {
		stereo.drawThumbImage(canvas, new Paint(), 0, 0, 0, "red.png", 20);
		assertEquals(Color.RED, atLeftCenter());
		screen.eraseColor(Color.TRANSPARENT);
		Bitmap frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		stereo.drawBitmap(canvas, new Paint(), frame, 0, 0, 0, 20, 20);
		assertEquals(Color.RED, atLeftCenter());
	}

	@Test
	public void coloredStereoTextIsDrawnWithTheRequestedAlpha() {
		stereo.drawText(canvas, new TextPaint(), "Orion", 0, 0, white, 0.5f, 30);
		// Alpha 0.5 of 255 is 127.5, which ends up as 127.
		assertEquals(127, maxAlpha());
	}

	@Test
	public void textWithParametersKeepsTheRequestedAlpha() {
		new DrawHelper(app, new float[]{200, 100}, 0).drawTextWithParameters(canvas, new TextPaint(), "Orion", 0, 0, white, 0.5f, 30);
		assertEquals(127, maxAlpha());
	}
}
