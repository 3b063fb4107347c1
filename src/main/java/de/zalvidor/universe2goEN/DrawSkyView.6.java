package de.zalvidor.universe2goEN;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

public class DrawSkyView extends View
        implements  AudioManager.AudioManagerCallback,
                    SpeechHelper.SpeechHelperCallback,
                    ToneGenerator.ToneGeneratorCallback {


    /* GRID COLOR */
    private int gridColor;

    /* COLOR HELPER */
    private ColorHelper colorHelper;

    /* OBJECT DATA */
    private float objectFloatData[];

    /* EYE */
    private boolean dominantEyeLeft;
    private boolean leftEye;
    private boolean rightEye;

    /* TMP */
    private final float tmpPolar[] = new float[2];
    private final float tmpPos[] = new float[2];
    private final float tmpPos1[] = new float[2];
    private final float tmpPos2[] = new float[2];
    private final float tmpVec3[] = new float[3];
    private final float tmpEQXYZ[] = new float[3];

    /* POLE VECTORS */
    private final static float northPoleUnitVector[] = {0,0,1};
    private final static float southPoleUnitVector[] = {0,0,-1};

    /* DIMENSION PIXELS */

    private Canvas  mCanvas;

    Paint paintPoint;
    Paint paintLine1px;
    Paint paintCircle;

    private float realPixelFactorX; // used for circles

    private float canvasPixelFactorX;
    private float canvasPixelFactorY;
    private final float canvasCenterLeft[]= new float[2];
    private final float canvasCenterRight[]= new float[2];
    private float canvasBorderRadiusInPoints;
    private float canvasBorderLeft;
    private float canvasBorderRight;


    /* drawEquatorialGrid */
    private void drawEquatorialGrid(){

        UtilHelper.convert2PolarV(Orientation.getViewPointEquatorialXYZ_Corrected(), tmpPolar);

        float viewpointDEC = MathHelper.toDegrees(tmpPolar[1]);

        tmpPos[0] = tmpPos[1] = 0;

        for(int DEC = 10 * (MathHelper.round( viewpointDEC/10))-2*10; DEC < 10 * (MathHelper.round( viewpointDEC/10))+2*10; DEC += 10){

            if (DEC < 80){

                boolean first = true;
                for(float RA = -180; RA < 180-0; RA+= 5){

                    UtilHelper.convert2Rectangular(tmpPolar[0]+MathHelper.toRadians(RA), MathHelper.toRadians(DEC), tmpEQXYZ);
                    if (getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos1) < 1.3){

                        if (!first){
                            drawLine(tmpPos[0], tmpPos[1], 0, tmpPos1[0], tmpPos1[1], 0, gridColor, 1, 1);
                        }else{
                            first = false;
                        }

                        tmpPos[0] = tmpPos1[0];
                        tmpPos[1] = tmpPos1[1];

                    }

                }

            }else{

                // close to the pole, draw a circle around the visible pole instead
                float[] poleVector = Orientation.getViewPointEquatorialXYZ_Corrected()[2]>0 ? northPoleUnitVector : southPoleUnitVector;

                if (getPositionForEquatorialCoordinates(poleVector, tmpPos1) < 1.5){
                    drawCircle(tmpPos1[0], tmpPos1[1], 0, MathHelper.toRadians(2 * 10), false, gridColor, 1);
                }

            }


        }

        for(float RA = -180; RA < 180-0; RA+=10){

            long higherDEC = (long)MathHelper.MIN(80,(viewpointDEC +3*10));
            long lowerDEC = (long)MathHelper.MAX(-80,(viewpointDEC -3*10));


            UtilHelper.convert2Rectangular( MathHelper.toRadians(RA), MathHelper.toRadians(lowerDEC), tmpEQXYZ);
            float lowerPosition = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos1);


            UtilHelper.convert2Rectangular( MathHelper.toRadians(RA), MathHelper.toRadians(higherDEC), tmpEQXYZ);
            float higherPosition = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos2);

            if (lowerPosition < 1.5 && higherPosition < 1.5){

                drawLineSegment(tmpPos1[0], tmpPos1[1], 0, tmpPos2[0], tmpPos2[1], 0, gridColor, 1);

            }

        }



    }



    /* markObjectWithCircle */
    private void markObjectWithCircle(int index, int markerInt){

        if(index > 0){


            int i = index * 6;

            tmpVec3[0] = objectFloatData[i];
            tmpVec3[1] = objectFloatData[i+1];
            tmpVec3[2] = objectFloatData[i+2];

            float position = getPositionForEquatorialCoordinates(tmpVec3, tmpPos1);
            if (position == 0) {
                drawCircle(tmpPos1[0], tmpPos1[1], 0, MathHelper.toRadians(1.5f * 1), true, markerInt, 1);
            }

        }


    }


    /* drawArcAroundObject */
    private void drawArcAroundObject(int index, int markerInt, float radius){

        if(index > 0){


            int i = index * 6;

            tmpVec3[0] = objectFloatData[i];
            tmpVec3[1] = objectFloatData[i+1];
            tmpVec3[2] = objectFloatData[i+2];

            float position = getPositionForEquatorialCoordinates(tmpVec3, tmpPos1);
            if (position == 0) {


                float startAngle = 0;
                float sweepAngle = (float)Math.PI*2f*radius;

                drawArc(tmpPos1[0], tmpPos1[1], 0, startAngle,sweepAngle, MathHelper.toRadians(3),true, markerInt, 1.0f);


            }


        }


    }




    private void drawPoint(float pX, float pY, float pZ, int markerInt, float openGLAlpha){

        if (Float.isNaN(pX) || Float.isNaN(pY)){
            return;
        }



        // color
        int color = colorHelper.getColorObjectWithIndex(markerInt);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha((int)(openGLAlpha*255));

        if (leftEye){

            float leftPX = pX * canvasPixelFactorX + canvasCenterLeft[0];
            float leftPY = -pY * canvasPixelFactorY + canvasCenterLeft[1];

            if(!dominantEyeLeft){
                leftPX += pZ;
            }

            if (leftPX < canvasBorderLeft){
                mCanvas.drawPoint(leftPX, leftPY, paint);
            }

        }

        if (rightEye){

            float rightPX = pX * canvasPixelFactorX + canvasCenterRight[0];
            float rightPY = -pY * canvasPixelFactorY + canvasCenterRight[1];

            if(dominantEyeLeft){
                rightPX -= pZ;
            }

            if (rightPX > canvasBorderRight){
                mCanvas.drawPoint(rightPX, rightPY, paint);
            }

        }

    }

    private void drawSimplePoint(float pX, float pY){

        if (Float.isNaN(pX) || Float.isNaN(pY)){
            return;
        }


        if (leftEye){

            float leftPX = pX * canvasPixelFactorX + canvasCenterLeft[0];
            float leftPY = -pY * canvasPixelFactorY + canvasCenterLeft[1];

            if (leftPX < canvasBorderLeft){
                mCanvas.drawPoint(leftPX, leftPY, paintPoint);
            }

        }

        if (rightEye){

            float rightPX = pX * canvasPixelFactorX + canvasCenterRight[0];
            float rightPY = -pY * canvasPixelFactorY + canvasCenterRight[1];


            if (rightPX > canvasBorderRight){
                mCanvas.drawPoint(rightPX, rightPY, paintPoint);
            }

        }

    }


    private void drawLine(float pX1, float pY1, float pZ1, float pX2, float pY2, float pZ2, int markerInt, float openGLAlpha, float width){

        if (Float.isNaN(pX1) || Float.isNaN(pY1) || Float.isNaN(pX2)|| Float.isNaN(pY2) ){
            return;
        }

        if (pX1 == pX2 && pY1 == pY2){ // line between the same, cannot be painted...
            return;
        }


        if ( MathHelper.fabs(pX1*canvasPixelFactorX) > canvasBorderRadiusInPoints || MathHelper.fabs(pY1*canvasPixelFactorY) > canvasBorderRadiusInPoints){
            if ( MathHelper.fabs(pX2*canvasPixelFactorX) > canvasBorderRadiusInPoints || MathHelper.fabs(pY2*canvasPixelFactorY) > canvasBorderRadiusInPoints){
                return; // base and end are not visible, do not paint line... ok this not correct, something could be, but avoid to much math
            }
        }


        // color
        int color = colorHelper.getColorObjectWithIndex(markerInt);
        Paint paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha((int)(openGLAlpha*255));

        float leftPX1;
        float leftPX2;
        float rightPX1;
        float rightPX2;

        if (dominantEyeLeft){
            leftPX1 = leftPX2 = 0;
            rightPX1 = pZ1;
            rightPX2 = pZ2;
        }else{
            leftPX1 = pZ1;
            leftPX2 = pZ2;
            rightPX1 = rightPX2 = 0;
        }

        if (leftEye){

            float leftPY1 = -pY1 * canvasPixelFactorY + canvasCenterLeft[1];
            leftPX1 = pX1 * canvasPixelFactorX + canvasCenterLeft[0] + leftPX1;

            float leftPY2 = -pY2 * canvasPixelFactorY + canvasCenterLeft[1];
            leftPX2 = pX2 * canvasPixelFactorX + canvasCenterLeft[0] + leftPX2;

            float slope = (leftPY2-leftPY1) / (leftPX2-leftPX1);
            float t = leftPY1-slope*leftPX1;

            if (leftPX1 > canvasBorderLeft){
                leftPX1 = canvasBorderLeft;
                leftPY1 = slope * leftPX1 + t;
            }

            if (leftPX2 > canvasBorderLeft){
                leftPX2 = canvasBorderLeft;
                leftPY2 = slope * leftPX2 + t;
            }

            mCanvas.drawLine(leftPX1, leftPY1, leftPX2, leftPY2, paint);


        }

        if (rightEye){

            float rightPY1 = -pY1 * canvasPixelFactorY + canvasCenterRight[1];
            rightPX1 = pX1 * canvasPixelFactorX + canvasCenterRight[0] - rightPX1;

            float rightPY2 = -pY2 * canvasPixelFactorY + canvasCenterRight[1];
            rightPX2 = pX2 * canvasPixelFactorX + canvasCenterRight[0] - rightPX2;


            float slope = (rightPY2 - rightPY1) / (rightPX2 - rightPX1);
            float t = rightPY1 - slope * rightPX1;

            if (rightPX1 < canvasBorderRight){
                rightPX1 = canvasBorderRight;
                rightPY1 = slope * rightPX1 + t;
            }

            if (rightPX2 < canvasBorderRight){
                rightPX2 = canvasBorderRight;
                rightPY2 = slope * rightPX2 + t;
            }

            mCanvas.drawLine(rightPX1, rightPY1, rightPX2, rightPY2, paint);

        }

    }

    private void drawLineSegment(float pX1, float pY1, float pZ1, float pX2, float pY2, float pZ2, int markerInt, float openGLAlpha){

        if (Float.isNaN(pX1) || Float.isNaN(pY1) || Float.isNaN(pX2)|| Float.isNaN(pY2) ){
            return;
        }

        if (pX1 == pX2 && pY1 == pY2){ // line between the same, cannot be painted...
            return;
        }


        // color
        int color = colorHelper.getColorObjectWithIndex(markerInt);
        paintLine1px.setColor(color);
        paintLine1px.setAlpha((int)(openGLAlpha*255));

        float leftPX1;
        float leftPX2;
        float rightPX1;
        float rightPX2;

        if (dominantEyeLeft){
            leftPX1 = leftPX2 = 0;
            rightPX1 = pZ1;
            rightPX2 = pZ2;
        }else{
            leftPX1 = pZ1;
            leftPX2 = pZ2;
            rightPX1 = rightPX2 = 0;
        }

        if (leftEye){

            float leftPY1 = -pY1 * canvasPixelFactorY + canvasCenterLeft[1];
            leftPX1 = pX1 * canvasPixelFactorX + canvasCenterLeft[0] + leftPX1;

            float leftPY2 = -pY2 * canvasPixelFactorY + canvasCenterLeft[1];
            leftPX2 = pX2 * canvasPixelFactorX + canvasCenterLeft[0] + leftPX2;

            float slope = (leftPY2-leftPY1) / (leftPX2-leftPX1);
            float t = leftPY1-slope*leftPX1;

            if (leftPX1 > canvasBorderLeft){
                leftPX1 = canvasBorderLeft;
                leftPY1 = slope * leftPX1 + t;
            }

            if (leftPX2 > canvasBorderLeft){
                leftPX2 = canvasBorderLeft;
                leftPY2 = slope * leftPX2 + t;
            }

            mCanvas.drawLine(leftPX1, leftPY1, leftPX2, leftPY2, paintLine1px);


        }

        if (rightEye){

            float rightPY1 = -pY1 * canvasPixelFactorY + canvasCenterRight[1];
            rightPX1 = pX1 * canvasPixelFactorX + canvasCenterRight[0] - rightPX1;

            float rightPY2 = -pY2 * canvasPixelFactorY + canvasCenterRight[1];
            rightPX2 = pX2 * canvasPixelFactorX + canvasCenterRight[0] - rightPX2;


            float slope = (rightPY2 - rightPY1) / (rightPX2 - rightPX1);
            float t = rightPY1 - slope * rightPX1;

            if (rightPX1 < canvasBorderRight){
                rightPX1 = canvasBorderRight;
                rightPY1 = slope * rightPX1 + t;
            }

            if (rightPX2 < canvasBorderRight){
                rightPX2 = canvasBorderRight;
                rightPY2 = slope * rightPX2 + t;
            }

            mCanvas.drawLine(rightPX1, rightPY1, rightPX2, rightPY2, paintLine1px);

        }

    }


    // draws the line shortened at both ends by the constellation line clear space, used for constellation lines
    private void drawLineShort(float pX1, float pY1, float pZ1, float pX2, float pY2, float pZ2, int markerInt, float openGLAlpha, float width){

        if (Float.isNaN(pX1) || Float.isNaN(pY1) || Float.isNaN(pX2)|| Float.isNaN(pY2) ){
            return;
        }

        if (pX1 == pX2 && pY1 == pY2){ // line between the same, cannot be painted...
            return;
        }


        if ( MathHelper.fabs(pX1*canvasPixelFactorX) > canvasBorderRadiusInPoints || MathHelper.fabs(pY1*canvasPixelFactorY) > canvasBorderRadiusInPoints){
            if ( MathHelper.fabs(pX2*canvasPixelFactorX) > canvasBorderRadiusInPoints || MathHelper.fabs(pY2*canvasPixelFactorY) > canvasBorderRadiusInPoints){
                return; // base and end are not visible, do not paint line... ok this not correct, something could be, but avoid to much math
            }
        }


        // color
        int color = colorHelper.getColorObjectWithIndex(markerInt);
        Paint paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha((int)(openGLAlpha*255));

        float leftPX1;
        float leftPX2;
        float rightPX1;
        float rightPX2;

        if (dominantEyeLeft){
            leftPX1 = leftPX2 = 0;
            rightPX1 = pZ1;
            rightPX2 = pZ2;
        }else{
            leftPX1 = pZ1;
            leftPX2 = pZ2;
            rightPX1 = rightPX2 = 0;
        }

        if (leftEye){

            float l2l1X = pX2 + leftPX2/canvasPixelFactorX - pX1 - leftPX1/canvasPixelFactorX;
            float l2l1Y = pY2-pY1;

            float o = Constants.kConstellationLineClearSpaceInRAD;


            float norm = MathHelper.sqrtf(l2l1X*l2l1X+l2l1Y*l2l1Y); // sqrt(x^2+y^2)
            float dX = o*l2l1X;
            float dY = o*l2l1Y;
            float dX2 = dX/norm;
            float dY2 = dY/norm;

            float leftPY1 = -(pY1+dY2) * canvasPixelFactorY + canvasCenterLeft[1];
            leftPX1 = (pX1+dX2) * canvasPixelFactorX + canvasCenterLeft[0] + leftPX1;

            float leftPY2 = -(pY2-dY2) * canvasPixelFactorY + canvasCenterLeft[1];
            leftPX2 = (pX2-dX2) * canvasPixelFactorX + canvasCenterLeft[0] + leftPX2;

            float slope = (leftPY2-leftPY1) / (leftPX2-leftPX1);
            float t = leftPY1-slope*leftPX1;

            if (leftPX1 > canvasBorderLeft){
                leftPX1 = canvasBorderLeft;
                leftPY1 = slope * leftPX1 + t;
            }

            if (leftPX2 > canvasBorderLeft){
                leftPX2 = canvasBorderLeft;
                leftPY2 = slope * leftPX2 + t;
            }

            mCanvas.drawLine(leftPX1, leftPY1, leftPX2, leftPY2, paint);


        }

        if (rightEye){

            float l2l1X = pX2 - rightPX2/canvasPixelFactorX - pX1 + rightPX1/canvasPixelFactorX;
            float l2l1Y = pY2-pY1;

            float o = Constants.kConstellationLineClearSpaceInRAD;

            float norm = MathHelper.sqrtf(l2l1X*l2l1X+l2l1Y*l2l1Y); // sqrt(x^2+y^2)

            float dX = o*l2l1X;
            float dY = o*l2l1Y;
            float dX2 = dX/norm;
            float dY2 = dY/norm;

            float rightPY1 = -(pY1+dY2) * canvasPixelFactorY + canvasCenterRight[1];
            rightPX1 = (pX1+dX2) * canvasPixelFactorX + canvasCenterRight[0] - rightPX1;

            float rightPY2 = -(pY2-dY2) * canvasPixelFactorY + canvasCenterRight[1];
            rightPX2 = (pX2-dX2) * canvasPixelFactorX + canvasCenterRight[0] - rightPX2;


            float slope = (rightPY2 - rightPY1) / (rightPX2 - rightPX1);
            float t = rightPY1 - slope * rightPX1;

            if (rightPX1 < canvasBorderRight){
                rightPX1 = canvasBorderRight;
                rightPY1 = slope * rightPX1 + t;
            }

            if (rightPX2 < canvasBorderRight){
                rightPX2 = canvasBorderRight;
                rightPY2 = slope * rightPX2 + t;
            }

            mCanvas.drawLine(rightPX1, rightPY1, rightPX2, rightPY2, paint);
        }

    }


    /* drawCircle */
    private void drawCircle(float pX, float pY, float pZ, float angle, boolean radialFit, int markerInt, float openGLAlpha) {

        if (Float.isNaN(pX) || Float.isNaN(pY)){
            return;
        }

        float r = angle * (radialFit ? realPixelFactorX : canvasPixelFactorX);


        // color
        int color = colorHelper.getColorObjectWithIndex(markerInt);
        paintCircle.setColor(color);
        paintCircle.setAlpha((int)(openGLAlpha*255));



        if (leftEye){

            float leftPX = pX * canvasPixelFactorX + canvasCenterLeft[0];
            float leftPY = -pY * canvasPixelFactorY + canvasCenterLeft[1];

            if(!dominantEyeLeft){
                leftPX += pZ;
            }

            if (leftPX < canvasBorderLeft){
                mCanvas.drawCircle(leftPX, leftPY, r*0.5f, paintCircle);
            }

        }

        if (rightEye){

            float rightPX = pX * canvasPixelFactorX + canvasCenterRight[0];
            float rightPY = -pY * canvasPixelFactorY + canvasCenterRight[1];

            if(dominantEyeLeft){
                rightPX -= pZ;
            }

            if (rightPX > canvasBorderRight){
                mCanvas.drawCircle(rightPX, rightPY, r*0.5f, paintCircle);
            }

        }

    }



}
