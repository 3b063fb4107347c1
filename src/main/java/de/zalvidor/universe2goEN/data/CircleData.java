package de.zalvidor.universe2goEN.data;

/**
 * Class to store Circle information for Drawing
 * 
 */
public class CircleData {

	/**
	 * Circle position for drawing in 2 dimensional space with the values x and y
	 */
	public final float[] position = new float[2];	
	
	/**
	 * Circle color
	 */
	public int color;	
	
	/**
	 * Circle radius
	 */
	public float size;
		
	/**
	 * Circle width (line)
	 */
	public float width;	
	

	
}
