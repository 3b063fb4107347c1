package de.zalvidor.universe2goEN;

import android.graphics.Bitmap;
import android.text.TextPaint;
import android.view.View;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.MatrixUtils;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback, SpeechHelper.SpeechHelperCallback, ToneGenerator.ToneGeneratorCallback
{
    private static final float[]	northPoleUnitVector = {0, 0,  1};
    private static final float[]	southPoleUnitVector = {0, 0, -1};
    private int                     totalObjectCount;
    private int                     activeMode;
    private float            		canvasXSquared, canvasYSquared;
    private float            		canvasPixelFactorX;
    private float            		realPixelFactorX;
    private final float[]			tmpPolar = new float[2];
    private final float[]			tmpPos = new float[2];
    private final float[]			tmpPos1 = new float[2];
    private final float[]			tmpPos2 = new float[2];
    private final float[]			tmpPos3 = new float[2];
    private final float[]			tmpPos4 = new float[2];
    private final float[]			tmpPos5 = new float[2];
    private final float[]			tmpPos6 = new float[2];
    private final float[]			tmpPos7 = new float[2];
    private final float[]			tmpVec3 = new float[3];
    private final float[]			tmpEQXYZ = new float[3];
    private final float[]			tmpHORXYZ = new float[3];
    private final float[]			tmpSize = new float[2];
    private float[]					rotationMatrixH2E = new float[9];
    private float     				alphaConstellationLines;
    private float     				alphaConstellationArt;
    private float					stereoStart, stereoSlope;
    private int						_searchObject;
    private float					minBrightObjectDistance;
    private float					minAlignmentObjectDistance;
    private short[]              	calcIndexOfObjectIndex;
    private int[]              		objectIndexOfCalcIndex;
    private float[]            		objectCalcData;
    private float[]            		objectFloatData;
    private boolean                 showConstellationLines;
    private boolean                 showConstellationArt;
    private int            			alignmentObject;
    private int            			zoomObject;
    private int             		selectedConstellation;
    private int                     gridColor;
    private int                     highlightColor;
    private int                     linesColor;
    private int                     textLabelFontSize;
    private ColorHelper             colorHelper;
    ArrayList<Integer>		        centerObjectCandidates;
    BitmapCache                     bitmapCache;
    TextPaint                       paintLabelText;

    private void drawConstellation(int constellationObjIndex, float centerPixelX, float centerPixelY, float objectDistanceSquared, boolean showConstellationName, boolean dimConstellationLines, boolean showStarsOfLines){
        if(objectDistanceSquared < Constants.kCenterCircleRadiusRAD2)
            centerObjectCandidates.add(constellationObjIndex);

        // has array with star connections (defines constellation lines)
        if(showConstellationLines) {
            // 30 connections, 2 values each, the values are indexes of the corresponding astro objects
            int constellationTableRowBase_2_Values = AstroDataLoader.getConstellationIndex(constellationObjIndex) * 30 * 2;
            // if dimConstellationLines then draw at 50%  
            float alphaConstellationLines_eff = dimConstellationLines ? 0.5f * this.alphaConstellationLines : this.alphaConstellationLines;
            for (int k = 0; k < 30; k++) {
                // points to the first value of the 2 value sequence for connection k
                // which in turn contain the indexes of the objects that should be connected with a line
                int starIndex_obj1 = AstroDataLoader.constellationStarsList[constellationTableRowBase_2_Values + (k * 2)];
                int starIndex_obj2 = AstroDataLoader.constellationStarsList[constellationTableRowBase_2_Values + (k * 2) + 1];
                if (starIndex_obj1 > 0 && starIndex_obj2 > 0) {
                    totalObjectCount++;

                    drawConnection(starIndex_obj1, starIndex_obj2, alphaConstellationLines_eff, false);

                    if(showStarsOfLines){
                        drawStarWithCalcIndex(calcIndexOfObjectIndex[starIndex_obj1], false);
                        drawStarWithCalcIndex(calcIndexOfObjectIndex[starIndex_obj2], false);
                    }
                }
            }
        } // end if showConstellationLines

        // draw constellation name unless the lines are dimmed
        if(showConstellationName && !dimConstellationLines) {
            drawText(getConstellationName(constellationObjIndex), centerPixelX, centerPixelY, textLabelFontSize, paintLabelText);
        }

        if(showConstellationArt && ((selectedConstellation == constellationObjIndex) || objectDistanceSquared < 0.019495515f)) {
	        String imageName = AstroDataLoader.getObjectImageName(constellationObjIndex);
	        if(!UtilHelper.isBlank(imageName))
	        	drawImageWithAlignmentPoints(imageName, AstroDataLoader.getConstellationImagePoints(constellationObjIndex), alphaConstellationArt);
		}

    }

    private String getConstellationName(int constellationIndex){
        String constellationName = AstroDataLoader.getLocalizedObjectName(constellationIndex);
        // localized name unless the latin setting is on in mode 2
        boolean showConstellationNameLatin = AppSettings.getSettingBool(Constants.kShowConstellationNameLatin);
    	if(!showConstellationNameLatin || activeMode != 2) {
    		if(!UtilHelper.isBlank(constellationName))
    			return constellationName;
    	}
        // latin name, also used when there is no localized name
        String symbolKey = AstroDataLoader.getObjectID(constellationIndex)+"_LAT";
        return AstroDataLoader.getLocalizedString(symbolKey);
    } // getConstellationName

    private void drawConnection(int starIndex1, int starIndex2, float constellationLineAlpha, boolean markAsValidConnection) {

        if (starIndex1 > 0 && starIndex2 > 0) {
            float s11, s12, s21, s22;
            boolean s1Invisible, s2Invisible;
            int colorToUse = 0;
            short calcIndexStar1 = calcIndexOfObjectIndex[starIndex1];
            if (calcIndexStar1 == 0) {
                getPositionForObject(starIndex1, tmpPos1);
                s11 = tmpPos1[0] * tmpPos1[0];
                s12 = tmpPos1[1] * tmpPos1[1];
            } else {
                int p = calcIndexStar1 * 8;
                tmpPos1[0] = objectCalcData[p++];
                tmpPos1[1] = objectCalcData[p++];
                s11 = objectCalcData[p++];
                s12 = objectCalcData[p];
            }
            s1Invisible = s11 > canvasXSquared || s12 > canvasYSquared;
            short calcIndexStar2 = calcIndexOfObjectIndex[starIndex2];
            if (calcIndexStar2 == 0) {
                getPositionForObject(starIndex2, tmpPos2);
                s21 = tmpPos2[0] * tmpPos2[0];
                s22 = tmpPos2[1] * tmpPos2[1];
            } else {
                int p = calcIndexStar2 * 8;
                tmpPos2[0] = objectCalcData[p++];
                tmpPos2[1] = objectCalcData[p++];
                s21 = objectCalcData[p++];
                s22 = objectCalcData[p];
            }
            s2Invisible = s21 > canvasXSquared || s22 > canvasYSquared;

            float combinedX = tmpPos1[0] - tmpPos2[0];
            float combinedY = tmpPos1[1] - tmpPos2[1];
            boolean star1And2HaveAlmostSameLocation = (combinedX * combinedX + combinedY * combinedY) < 1e-09f;
            if ((!s1Invisible || !s2Invisible) && !star1And2HaveAlmostSameLocation) {
                float zCoord1 = 0f;
                float zCoord2 = 0f;

                if (markAsValidConnection) {
                    colorToUse = highlightColor;
                } else {
                    colorToUse = linesColor;
                }

                if (activeMode == 9 && this.stereoSlope != 0) {
                    float zDiff1 = this.objectFloatData[starIndex1 * 6 + 3];
                    float effZDiff1 = MathHelper.MIN(1, MathHelper.MAX(0, this.stereoSlope * zDiff1 + this.stereoStart));
                    zCoord1 = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference) * effZDiff1 * this.realPixelFactorX;

                    float zDiff2 = this.objectFloatData[starIndex2 * 6 + 3];
                    float effZDiff2 = MathHelper.MIN(1, MathHelper.MAX(0, this.stereoSlope * zDiff2 + this.stereoStart));
                    zCoord2 = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference) * effZDiff2 * this.realPixelFactorX;
                }

                drawLineShort(tmpPos1[0], tmpPos1[1], zCoord1, tmpPos2[0], tmpPos2[1], zCoord2, colorToUse, constellationLineAlpha, 1);

                if (calcIndexStar1 == 0) {
                    drawStar(starIndex1, tmpPos1[0], tmpPos1[1], s11 + s12, 99, getObjectFloat(starIndex1, 4), false);
                }
                if (calcIndexStar2 == 0) {
                    drawStar(starIndex2, tmpPos2[0], tmpPos2[1], s21 + s22, 99, getObjectFloat(starIndex2, 4), false);
                }
            }
        }
    }

    private void drawImageWithAlignmentPoints(String imageName, String imageAlignmentPoints, float alpha) {
		Bitmap bitmap = bitmapCache.cacheImage(imageName, imageName);
		if(bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			tmpSize[0] = width;
			tmpSize[1] = height;
	    	ArrayList<float[]> alignmentPoints = new ArrayList<float[]>();
			// entries look like "starKey:x-y", separated by '#'
	    	String[] coords = imageAlignmentPoints.split("#");
	    	for(String coordPair: coords) {
	    		String[] parts = coordPair.split(":");
	    		if(parts.length > 1){
	    			String starName = parts[0];
		    		parts = parts[1].split("-");
		    		if(parts.length > 1) {
			    		float x = UtilHelper.getFloatFromString(parts[0]);
			    		float y = UtilHelper.getFloatFromString(parts[1]);
			    		// Constellation point: image alignment points
			    		tmpPos1[0] = (x - tmpSize[0] * 0.5f);
			    		tmpPos1[1] = (tmpSize[1] * 0.5f - y);
			    		int calcIndex = AstroDataLoader.getObjectIndexForStarWithKey(starName);
			    		if(calcIndex >= 0) {
				    		tmpVec3[0] = AstroDataLoader.objectFloatData[calcIndex * 6];
				    		tmpVec3[1] = AstroDataLoader.objectFloatData[calcIndex * 6 + 1];
				    		tmpVec3[2] = AstroDataLoader.objectFloatData[calcIndex * 6 + 2];
				    		float h = getPositionForEquatorialCoordinates(tmpVec3, tmpPos);
				    		if (h < 1.2f) {
				    			alignmentPoints.add(new float[]{tmpPos1[0], tmpPos1[1], tmpPos[0], tmpPos[1]});
				    		}
			    		}
			    	}
		    	}
	    	}
	    	if(alignmentPoints.size() > 1) {
		    	// keep aspect ratio
		    	float[] p1 = alignmentPoints.get(0);
		    	tmpPos1[0] = p1[0];
		    	tmpPos1[1] = p1[1];
                tmpPos2[0] = p1[2];
                tmpPos2[1] = p1[3];
		    	float[] p2 = alignmentPoints.get(1);
		    	tmpPos3[0] = p2[0];
		    	tmpPos3[1] = p2[1];
                tmpPos4[0] = p2[2];
                tmpPos4[1] = p2[3];
		    	tmpPos5[0]	= tmpPos3[0] - tmpPos1[0];
		    	tmpPos5[1]	= tmpPos3[1] - tmpPos1[1];
		    	tmpPos6[0]	= tmpPos4[0] - tmpPos2[0];
		    	tmpPos6[1]	= tmpPos4[1] - tmpPos2[1];

		    	float scaleFactor = MatrixUtils.vector2Length(tmpPos6) / MatrixUtils.vector2Length(tmpPos5);
		    	tmpPos1[0] *= scaleFactor;
		    	tmpPos1[1] *= scaleFactor;
		    	tmpPos3[0] *= scaleFactor;
		    	tmpPos3[1] *= scaleFactor;
		    	tmpPos5[0]	= tmpPos3[0] - tmpPos1[0];
		    	tmpPos5[1]	= tmpPos3[1] - tmpPos1[1];
		    	// calc angle between the image vector and the sky vector
		    	float cosAngle = (tmpPos6[0] * tmpPos5[0] + tmpPos6[1] * tmpPos5[1]) / (MatrixUtils.vector2Length(tmpPos6) * MatrixUtils.vector2Length(tmpPos5));
		    	float angle = MathHelper.acosf(cosAngle);
		    	float sign = tmpPos6[0] * tmpPos5[1] - tmpPos6[1] * tmpPos5[0];
		    	if(sign > 0)
		    		angle = -angle;
		    	float cosAngle2 = MathHelper.cosf(angle);
		    	float sinAngle = MathHelper.sinf(angle);
		    	float x = tmpPos1[0];
		    	float y = tmpPos1[1];
		    	tmpPos1[0] = x * cosAngle2 - y * sinAngle;
		    	tmpPos1[1] = x * sinAngle + y * cosAngle2;
                tmpPos7[0] = tmpPos2[0] - tmpPos1[0];
                tmpPos7[1] = tmpPos2[1] - tmpPos1[1];
		        totalObjectCount++;
                drawMythologyImage(tmpPos7[0], tmpPos7[1], bitmap, tmpSize[0] * scaleFactor, tmpSize[1] * scaleFactor, false, -angle, alpha);
	    	}
		}
	}


    // returns true for on screen
    private boolean drawAstroObjectWithCalcIndex(int calcIndex, boolean isSelected) {
        int baseIndex = calcIndex * 8;
        float pixelDistanceSquaredX = objectCalcData[baseIndex + 2];
        float pixelDistanceSquaredY = objectCalcData[baseIndex + 3];
        if (!(pixelDistanceSquaredX > canvasXSquared || pixelDistanceSquaredY > canvasYSquared)) {
            drawAstroObject(objectIndexOfCalcIndex[calcIndex], objectCalcData[baseIndex], objectCalcData[baseIndex + 1], pixelDistanceSquaredX + pixelDistanceSquaredY, objectCalcData[baseIndex + 4], objectCalcData[baseIndex + 7], isSelected);
            return true;
        }
        return false;
    }

	private void drawAstroObject(int objectIndex, float centerPixelX, float centerPixelY,
                                 float objectDistanceSquared, float brightness, float centerDistanceSquared, boolean isSelected){
		
		char objectType = AstroDataLoader.objectTypeData[objectIndex];
		boolean showText = (objectIndex == _searchObject) || isSelected;
		if(objectDistanceSquared < Constants.kCenterCircleRadiusRAD2) {
            centerObjectCandidates.add(objectIndex);
        }
        // track the closest bright object
		if(brightness < 4.0f && objectDistanceSquared < minBrightObjectDistance){
			minBrightObjectDistance = objectDistanceSquared;
        }
        if(brightness < 2.9f && centerDistanceSquared < minAlignmentObjectDistance) {
        	// must check first validity
        	if((this.activeMode != 12) || isValidCalibrationObject(objectIndex)) {
                minAlignmentObjectDistance = centerDistanceSquared;
                alignmentObject = objectIndex;
            }
        }
        // size scaled by pi/10800 (arcminutes to radians)
        float objectSize = this.getObjectFloat(objectIndex, 5) * 0.00029088822f;
        float factor = canvasPixelFactorX / realPixelFactorX;
        objectSize *= factor;
        float zDiff = objectFloatData[objectIndex * 6 + 3];
        String imageName = UtilHelper.compare(AstroDataLoader.getObjectID(objectIndex), Constants.kMoon)
                ? AstroDataLoader.getObjectImageName(objectIndex)
                : AstroDataLoader.getObjectImageName(objectIndex);
        totalObjectCount++;
        float stereoEffect = 0;
        // stereo offset in mode 9
        if (this.activeMode == 9 && this.stereoSlope != 0) {
            float effZDiff = MathHelper.MIN(1, MathHelper.MAX(0, this.stereoSlope * zDiff + this.stereoStart));
            stereoEffect = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference) * effZDiff * this.realPixelFactorX;
        }
        if (objectSize < Constants.kObjectCircleSize || UtilHelper.isBlank(imageName)) {
            objectSize = Constants.kObjectCircleSize;
            if(UtilHelper.isBlank(imageName))
                imageName = AstroDataLoader.getObjectSymbol(objectIndex);
            // as a last resort, draw circle
            if(!UtilHelper.isBlank(imageName))
                drawThumbImage(centerPixelX, centerPixelY, stereoEffect, imageName, (int) (objectSize * realPixelFactorX));
            else
                drawCircle(centerPixelX, centerPixelY, stereoEffect, (int) (objectSize), true, gridColor, 1);
        }
        else {
            if (objectIndex == zoomObject) {
                // give correct size in destination pixels
                drawImage(centerPixelX, centerPixelY, stereoEffect, imageName, (int) (objectSize * realPixelFactorX));
            } else {
                drawThumbImage(centerPixelX, centerPixelY, stereoEffect, imageName, (int) (objectSize * realPixelFactorX));
            }
        }
        if( (this.activeMode == 12) && isValidCalibrationObject(objectIndex)) {
            // mark this as a setting object (the objects representing a selection for calibration)
            markObjectWithCircle(objectIndex, colorHelper.greenColor);
            showText = true;
        }
        // drawing object name - first get name
        if(showText) {
            String name;
            if(objectType == 'd') {
                name = UtilHelper.isBlank(AstroDataLoader.getSkyObjectMessier(objectIndex)) ? AstroDataLoader.getLocalizedTrivialName(objectIndex) : AstroDataLoader.getSkyObjectMessier(objectIndex);
            }
            else
                name = AstroDataLoader.getLocalizedObjectName(objectIndex);

            drawText(name, centerPixelX, centerPixelY - MathHelper.toRadians(2), textLabelFontSize, paintLabelText);
        }
    }

    private void drawHorizontalGrid(){
        int gridStepping = 5;
        // get vector pointing to the center of our view in the horizontal system
        rotationMatrixH2E = Orientation.getRotationMatrixH2E();
        UtilHelper.convert2PolarV(Orientation.getViewPointHorizontalXYZ(), tmpPolar);
        float midAlt = MathHelper.toDegrees(tmpPolar[1]);
        tmpPos[0] = 0f;
        tmpPos[1] = 0f;
        for (int h = MathHelper.round(midAlt / 10f) * 10 - 20; h < MathHelper.round(midAlt / 10f) * 10 + 20; h += 10) {
            if (h < 80) {
                boolean firstPass = true;
                for (float a = -180; a < 180; a += gridStepping) {
                    UtilHelper.convert2Rectangular(tmpPolar[0] + MathHelper.toRadians(a), MathHelper.toRadians(h), tmpHORXYZ);
                    // now convert back to equatorial
                    MatrixUtils.matrix3MultiplyVector3(rotationMatrixH2E, tmpHORXYZ, tmpEQXYZ);
                    float s = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos1);
                    if(s < 1.3) {
                        if (!firstPass)
                            drawLine(tmpPos[0], tmpPos[1], 0, tmpPos1[0], tmpPos1[1], 0, gridColor, 1.0f, 1.0f);
                        firstPass = false;
                        tmpPos[0] = tmpPos1[0];
                        tmpPos[1] = tmpPos1[1];
                    }
                }
            } else {
                // near the polar regions, make a circle
                float[] polePoint = midAlt > 0 ? northPoleUnitVector : southPoleUnitVector;
                // now convert back to equatorial
                MatrixUtils.matrix3MultiplyVector3(rotationMatrixH2E, polePoint, tmpEQXYZ);
                float s = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos1);
                if(s < 1.5) {
                    drawCircle(tmpPos1[0], tmpPos1[1], 0, MathHelper.toRadians(20), false, gridColor, 1);
                }
            }
        }
        // lines from zenith to horizon
        for (float a = -180; a < 180; a += 10) {
            long altitudeUpper = (long) MathHelper.MIN(80, midAlt + 30);
            long altitudeLower = (long) MathHelper.MAX(-80, midAlt - 30);
            UtilHelper.convert2Rectangular(MathHelper.toRadians(a), MathHelper.toRadians(altitudeLower), tmpHORXYZ);
            MatrixUtils.matrix3MultiplyVector3(rotationMatrixH2E, tmpHORXYZ, tmpEQXYZ);
            float s1 = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos1);
            UtilHelper.convert2Rectangular(MathHelper.toRadians(a), MathHelper.toRadians(altitudeUpper), tmpHORXYZ);
            MatrixUtils.matrix3MultiplyVector3(rotationMatrixH2E, tmpHORXYZ, tmpEQXYZ);
            float s2 = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos2);
            if(s1 < 3.1415927f && s2 < 3.1415927f) {
                drawLineSegment(tmpPos1[0], tmpPos1[1], 0, tmpPos2[0], tmpPos2[1], 0, gridColor, 1.0f);
            }
        }
    }

}
