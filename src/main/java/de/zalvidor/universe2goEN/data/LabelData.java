package de.zalvidor.universe2goEN.data;

import de.zalvidor.universe2goEN.ScreenScaler;
import de.zalvidor.universe2goEN.tools.ColorHelper;

/**
 * Class to store Label information for Drawing
 * 
 */
public class LabelData {

	/**
	 * Label position for drawing in 2 dimensional space with the values x and y
	 */
	public final float[] position = new float[2];
	
	/**
	 * Label width and height
	 */
	public final int[] size = new int[2];
	
	/**
	 * Label text color
	 */
	public int textColor;
	
	/**
	 * Label background color (maybe transparent)
	 */
	public int bgColor;

	/**
	 * Label text size
	 */
	public float fontSize;	

	/**
	 * Label text
	 */
	public String text;
	
	/**
	 * Label
	 * set defaults (ColorObject, font size and dummy text)
	 */
	public LabelData() 	 {
		// The defaults are the theme text color on a transparent background. The font size is 11
		// scaled by the screen factor, so a factor of 2 gives 22. The placeholder text shows if
		// text is never set.
		ColorHelper colorH = ColorHelper.getInstance();
		textColor = colorH.getColorObjectWithIndex(colorH.textColor);
		bgColor = colorH.getColorObjectWithIndex(colorH.transparentColor);
		fontSize = ScreenScaler.getPixelNormFactor() * 11.0f;
		text = "LABEL_NO_TEXT";
	}

	
}
