package de.zalvidor.universe2goEN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.Helpers;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** The host's part of a phone under Robolectric: sensors, storage, Wi-Fi, speech, media, permissions and location;
 *  and a user's part: pointing the phone, following the next screen, letting time pass while the screen is drawn. */
public class Phone {

	/**
	 * The held pose in radians: azimuth, altitude, roll. While it is null, run sends no sensor
	 * readings.
	 */
	private static float[] pose;
	private static Activity screen;
	private static ActivityController<?> controller;

	/**
	 * Call this at the start of every test. The fields here and the app's singletons are static,
	 * so they outlive the test before.
	 */
	public static void prepare() {
		Application context = RuntimeEnvironment.getApplication();
		try {  // the user taps "Allow" for every permission the manifest asks for
			shadowOf(context).grantPermissions(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Clears the state of a test before, so run never draws its screen and start never closes
		// its controller.
		pose = null;
		screen = null;
		controller = null;
		try {  // the app's process starts anew: its orientation listens to this phone's sensors
			Field instance = Orientation.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Orientation.setStarmapMode(false);  // and is not in the starmap mode that a test before may have left on
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// send looks each sensor up with getDefaultSensor, so every type it sends has to be
		// registered here first.
		for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
				Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION}) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
		}
		ShadowEnvironment.setIsExternalStorageEmulated(true);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Every media source plays for 2000 ms. At 1000 ms a looping player is stopped; a clip
		// that does not loop plays to its end.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
			// the shadow doubles a looping clip's events at every loop: looping media plays on without them
			info.scheduleEventAtOffset(1000, (player, shadow) -> { if (player.isLooping()) shadow.doStop(); });
			return info;
		});
	}

	/** starts an activity as the phone does and answers its text-to-speech data check wherever it is among the started intents */
	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(Intent.ACTION_MAIN));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// A screen that is finishing runs through pause, stop and destroy before the next one is
		// built. A screen that is not finishing stays as it is.
		if (controller != null && controller.get().isFinishing()) controller.pause().stop().destroy();
		ActivityController<T> built = Robolectric.buildActivity(cls, intent).setup();
		controller = built;
		T activity = built.get();
		// Takes off every intent that has been started by now. Only the text-to-speech data check
		// gets an answer, a pass; the others are dropped.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(started.getAction())) {
				shadowOf(activity).receiveResult(started, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
			}
		}
		screen = activity;
		return activity;
	}

	/** the back key: the screen closes as the phone closes it */
	public static void back() {
		// After destroy the controller is cleared, so the next start does not pause and destroy it
		// a second time.
		screen.onBackPressed();
		controller.pause().stop().destroy();
		controller = null;
	}

	/** the screen that the app started last, started as the phone would, or null */
	public static <T extends Activity> T next(Class<T> cls) {
		// Started intents for other classes met before the match are taken off and lost. With no
		// match, the result is null.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals(cls.getName())) {
				return start(cls, started);
			}
		}
		return null;
	}

	/** starts the LocationService the app asked for and gives it one fix from the GPS */
	public static void locate(double latitude, double longitude) {
		Application context = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Only LocationService intents are started: create, then a start command with flags 0 and
		// start id 1.
		for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(LocationService.class.getName())) {
				Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
			}
		}
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		// The listeners get the simulated fix only once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** holds the phone, in the viewer, towards azimuth, altitude and roll (degrees) from now on */
	public static void point(double azimuth, double altitude, double roll) {
		// For example, point(90, 30, 0) stores {pi/2, pi/6, 0}.
		pose = new float[]{(float) Math.toRadians(azimuth), (float) Math.toRadians(altitude), (float) Math.toRadians(roll)};
	}

	/** points the phone at an object of the sky, offset by dAzimuth and dAltitude degrees */
	public static void pointAt(int objectIndex, double dAzimuth, double dAltitude) {
		// Each object's first three floats are its equatorial vector. polar comes back in radians
		// as azimuth then altitude; the degree offsets are added after converting.
		float[] f = AstroDataLoader.objectFloatData, polar = new float[2];
		int i = objectIndex * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		Orientation.getPolarPositionForEquatorialCoordinates(new float[]{f[i], f[i + 1], f[i + 2]}, polar);
		point(Math.toDegrees(polar[0]) + dAzimuth, Math.toDegrees(polar[1]) + dAltitude, 0);
	}

	/** taps the visible text on the screen */
	public static void tap(View view, String text) {
		// A hidden view hides its children too. Every visible TextView whose text matches is
		// clicked, not just the first.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) view.performClick();
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** lets real time pass: the held pose is read by the sensors and the screen is drawn about every 50 ms */
	public static void run(long millis) {
		Bitmap bitmap = null;
		// Runs on wall-clock time. Each round sends readings, advances the main looper 50 ms,
		// draws, then sleeps 40 ms.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			if (pose != null) sendReadings();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Draws only once the window is laid out (width > 0) and not finishing.
			if (screen != null && !screen.isFinishing() && screen.getWindow().getDecorView().getWidth() > 0) {
				View view = screen.getWindow().getDecorView();
				// The bitmap is made once, at the first laid-out size, and reused for every draw
				// after it.
				if (bitmap == null) bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
				view.draw(new Canvas(bitmap));
			}
			try { Thread.sleep(40); } catch (InterruptedException e) { return; }
		}
	}

	// gravity, magnetic field and a gyroscope at rest for the pose, sent from a sensor thread as a phone does;
	// the frame is the viewer's (display towards the eyes) or, in starmap mode, the hand-held one
	private static void sendReadings() {
		final float g = 9.81f, b = 45f, az = pose[0], alt = pose[1], roll = pose[2];
		// A phone at rest reads gravity's reaction. At alt 0 and roll 0 this is {0, 0, 9.81}; at
		// alt 90 degrees it is {-9.81, 0, 0}.
		float[] acc = {(float) (-g * Math.sin(alt)), (float) (g * Math.cos(alt) * Math.sin(roll)), (float) (g * Math.cos(alt) * Math.cos(roll))};
		// a horizontal field of strength b towards the north, in the frame of the phone
		double y = -b * Math.sin(az), z = b * Math.cos(az) * Math.sin(alt);
		// Example: az, alt and roll all 0 give mag = {45, 0, 0}.
		float[] mag = {(float) (b * Math.cos(az) * Math.cos(alt)), (float) (y * Math.cos(roll) + z * Math.sin(roll)), (float) (z * Math.cos(roll) - y * Math.sin(roll))};
		boolean starmap = Orientation.isStarmapMode();
		// The viewer frame negates z; the starmap frame swaps x and z. Example: at alt 0 and roll
		// 0 the viewer gravity is {0, 0, -9.81}.
		float[] gravity = starmap ? new float[]{acc[2], acc[1], acc[0]} : new float[]{acc[0], acc[1], -acc[2]};
		float[] field = starmap ? new float[]{-mag[2], -mag[1], -mag[0]} : new float[]{-mag[0], -mag[1], mag[2]};
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The thread is joined, so all 12 events of this round are delivered before run idles the
		// looper.
		Thread thread = new Thread(() -> {
			for (int i = 0; i < 4; i++) {  // about 80 readings a second
				send(sensorManager, Sensor.TYPE_GRAVITY, gravity);
				send(sensorManager, Sensor.TYPE_MAGNETIC_FIELD, field);
				// All zeros: the phone is not turning.
				send(sensorManager, Sensor.TYPE_GYROSCOPE, new float[3]);
			}
		});
		thread.start();
		try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	private static void send(SensorManager sensorManager, int type, float[] values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
	}

	/** the first view of that class on the screen */
	public static <V extends View> V find(View view, Class<V> cls) {
		if (cls.isInstance(view)) return cls.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static void visibleTexts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** an expansion-file entry stored without compression, as AssetHelper plays it */
	public static void putStored(ZipOutputStream zip, String name, byte[] data) throws IOException {
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
		// a ZipException.
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry e = new ZipEntry(name);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		e.setCrc(crc.getValue());
		// The entry stays open until the next putNextEntry or until the stream is closed.
		zip.putNextEntry(e);
		zip.write(data);
	}

	/** a main expansion file in the app's place holding one stored entry */
	public static void writeMainObb(String name, byte[] data) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		// The main expansion file (true) of version 22, under the obb path for
		// AppDelegate.dataFilePath.
		File f = new File(Helpers.getObbSaveFilePath(AppDelegate.dataFilePath), Helpers.getExpansionAPKFileName(app, true, 22));
		f.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			putStored(zip, name, data);
		}
	}

	/** a 4 x 4 red PNG image */
	public static byte[] redPng() throws IOException {
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		// i % 4 is the column and i / 4 the row, so all 16 pixels are painted.
		for (int i = 0; i < 16; i++) red.setRGB(i % 4, i / 4, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		return png.toByteArray();
	}
}
