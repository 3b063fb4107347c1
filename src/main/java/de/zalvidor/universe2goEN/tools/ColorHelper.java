/*
 * Keeps a palette of ARGB colors in a list and hands out each color as its index into that list,
 * not as a packed color value, so callers resolve it with getColorObjectWithIndex. The constructor
 * fills the list in a fixed order, so textColor is index 0, customColor 16 and transparentColor
 * 18, and colors added later get the next free indices. getInstance lazily creates one shared
 * instance. setCustomColor overwrites the slot at customColor, so every holder of that index sees
 * the new value.
 */
package de.zalvidor.universe2goEN.tools;

import android.graphics.Color;

import java.util.ArrayList;

public class ColorHelper {

    /**
     * Position in this list is the color handle stored in the int fields below.
     */
    ArrayList<Integer> colorList;
    public int textColor;
    public int linesColor;
    public int highlightColor;
    public int starColor;
    public int gridColor;
    public int purpleColor;
    public int blueColor;
    public int grayColor;
    public int darkGrayColor;
    public int lightGrayColor;
    public int greenColor;
    public int yellowColor;
    public int orangeColor;
    public int redColor;
    public int blackColor;
    public int whiteColor;
    public int customColor;
    public int halfTransparentColor;
    public int transparentColor;


    public ColorHelper() {
        colorList = new ArrayList<Integer>();

        textColor = addColorToListWithInt(255,255,0,0);
        linesColor = addColorToListWithInt(255,255,100,0);
        highlightColor = addColorToListWithInt(255,255,255,0);
        starColor = addColorToListWithInt(255,255,255,255);
        // Alpha 175 of 255 makes grid lines partly see-through.
        gridColor = addColorToListWithInt(175,127,127,127);
        purpleColor = addColorToListWithInt(255,255,0,255);
        blueColor = addColorToListWithInt(255,0,0,255);
        grayColor = addColorToListWithInt(255,120,120,120);
        darkGrayColor = addColorToListWithInt(255,80,80,80);
        lightGrayColor = addColorToListWithInt(255,200,200,200);
        greenColor = addColorToListWithInt(255,0,255,0);
        yellowColor = addColorToListWithInt(255,255,255,0);
        orangeColor = addColorToListWithInt(255,255,127,0);
        redColor = addColorToListWithInt(255,255,0,0);
        blackColor = addColorToListWithInt(255,0,0,0);
        whiteColor = addColorToListWithInt(255,255,255,255);
        // Starts as opaque white; setCustomColor replaces this entry in place, so index 16 stays
        // valid.
        customColor = addColorToListWithInt(255,255,255,255);
        halfTransparentColor = addColorToListWithInt(127,0,0,0);
        transparentColor = addColorToListWithInt(0,0,0,0);


    }

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static ColorHelper instance;
    public static ColorHelper getInstance() {
        if (instance == null)
        {
            instance = new ColorHelper();
        }
        return instance;
    }

    /**
     * Scales components given in 0..1 to 0..255 by truncation, e.g. 0.5f becomes (int)127.5 = 127;
     * returns the index of the new entry.
     */
    private int addColorToList(ArrayList<Integer> colorList, final float alpha, final float red, final float  green, final float  blue) {
        colorList.add(Color.argb((int)(alpha * 255),(int)(red * 255),(int)(green * 255),(int)(blue * 255)));
        return colorList.size()-1;
    }


    private int addColorToListWithInt(ArrayList<Integer> colorList, final int alpha, final int red, final int  green, final int blue) {
        colorList.add(Color.argb( alpha, red, green,  blue));
        return colorList.size() - 1;
    }



    /**
     * Negative or too-large indices give fully transparent 0 instead of throwing.
     */
    public int getColorObjectWithIndex(int colorIndex) {
        if (colorList != null && colorIndex >=0 && colorIndex < colorList.size()) {
            return colorList.get(colorIndex).intValue();
        }
        return Color.argb(0, 0, 0, 0);
    }


    /**
     * Appends a color to this instance's palette; keep the returned index to look it up later.
     */
    public int addColorToList( final float alpha, final float red, final float  green, final float  blue) {
        return addColorToList(colorList, alpha,  red,  green,   blue);
    }

    public int addColorToListWithInt( final int alpha, final int red, final int  green, final int  blue) {
        return addColorToListWithInt(colorList,  alpha ,  red ,  green ,  blue);
    }

    /**
     * Components are 0..255; changes the existing customColor entry instead of adding a new one.
     */
    public void setCustomColor(final int alpha, final int red, final int green, final int blue) {
        colorList.set(customColor, Color.argb(alpha, red, green, blue));
    }
}
