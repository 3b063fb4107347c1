package de.zalvidor.universe2goEN.data;

import java.util.Random;

/**
 * A meteor moves linearly along one random direction from a point near the star to a farther
 * point, over lifetimeSteps steps.
 */
public class MeteorObject {

	float[] currentEQ;
	float[] sourceEQ;
	float[] targetEQ;
	float brightness;
	int step;
	int lifetimeSteps;
	
	float incrementX=0.0f;
	float incrementY=0.0f;
	float incrementZ=0.0f;
	
	/**
	 * Create a random Meteor, inside a "bow" defined by a given star
	 * @param starEQ the star position
	 */
	public MeteorObject(float[] starEQ) {
		Random randomGenerator = new Random();
		// random direction:
		float rndX = (randomGenerator.nextFloat()-0.5f)*2;
		float rndY = (randomGenerator.nextFloat()-0.5f)*2;
		float rndZ = (randomGenerator.nextFloat()-0.5f)*2;
		// from center position a random distance from 0-0.2 in the given direction
		float rndDist = (randomGenerator.nextFloat())*0.2f;
		float rndDistFar = 0.7f+(randomGenerator.nextFloat())*0.4f;
		//Generate a random point in the given direction and distance, relative to the star
		float[]  vectorPosition = {rndX,rndY,rndZ};
		float vector_LEN = (float) Math.sqrt(vectorPosition[0]*vectorPosition[0]+vectorPosition[1]*vectorPosition[1]+vectorPosition[2]*vectorPosition[2]);
		vectorPosition[0] = vectorPosition[0]/vector_LEN;
		vectorPosition[1] = vectorPosition[1]/vector_LEN;
		vectorPosition[2] = vectorPosition[2]/vector_LEN;
		float[]  vectorPosition_new = {vectorPosition[0]*rndDist,vectorPosition[1]*rndDist,vectorPosition[2]*rndDist};
		float[]  vectorPosition_newFar = {vectorPosition[0]*rndDistFar,vectorPosition[1]*rndDistFar,vectorPosition[2]*rndDistFar};
		
		this.sourceEQ = new float[] {starEQ[0]+vectorPosition_new[0],starEQ[1]+vectorPosition_new[1],starEQ[2]+vectorPosition_new[2]};
		this.targetEQ = new float[] {starEQ[0]+vectorPosition_newFar[0],starEQ[1]+vectorPosition_newFar[1],starEQ[2]+vectorPosition_newFar[2]};
		this.brightness = 0.5f+(randomGenerator.nextFloat())*0.5f;
		// nextInt(5) returns 0 to 4, so a meteor lives 12 to 16 steps.
		this.lifetimeSteps = 12+randomGenerator.nextInt(5);
		// currentEQ shares the sourceEQ array until the first advance replaces it with a new
		// array.
		this.currentEQ = sourceEQ;
		this.step = 0;
		// For example, a 0.6 span over 12 steps moves 0.05 per step.
		this.incrementX = (targetEQ[0]-sourceEQ[0])/lifetimeSteps;
		this.incrementY = (targetEQ[1]-sourceEQ[1])/lifetimeSteps;
		this.incrementZ = (targetEQ[2]-sourceEQ[2])/lifetimeSteps;
	}
	
	/**
	 * Advance the Meteor for one step in movement
	 * @return <code>true</code>, if the Meteor has moved and <code>false</code> if its lifetime is over
	 */
	public boolean advance() {
		// linear movement: just enough .....
		if (step<lifetimeSteps) {
			// The position uses step before it is incremented. The first call therefore yields the
			// source, and the last yields 11/12 of the path for 12 steps, so the target itself is
			// never reached.
			currentEQ = new float[]{sourceEQ[0]+step*incrementX,sourceEQ[1]+step*incrementY,sourceEQ[2]+step*incrementZ};
			step++;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return the brightness
	 */
	public float getBrightness() {
		return brightness;
	}

	/**
	 * @param brightness the brightness to set
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	/**
	 * @return the currentEQ
	 */
	public float[] getCurrentEQ() {
		return currentEQ;
	}

	/**
	 * @return the step
	 */
	public int getStep() {
		return step;
	}

	/**
	 * @param step the step to set
	 */
	public void setStep(int step) {
		// A value at or above lifetimeSteps ends the meteor on the next advance.
		this.step = step;
	}

	


	

}
