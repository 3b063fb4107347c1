package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.android.vending.expansion.zipfile.Helpers;

import de.zalvidor.universe2goEN.global.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;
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
public class SkyCalcTest {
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

	@Test
	public void sunBehindTheViewerAtNightIsBelowTheHorizon() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		double midnight = -15 * (now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0);
		Orientation orientation = Orientation.getInstance(app);
		orientation.setGeoPosition((float) Math.toRadians(midnight < -180 ? midnight + 360 : midnight), 0, true);
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		int sun = AstroDataLoader.planetDataList[0] * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[sun], f[sun + 1], f[sun + 2]}, polar);
		assertTrue(polar[1] < -0.5f);

		// the starmap held towards the point opposite the sun
		Orientation.setStarmapMode(true);
		orientation.setLockPointEquatorialXYZ(-f[sun], -f[sun + 1], -f[sun + 2], false);
		orientation.updatePositionVariables();
		SkyCalc.getInstance();
		SkyCalc.calculatePositions();
		assertTrue(SkyCalc.isSunBelowHorizon);
	}

	@Test
	public void objectRotationShowsItsImages() throws Exception {
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++) red.setRGB(i % 4, i / 4, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		File obb = new File(Helpers.getObbSaveFilePath(AppDelegate.dataFilePath), Helpers.getExpansionAPKFileName(app, true, 22));
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			Phone.putStored(zip, "images/Mars1.png", png.toByteArray());
		}
		AppDelegate.hasValidMediafiles = true;

		DrawSkyViewController sky = Phone.start(DrawSkyViewController.class);
		sky.onDisplayObjectRotation(AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kMars));
		assertEquals(Color.RED, ((BitmapDrawable) sky.leftImageView.getDrawable()).getBitmap().getPixel(1, 1));
		assertEquals(Color.RED, ((BitmapDrawable) sky.rightImageView.getDrawable()).getBitmap().getPixel(1, 1));
	}
}
