/*
 * Drives the Orientation singleton under Robolectric and reads back its state, some of it from
 * private fields by reflection. Each test feeds gravity and magnetic-field events straight to the
 * shadow sensor manager's listeners. setUp runs Phone.prepare, which clears the singleton and
 * installs the sensors. tearDown stops any instance a test started, so its listeners do not carry
 * into the next test.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
	private SensorManager sensorManager;
	private Orientation orientation;

	@Before
	public void setUp() {
		Phone.prepare();
		sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	@After
	public void tearDown() {
		if (orientation != null) orientation.stop();
	}

	/**
	 * Polls up to 100 times at 20 ms, about 2 s, until a listener is registered, because events
	 * sent before then reach no listener and are lost.
	 */
	private void startOrientation() throws InterruptedException {
		orientation = Orientation.getInstance(RuntimeEnvironment.getApplication());
		orientation.start();
		for (int i = 0; i < 100 && shadowOf(sensorManager).getListeners().isEmpty(); i++) Thread.sleep(20);
	}

	private void send(int type, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
	}

	/** the viewer held towards azimuth and altitude (degrees, roll 0), as Phone sends it, n gravity and field readings */
	private void hold(double azimuth, double altitude, int n) throws InterruptedException {
		// At roll 0 and altitude 0, gravity is (0, 0, -9.81), and the field at azimuth 0 is (-45,
		// 0, 0); at altitude 60, gravity becomes about (-8.50, 0, -4.91).
		double az = Math.toRadians(azimuth), alt = Math.toRadians(altitude), g = 9.81, b = 45;
		for (int i = 0; i < n; i++) {
			send(Sensor.TYPE_GRAVITY, (float) (-g * Math.sin(alt)), 0, (float) (-g * Math.cos(alt)));
			send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-b * Math.cos(az) * Math.cos(alt)), (float) (b * Math.sin(az)), (float) (b * Math.cos(az) * Math.sin(alt)));
			// The pause spaces the events' System.nanoTime timestamps about 10 ms apart.
			Thread.sleep(10);
		}
	}

	private Object field(String name) throws Exception {
		Field f = Orientation.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(orientation);
	}

	@Test
	public void stopReleasesTheSensorsAndStartTakesThemAgain() throws Exception {
		startOrientation();
		send(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
		orientation.stop();
		// This face-down reading is sent while stopped, so it must not reach the instance, which
		// still reports not heading down.
		send(Sensor.TYPE_GRAVITY, 0, 0, -9.81f);  // laid face down while stopped
		assertFalse(orientation.isDeviceHeadingDown());
		startOrientation();
		send(Sensor.TYPE_GRAVITY, 0, 0, -9.81f);
		assertTrue(orientation.isDeviceHeadingDown());
	}

	@Test
	public void lockingAtAHorizontalPositionHoldsTheViewThere() throws Exception {
		orientation = Orientation.getInstance(RuntimeEnvironment.getApplication());
		orientation.setGeoPosition((float) Math.toRadians(13.4), (float) Math.toRadians(52.5), true);
		orientation.initialize();
		// The lock is given in radians as azimuth 120 and altitude 30; after
		// updatePositionVariables the view point must match it within 0.1 degree.
		orientation.setLockPointHorizontalPolar(new float[]{(float) Math.toRadians(120), (float) Math.toRadians(30)});
		orientation.updatePositionVariables();
		float[] view = Orientation.getViewPointHorizontalPolar();
		assertEquals(120, Math.toDegrees(view[0]), 0.1);
		assertEquals(30, Math.toDegrees(view[1]), 0.1);
		orientation.unlockPointOfView();
	}

	@Test
	public void withoutGyroscopeATurnIsSeenAsMovement() throws Exception {
		// The gyroscope is removed before start, so the orientation has only gravity and field
		// readings from which to judge motion.
		shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		startOrientation();
		// Sixty level readings towards azimuth 0 settle it at rest before the turn.
		hold(0, 0, 60);
		boolean moved = false;
		// Up to ten single readings at altitude 60 are sent, stopping as soon as getMoveStatus
		// reports a value above 0.
		for (int i = 0; i < 10 && !moved; i++) {
			hold(0, 60, 1);  // the head turned up quickly
			moved = orientation.getMoveStatus() > 0;
		}
		assertTrue(moved);
	}

	@Test
	public void ellipsoidFitCountsAHighSouthernPointInItsRing() throws Exception {
		startOrientation();
		orientation.startEllipsoidFit();
		hold(180, 80, 60);
		// The segment tables are private, so they are read by reflection after sixty readings at
		// azimuth 180 and altitude 80.
		int[] start = (int[]) field("altStartIndices"), range = (int[]) field("azRange"), counts = (int[]) field("ellipsoidFitSegmentCount");
		// Altitude 80 is shifted by 90 into the range 0 to 180 and split into 15-degree rings: 170
		// / 15 gives ring 11 in integer division.
		int ring = (80 + 90) / 15;
		assertEquals(5, counts[start[ring] + 2 * range[ring]]);  // the ring's segment at half a turn
	}
}
