package de.zalvidor.universe2goEN;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;
import java.util.Locale;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback, SpeechHelper.SpeechHelperCallback, ToneGenerator.ToneGeneratorCallback {

    private String TAG = "RDEBUG" + getClass().getSimpleName();

    private Canvas mCanvas;
    private ColorHelper colorHelper;

    TextPaint paintText;
    Paint paintArc;
    Paint paintCircle;
    Paint paintFilledCircle;
    Paint paintImage;
    Paint paintImageAlpha1;

    BitmapCache bitmapCache;

    private final int[] tmpPosInt   	= new int[2];
    private Rect tmpRect;

    private final float[] realCanvasFieldOfView	= new float[2];
    private final float[] canvasCenterLeft 		= new float[2];
    private final float[] canvasCenterRight 	= new float[2];

    private float realPixelFactorX;
    private float realPixelFactorY;
    private float canvasPixelFactorX;
    private float canvasPixelFactorY;
    private float canvasBorderLeft;
    private float canvasBorderRight;
    public float _zoomFactor;

    private boolean dominantEyeLeft;
    private boolean leftEye;
    private boolean rightEye;

    private boolean lockPointOfViewToObject;
    private boolean isMythologyImageDisplayed;
    private int activeMode;
    private int zoomInfoFrameState;
    private float zoomToObjectZoomFactor;
    private int zoomToObjectState;
    private float zoomToObjectFinalZoomFactor;
    private int zoomObject;

    private void drawArc(float angleDec, float angleRA, float parallax, float startAngle, float endAngle, float halfArcWidthDegree, boolean adaptSize, int colorIndex, float alpha) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA)) {
            return;
        }

        float arcWidthPixel;
        if (adaptSize) {
            arcWidthPixel = realPixelFactorX * halfArcWidthDegree;
        } else {
            arcWidthPixel = canvasPixelFactorX * halfArcWidthDegree;
        }
        paintArc.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        paintArc.setAlpha((int) (alpha * 255.0f));

        RectF rectF;
        float leftRef = 0.0f;
        if (!dominantEyeLeft) {
            leftRef = parallax;
        }

        if (leftEye) {
            float posX = canvasCenterLeft[0] + canvasPixelFactorX * angleDec + leftRef;

            if (posX < canvasBorderLeft) {
                rectF = new RectF(
                        (posX - (arcWidthPixel / 2)),
                        (canvasCenterLeft[1] + (canvasPixelFactorY * angleRA) - (arcWidthPixel / 2)),
                        (posX + (arcWidthPixel / 2)),
                        (canvasCenterLeft[1] - (canvasPixelFactorY * angleRA) + (arcWidthPixel / 2)));
                mCanvas.drawArc(rectF, MathHelper.toDegrees(startAngle), MathHelper.toDegrees(endAngle), false, paintArc);
            }
        }

        float rightRef = 0.0f;
        if (dominantEyeLeft) {
            rightRef = parallax;
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX) - rightRef ;

            if (posX > canvasBorderRight) {
                rectF = new RectF(
                        (posX - (arcWidthPixel / 2)),
                        (canvasCenterRight[1] + (canvasPixelFactorY * angleRA) - (arcWidthPixel / 2)),
                        (posX + (arcWidthPixel / 2)),
                        (canvasCenterRight[1] - (canvasPixelFactorY * angleRA) + (arcWidthPixel / 2)));
                mCanvas.drawArc(rectF, MathHelper.toDegrees(startAngle), MathHelper.toDegrees(endAngle), false, paintArc);
            }
        }
    }

    private void drawFilledCircleWithPixelSize(float angleDec, float angleRA, float parallax, float circlePixelSize, int colorIndex, float alpha) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA)) {
            return;
        }

        paintFilledCircle.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        paintFilledCircle.setAlpha((int) (alpha * 255.0f));
        float leftRef = 0.0f;
        if (!dominantEyeLeft) {
            leftRef = parallax;
        }

        if (leftEye) {
            float posX = canvasCenterLeft[0] + canvasPixelFactorX * angleDec + leftRef;

            if (posX < canvasBorderLeft) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterLeft[1] - (canvasPixelFactorY * angleRA),
                        circlePixelSize / 2,
                        paintFilledCircle
                );
            }
        }

        float rightRef = 0.0f;
        if (dominantEyeLeft) {
            rightRef = parallax;
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX) - rightRef;

            if (posX > canvasBorderRight) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterRight[1] - (angleRA * canvasPixelFactorY),
                        circlePixelSize / 2,
                        paintFilledCircle
                );
            }
        }
    }

    private void drawCircleSingle(float angleDec, float angleRA, float circlePixelSize, boolean adaptSize, int colorIndex, float alpha) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA)) {
            return;
        }

        float circlePixelRadius;
        if (adaptSize) {
            circlePixelRadius = circlePixelSize * realPixelFactorX;
        } else {
            circlePixelRadius = circlePixelSize * canvasPixelFactorX;
        }

        paintCircle.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        paintCircle.setAlpha((int) (alpha * 255.0f));
        if (dominantEyeLeft) {
            float posX = canvasCenterLeft[0] + (canvasPixelFactorX * angleDec);

            if (posX < canvasBorderLeft) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterLeft[1] - (angleRA * canvasPixelFactorY),
                        circlePixelRadius / 2, paintCircle
                );
            }
        }

        if (!dominantEyeLeft) {
            float posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX);
            if (posX > canvasBorderRight) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterRight[1] - (angleRA * canvasPixelFactorY),
                        circlePixelRadius / 2, paintCircle
                );
            }
        }
    }

    private void drawText(String text, float angleDec, float angleRA, float alpha, float textSize, int colorIndex) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA) || UtilHelper.isBlank(text)) {
            return;
        }
        paintText.setAlpha((int) (alpha * 255.0f));
        paintText.setTextSize(textSize);
        paintText.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        final float lengthText = paintText.measureText(text);
        if (leftEye) {
            float posX = canvasCenterLeft[0] + (angleDec * canvasPixelFactorX);

            if ((posX + (lengthText / 2)) < canvasBorderLeft) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterLeft[1] - (angleRA * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX);

            if ((posX - (lengthText / 2)) > canvasBorderRight) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterRight[1] - (angleRA * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }
    }

    private void drawText(String text, float angleDec, float angleRA, float textHeight, Paint paintFont) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA) || UtilHelper.isBlank(text)) {
            return;
        }
        final float lengthText = paintFont.measureText(text);

        if (leftEye) {
            float posX = canvasCenterLeft[0] + (angleDec * canvasPixelFactorX);

            if ((posX + (lengthText / 2)) < canvasBorderLeft) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterLeft[1] - (angleRA * canvasPixelFactorY) - (textHeight / 2),
                        paintFont
                );
            }
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX);

            if ((posX - (lengthText / 2)) > canvasBorderRight) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterRight[1] - (angleRA * canvasPixelFactorY) - (textHeight / 2),
                        paintFont
                );
            }
        }
    }

    private void drawTextSingle(String text, float angleDec, float angleRA, float alpha, float textSize, int colorIndex) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA) || UtilHelper.isBlank(text)) {
            return;
        }
        paintText.setAlpha((int) (alpha * 255.0f));
        paintText.setTextSize(textSize);
        paintText.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        final float lengthText = paintText.measureText(text);
        if (dominantEyeLeft) {
            float posX = canvasCenterLeft[0] + (angleDec * canvasPixelFactorX);

            if ((posX + (lengthText / 2)) < canvasBorderLeft) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterLeft[1] - (angleRA * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }

        if (!dominantEyeLeft) {
            float posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX);

            if ((posX - (lengthText / 2)) > canvasBorderRight) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterRight[1] - (angleRA * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }
    }

    private void drawThumbImage(float angleDec, float angleRA, float parallax, String colorPrefix, int imagePixelSize) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA) || imagePixelSize < 5) {
            return;
        }
        final String thumbKey = String.format(Locale.getDefault(), "%s%d", colorPrefix, imagePixelSize);
        Bitmap drawImage = bitmapCache.getBitmapForKey(thumbKey);
        if (drawImage == null) {
            if (AppDelegate.hasValidMediafiles) {
                drawImage = bitmapCache.cacheImage(thumbKey, colorPrefix, imagePixelSize);
            }
        }

        if (drawImage == null) {
            return;
        }

        float posX;
        float refX = 0;
        if (!dominantEyeLeft) {
            refX = parallax;
        }

        if (leftEye) {
            posX = canvasCenterLeft[0] + canvasPixelFactorX * angleDec + refX;

            if (posX + (imagePixelSize * 0.5f) < canvasBorderLeft) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleRA) - (imagePixelSize * 0.5f));

                tmpRect.set(
                        tmpPosInt[0],
                        tmpPosInt[1],
                        tmpPosInt[0] + imagePixelSize,
                        tmpPosInt[1] + imagePixelSize
                );

                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImageAlpha1
                );
            }
        }

        refX = 0;
        if (dominantEyeLeft) {
            refX = parallax;
        }
        if (rightEye) {
            posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX) - refX;

            if ((posX - (imagePixelSize * 0.5f)) > canvasBorderRight) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterRight[1] - (canvasPixelFactorY * angleRA) - (imagePixelSize * 0.5f));
                tmpRect.set(
                        tmpPosInt[0],
                        tmpPosInt[1],
                        tmpPosInt[0] + imagePixelSize,
                        tmpPosInt[1] + imagePixelSize
                );

                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImageAlpha1
                );

            }
        }
    }

    private void drawImage(float angleDec, float angleRA, float parallax, String colorPrefix, int imagePixelSize) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA)) {
            return;
        }
        Bitmap drawImage = null;
        if (AppDelegate.hasValidMediafiles) {
            drawImage = bitmapCache.generateImage(colorPrefix, imagePixelSize);
        }

        if (drawImage == null) {
            return;
        }

        float posX;
        float refX = 0;
        if (!dominantEyeLeft) {
            refX = parallax;
        }

        if (leftEye) {
            posX = canvasCenterLeft[0] + canvasPixelFactorX * angleDec + refX;

            if (posX + (imagePixelSize * 0.5f) < canvasBorderLeft) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleRA) - (imagePixelSize * 0.5f));

                tmpRect.set(
                        tmpPosInt[0],
                        tmpPosInt[1],
                        tmpPosInt[0] + imagePixelSize,
                        tmpPosInt[1] + imagePixelSize
                );

                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImageAlpha1
                );
            }
        }

        refX = 0;
        if (dominantEyeLeft) {
            refX = parallax;
        }
        if (rightEye) {
            posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX) - refX;

            if ((posX - (imagePixelSize * 0.5f)) > canvasBorderRight) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterRight[1] - (canvasPixelFactorY * angleRA) - (imagePixelSize * 0.5f));
                tmpRect.set(
                        tmpPosInt[0],
                        tmpPosInt[1],
                        tmpPosInt[0] + imagePixelSize,
                        tmpPosInt[1] + imagePixelSize
                );

                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImageAlpha1
                );

            }
        }
    }

    private void drawThumbImageSingle(float angleDec, float angleRA, String colorPrefix, int imagePixelSize) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA)) {
            return;
        }
        final String thumbKey = String.format(Locale.getDefault(), "%s%d", colorPrefix, imagePixelSize);
        Bitmap drawImage = bitmapCache.getBitmapForKey(thumbKey);
        if (drawImage == null) {
            if (AppDelegate.hasValidMediafiles) {
                Rlog.d(TAG, String.format(Locale.getDefault(), "drawThumbImage -> CREATE NEW IMAGE %s", thumbKey));
                drawImage = bitmapCache.cacheImage(thumbKey, colorPrefix, imagePixelSize);
            }
        }

        if (drawImage == null) {
            return;
        }
        float posX;
        if (dominantEyeLeft) {
            posX = canvasCenterLeft[0] + (canvasPixelFactorX * angleDec);

            if (posX - (imagePixelSize * 0.5f) < canvasBorderLeft) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleRA) - (imagePixelSize * 0.5f));
                tmpRect.set(
                        tmpPosInt[0],
                        tmpPosInt[1],
                        tmpPosInt[0] + imagePixelSize,
                        tmpPosInt[1] + imagePixelSize
                );

                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImageAlpha1
                );
            }
        }

        if (!dominantEyeLeft) {
            posX = canvasCenterRight[0] + (angleDec * canvasPixelFactorX);

            if ((posX - (imagePixelSize * 0.5f)) > canvasBorderRight) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterRight[1] - (angleRA * canvasPixelFactorY) - (imagePixelSize * 0.5f));
                tmpRect.set(
                        tmpPosInt[0],
                        tmpPosInt[1],
                        tmpPosInt[0] + imagePixelSize,
                        tmpPosInt[1] + imagePixelSize
                );

                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImageAlpha1
                );
            }
        }
    }

    private void drawMythologyImage(float angleDec, float angleRA, Bitmap bitmap, float imageWidth, float imageHeight, boolean adaptSize, float rotation, float alpha) {
        if (Float.isNaN(angleDec) || Float.isNaN(angleRA) || bitmap == null) {
            return;
        }

        int drawWidth;
        int drawHeight;

        if (adaptSize) {
            drawWidth = (int) (realPixelFactorX * imageWidth);
            drawHeight = (int) (realPixelFactorY * imageHeight);
        } else {
            drawWidth = (int) (canvasPixelFactorX * imageWidth);
            drawHeight = (int) (canvasPixelFactorY * imageHeight);
        }
        if (alpha != 1) {
            paintImage.setAlpha((int) (alpha * 255.0f));
        }

        Bitmap drawImage = null;
        float scaleFactor = 1;
        // enlarge the bitmap so the rotated image still fits
        if (rotation != 0) {
            final float angleDeg = MathHelper.toDegrees(rotation);
            final Matrix matrix = new Matrix();
            scaleFactor = MathHelper.fabs(MathHelper.sinf(rotation)) + MathHelper.fabs(MathHelper.cosf(rotation));
            matrix.postScale(scaleFactor, scaleFactor);
            matrix.postRotate(angleDeg, (drawWidth * 0.5f), (drawHeight * 0.5f));
            drawImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        int drawWidthRotated = (int) (drawWidth * scaleFactor);
        int drawHeightRotated = (int) (drawHeight * scaleFactor);
        if (leftEye) {
            tmpPosInt[0] = (int) (canvasCenterLeft[0] + (canvasPixelFactorX * angleDec) - ((drawWidthRotated) * 0.5f));
            tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleRA) - ((drawHeightRotated) * 0.5f));
            tmpRect.set(
                    tmpPosInt[0],
                    tmpPosInt[1],
                    tmpPosInt[0] + drawWidthRotated,
                    tmpPosInt[1] + drawHeightRotated
            );

            if (drawImage != null) {
                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImage
                );
            }
        }

        if (rightEye) {
            tmpPosInt[0] = (int) (canvasCenterRight[0] + (canvasPixelFactorX * angleDec) - ((drawWidthRotated) * 0.5f));
            tmpPosInt[1] = (int) (canvasCenterRight[1] - (canvasPixelFactorY * angleRA) - ((drawHeightRotated) * 0.5f));

            tmpRect.set(
                    tmpPosInt[0],
                    tmpPosInt[1],
                    tmpPosInt[0] + drawWidthRotated,
                    tmpPosInt[1] + drawHeightRotated
            );

            if (drawImage != null) {
                mCanvas.drawBitmap(
                        drawImage,
                        null,
                        tmpRect,
                        paintImage
                );
            }
        }

        isMythologyImageDisplayed = true;
    }

    private void showTargetCrossPOV() {
        // show target cross at the center of the point of view
        if (activeMode == 9) {
            drawThumbImageSingle(0, 0, "TargetCross.png", (int) (Constants.kTargetCrossSize * realPixelFactorX));
        } else {
            drawThumbImage(0, 0, 0, "TargetCross.png", (int) (Constants.kTargetCrossSize * realPixelFactorX));
        }
    }

    private void showTinyCirclePOV() {
        // mark the center of the point of view with a tiny green circle
        if (activeMode == 9) {
            drawCircleSingle(0, 0, Constants.kTinyCircleSize, true, colorHelper.greenColor, 1.0f);
        } else {
            drawCircle(0, 0, 0, Constants.kTinyCircleSize, true, colorHelper.greenColor, 1.0f);
        }
    }

    private void initZoomToObject(int objectId) {
        if (zoomInfoFrameState > 0) {
            startUnZoomObjectInfoFrame();
        }

        if (objectId > 0 && zoomToObjectState == 0) {
            this.zoomToObjectState = 1;
            this.zoomObject = objectId;
            this.zoomToObjectZoomFactor = _zoomFactor;
            // object size converted from arc minutes to radians
            float objSizeRadian = getObjectFloat(objectId, 5) * 0.00029088822f;
            if (objSizeRadian != 0) {
                zoomToObjectFinalZoomFactor = realCanvasFieldOfView[0] * 0.4f / objSizeRadian;
            } else {
                zoomToObjectFinalZoomFactor = 100f;
            }
            startZoomToObject(objectId);
        } else if (zoomToObjectState > 0) {
            startUnZoomFromObject();
        }
    }

    private void startZoomToObject(int objectId){
        Rlog.d(TAG, "startZoomToObject");

        if(objectId <= 0) return;

        lockPointOfViewToObject(objectId);

        zoomObject = objectId;
        zoomToObjectState = 1;
    }
}
