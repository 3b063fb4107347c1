package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.android.vending.expansion.zipfile.Helpers;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.SpeechHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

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
public class SlipsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		AppDelegate.dataFilePath = Files.createTempDirectory("data").toString();
		AstroDataLoader data = AstroDataLoader.getInstance(app);
		data.readLocalizedNamesList();
		data.readAstroFilesToMemory(app);
		ScreenScaler.initPixelDimensions();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** a main expansion file holding one entry, stored so that AssetHelper can play it */
	private void writeMainObb(String name, byte[] data) throws Exception {
		File f = new File(Helpers.getObbSaveFilePath(AppDelegate.dataFilePath), Helpers.getExpansionAPKFileName(app, true, 22));
		f.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			Phone.putStored(zip, name, data);
		}
	}

	private DrawSkyView skyView() {
		return new DrawSkyView(app, ScreenScaler.getCanvasSize(), 1.6f);
	}

	@Test
	public void submenuOpensWhenTheGuidanceSpeechEnds() throws Exception {
		AppSettings.setPreferenceBool(true, Constants.kGuidanceAudio_preference);
		AppSettings.setSettingBool(true, Constants.kSpeechEngineIsAvailable);
		AppSettings.setSettingBool(true, Constants.kMenuIntroduction1Help);
		AppSettings.setSettingBool(true, Constants.kMenuIntroduction2Help);
		MenuViewController menu = Phone.start(MenuViewController.class);
		menu.activateMenuItem(0);
		SpeechHelper.getInstance(menu).onUtteranceCompleted("SUBMENU");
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
		writeMainObb(Constants.kQuizIntroductionFilename, new byte[100]);
		skyView().setMode(5);
		Phone.run(3000);
		assertTrue(AppSettings.getSettingBool(Constants.kQuizIntroductionHelp));
	}

	@Test
	public void infoFrameShowsTheObjectImage() throws Exception {
		int m42 = AstroDataLoader.getObjectIndexForSkyObjectWithKey("NGC1976");
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++) red.setRGB(i % 4, i / 4, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		writeMainObb("images/" + AstroDataLoader.getObjectImageName(m42), png.toByteArray());
		AppDelegate.hasValidMediafiles = true;
		DrawSkyView.InfoFrame frame = skyView().new InfoFrame();
		frame.initInfoFrame(m42, true);
		Bitmap bitmap = (Bitmap) field(DrawSkyView.InfoFrame.class, "bitmap").get(frame);
		assertEquals(Color.RED, bitmap.getPixel(5, 5));
	}

	@Test
	public void failedCalibrationShowsTheLocalizedText() throws Exception {
		SkyCalc.getInstance();
		DrawSkyView view = skyView();
		view.setMode(12);
		// held still for 21 s, pointing at the south pole where no calibration object is
		Orientation orientation = Orientation.getInstance(app);
		field(Orientation.class, "_positionHoldTime").setLong(orientation, 21000);
		orientation.setLockPointEquatorialXYZ(0, 0, -1, false);
		orientation.updatePositionVariables();
		view.measure(0, 0);
		view.draw(new Canvas(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(AstroDataLoader.getLocalizedString("CALIBRATION_FAILED"), field(DrawSkyView.class, "infoTextText").get(view));
	}
}
