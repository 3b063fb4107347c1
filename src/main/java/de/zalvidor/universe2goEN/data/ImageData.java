package de.zalvidor.universe2goEN.data;

import android.graphics.Bitmap;

/**
 * Class to store Image-Data for Drawing
 * 
 */
public class ImageData {

	/**
	 * Image Bitmap
	 */
	public Bitmap bitmap;	
	
	/**
	 * Image Name
	 */
	public String imageName;
	
	/**
	 * Image position for drawing in 2 dimensional space with the values x and y
	 */
	public final float[] position = new float[2];
	
	/**
	 * Image width and height
	 */
	public final int[] size = new int[2];

	/**
	 * Leaves bitmap and imageName null, and position and size zero, until the caller fills them.
	 */
	public ImageData() {
	}

	
}
