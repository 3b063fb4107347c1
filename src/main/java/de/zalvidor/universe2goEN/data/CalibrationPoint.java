package de.zalvidor.universe2goEN.data;

import de.zalvidor.universe2goEN.tools.UtilHelper;

/**
 * CalibrationPoint is the class which contain the values for the sensors
 * and the actual values of the calibration object
 * 
 */

public class CalibrationPoint {

	private int objectIndex;						// index to the calibration object

	public float getRoll() {
		return roll;
	}

	private float roll;
	private final float[] actualHorPolar = new float[2];
	private final float[] sensorHorPolar = new float[2];

	/**
	 * aSensorHorPolar needs at least three values: azimuth, altitude and roll. aActualHorPolar
	 * needs at least two. The values are copied, but the getters hand out the internal arrays.
	 */
	public CalibrationPoint(int aObjectIndex, float[] aActualHorPolar,
			float[] aSensorHorPolar) {
		this.objectIndex = aObjectIndex;	
		this.roll = aSensorHorPolar[2];
		this.actualHorPolar[0] = aActualHorPolar[0];
		this.actualHorPolar[1] = aActualHorPolar[1];
		this.sensorHorPolar[0] = aSensorHorPolar[0];
		this.sensorHorPolar[1] = aSensorHorPolar[1];
	}

	public float[] getActualHorPolar() {
		return actualHorPolar;
	}

	public int getObjectIndex() {
		return objectIndex;
	}

	public float[] getSensorHorPolar() {
		return sensorHorPolar;
	}

	/**
	 * The result is positive when the sensor reads higher than the actual altitude.
	 */
	public float deltaAlt() {
		return sensorHorPolar[1] - actualHorPolar[1];
	}

	public float deltaAz() {
		return UtilHelper.deltaAzimuthRAD(sensorHorPolar[0], actualHorPolar[0]);
	}

	

}
