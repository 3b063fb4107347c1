/*
 * Maps positions measured in angular units (from ScreenScaler's pixel-per-millimeter and
 * radian-per-millimeter values) onto an Android Canvas and draws points, lines, circles, arcs,
 * markers, text and bitmaps there. The constructor stores the canvas size and a horizontal
 * inclination offset, then derives the field of view, the pixels-per-unit factors and the canvas
 * center. Most drawing methods convert a position as centerX + x*factorX and centerY - y*factorY,
 * so y grows upward on screen. Each *WithParameters variant writes color, alpha and sometimes
 * stroke width into the caller's Paint and then delegates to its plain variant, which skips NaN
 * coordinates; cross, plus and star markers are built from drawLine.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import de.zalvidor.universe2goEN.AppDelegate;
import de.zalvidor.universe2goEN.ScreenScaler;
import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.global.Constants;

import java.util.Locale;

public class DrawHelper {

    private String TAG = "RDEBUG"+this.getClass().getSimpleName();

    /**
     * Static scratch objects reused by drawCachedImage and drawBitmap to avoid allocating per
     * draw; every call overwrites them, and they are shared by all DrawHelper instances.
     */
    private static Rect tmpRect = new Rect(0,0,0,0);
    private static int[] tmpPosInt = new int[2];

    /**
     * Index 0 is horizontal and index 1 vertical, in the angular units produced by setZoomFactor;
     * the "real" array is the unzoomed view and the other is divided by the zoom factor.
     */
    private final float[] mRealCanvasFieldOfView = new float[2];
    private final float[] mCanvasFieldOfView = new float[2];

    /**
     * Pixels per angular unit at the current zoom; every draw method multiplies positions by these
     * to get pixel offsets from mCanvasCenter.
     */
    public float mCanvasPixelFactorX; public float mCanvasPixelFactorY;
    private float mRealPixelFactorX; private float mRealPixelFactorY;

    /**
     * Pixel origin of the angular coordinate system: x is half the width plus the inclination
     * offset, y is half the height.
     */
    public final float[] mCanvasCenter = new float[2];
    private float[] mCanvasSize = new float[2];

    BitmapCache bitmapCache;

    private ColorHelper colorHelper = ColorHelper.getInstance();

    /**
     * Horizontal pixel shift added to the center x, so the whole drawing slides sideways by this
     * many pixels.
     */
    private float mInclinationPixel;

    public DrawHelper(Context pContext, float[] pCanvasSize, float pInclinationPixel){

        bitmapCache = BitmapCache.getInstance(pContext);

        mCanvasSize[0] = pCanvasSize[0]; mCanvasSize[1] = pCanvasSize[1];
        // Must be stored before setZoomFactor runs, because that method folds the inclination into
        // mCanvasCenter[0].
        mInclinationPixel = pInclinationPixel;
        // In the shown code the zoom factor is only ever set here, to 1, so the real and canvas
        // pixel factors come out equal.
        setZoomFactor(1f);
    }

    public void setInclinationPixel(float inclinationPixel){
        mInclinationPixel = inclinationPixel;
        // Only the x center moves; mCanvasCenter[1] and the pixel factors are left as they were.
        mCanvasCenter[0] = mCanvasSize[0]*0.5f + mInclinationPixel;
    }

    private void setZoomFactor(float pFactor){

        Rlog.d(TAG,String.format(Locale.getDefault(),"setCanvasParameters  zoomFactor: %3.3f",pFactor));

        // Field of view = pixels / (pixels per mm) * (radians per mm). Example: 1000 px wide at 10
        // px/mm and 0.001 per mm gives 0.1 units.
        mRealCanvasFieldOfView[0] = (mCanvasSize[0] / ScreenScaler.getPixelPerMillimeterX()) * ScreenScaler.getRadianPerMillimeter();
        mRealCanvasFieldOfView[1] = (mCanvasSize[1] / ScreenScaler.getPixelPerMillimeterY()) * ScreenScaler.getRadianPerMillimeter();

        // Zooming narrows the view: a factor of 2 halves the field of view.
        mCanvasFieldOfView[0] = mRealCanvasFieldOfView[0] / pFactor;
        mCanvasFieldOfView[1] = mRealCanvasFieldOfView[1] / pFactor;

        // Continuing the example, 1000 px / 0.1 = 10000 px per unit unzoomed; at factor 2 the
        // canvas factor becomes 20000 while this real factor stays 10000.
        mRealPixelFactorX = mCanvasSize[0] / mRealCanvasFieldOfView[0];
        mRealPixelFactorY = mCanvasSize[1] / mRealCanvasFieldOfView[1];

        mCanvasPixelFactorX = mCanvasSize[0] / mCanvasFieldOfView[0];
        mCanvasPixelFactorY = mCanvasSize[1] / mCanvasFieldOfView[1];

        mCanvasCenter[0] = mCanvasSize[0] / 2f + mInclinationPixel;
        mCanvasCenter[1] = mCanvasSize[1] / 2f;
    }

    public void drawPointWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, int colorIndex, float pAlpha){
        // Color is set before alpha because Paint.setColor replaces the alpha channel; pAlpha in
        // 0..1 maps to 0..255, e.g. 0.5 becomes 127 after the int cast truncates 127.5.
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawPoint(pCanvas, pPaint, pX, pY);
    }

    public void drawPoint(Canvas pCanvas, Paint pPaint, float pX, float pY){
        // NaN marks a position that cannot be placed; such points are silently skipped.
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            pCanvas.drawPoint(mCanvasCenter[0] + (pX * mCanvasPixelFactorX), mCanvasCenter[1] - (pY * mCanvasPixelFactorY), pPaint);
        }
    }

    public void drawSimplePoint(Canvas pCanvas, Paint pPaint, float pX, float pY){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            pCanvas.drawPoint(mCanvasCenter[0] + (pX * mCanvasPixelFactorX), mCanvasCenter[1] - (pY * mCanvasPixelFactorY), pPaint);
        }
    }

    public void drawLineWithParameters(Canvas pCanvas, Paint pPaint, float pX1, float pY1, float pX2, float pY2, int colorIndex, float pWidth, float pAlpha){
        pPaint.setStrokeWidth(pWidth);
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawLine(pCanvas, pPaint, pX1, pY1, pX2, pY2);
    }

    public void drawLine(Canvas pCanvas, Paint pPaint, float pX1, float pY1, float pX2, float pY2){
        // Endpoints are checked separately so a NaN in any of the four values drops the whole
        // line.
        if (!Float.isNaN(pX1) && !Float.isNaN(pY1) && !Float.isNaN(pX2) && !Float.isNaN(pY2)) {
            // Zero-length lines, where both endpoints coincide, are not drawn.
            if ((pX1 != pX2) || (pY1 != pY2)) {
                pCanvas.drawLine(mCanvasCenter[0] + (pX1 * mCanvasPixelFactorX), mCanvasCenter[1] - (pY1 * mCanvasPixelFactorY), mCanvasCenter[0] + (pX2 * mCanvasPixelFactorX), mCanvasCenter[1] - (pY2 * mCanvasPixelFactorY), pPaint);
            }
        }
    }

    public void drawLineShortWithParameters(Canvas pCanvas, Paint pPaint, float pX1, float pY1, float pX2, float pY2, int colorIndex, float pWidth, float pAlpha){
        pPaint.setStrokeWidth(pWidth);
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawLineShort(pCanvas, pPaint, pX1, pY1, pX2, pY2);
    }

    public void drawLineShort(Canvas pCanvas, Paint pPaint, float pX1, float pY1, float pX2, float pY2){
        if (!Float.isNaN(pX1) && !Float.isNaN(pY1) && !Float.isNaN(pX2) && !Float.isNaN(pY2)) {
            // Besides skipping a dot, this check keeps hypo nonzero for the divisions below.
            if ((pX1 != pX2) || (pY1 != pY2)) {
                // Each end is pulled inward along the line's direction by
                // kConstellationLineClearSpaceInRAD. Example: from (0,0) to (3,4) hypo is 5, so x
                // moves by 0.6 and y by 0.8 times that clear space at each end.
                float width = pX2 - pX1; float height = pY2 - pY1;
                float hypo = MathHelper.sqrtf(width * width + height * height);
                float widthAddition = Constants.kConstellationLineClearSpaceInRAD * width / hypo;
                float heightAddition = Constants.kConstellationLineClearSpaceInRAD * height / hypo;
                pCanvas.drawLine(mCanvasCenter[0] + (pX1 + widthAddition) * mCanvasPixelFactorX, mCanvasCenter[1] - (pY1 + heightAddition) * mCanvasPixelFactorY, mCanvasCenter[0] + (pX2 - widthAddition) * mCanvasPixelFactorX, mCanvasCenter[1] - (pY2 - heightAddition) * mCanvasPixelFactorY, pPaint);
            }
        }
    }

    public void drawCircleWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues, int colorIndex, float pWidth, float pAlpha){
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        pPaint.setStrokeWidth(pWidth);
        drawCircle(pCanvas, pPaint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawCircle(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            // pSize is a diameter in angular units; the real factor sizes it without zoom while
            // the center position always uses the zoomed factor.
            float factor = pShouldUseRealValues ? mRealPixelFactorX : mCanvasPixelFactorX;
            // The radius is scaled by the X factor only, so the circle stays round even if the X
            // and Y factors differ.
            float radiusX = pSize * factor * 0.5f;

            pCanvas.drawCircle(mCanvasCenter[0] + (pX * mCanvasPixelFactorX), mCanvasCenter[1] - (pY * mCanvasPixelFactorY), radiusX, pPaint);
        }
    }

    public void drawCrossWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues, int colorIndex, float pWidth, float pAlpha){
        pPaint.setStrokeWidth(pWidth);
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawCross(pCanvas, pPaint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawArcWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pFrom, float pAngle, float pSize, boolean pShouldUseRealValues, int colorIndex, float pAlpha){
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawArc(pCanvas, pPaint, pX, pY, pFrom, pAngle, pSize, pShouldUseRealValues);
    }

    public void drawArc(Canvas pCanvas, Paint pPaint, float pX, float pY, float pFrom, float pAngle, float pSize, boolean pShouldUseRealValues){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {

            float width; float height;

            // Unlike the circles, the arc's bounding oval uses separate X and Y factors, so it can
            // be elliptical when the factors differ.
            if(pShouldUseRealValues){
                width = (pSize * mRealPixelFactorX);
                height = (pSize * mRealPixelFactorY);
            } else {
                width = (pSize * mCanvasPixelFactorX);
                height = (pSize * mCanvasPixelFactorY);
            }

            // Canvas.drawArc takes degrees and sweeps clockwise on the y-down screen; the angles
            // are converted from the caller's units, and useCenter false draws only the curve
            // without wedge edges.
            pCanvas.drawArc(new RectF(mCanvasCenter[0] + (pX * mCanvasPixelFactorX) - width * 0.5f, mCanvasCenter[1] - (pY * mCanvasPixelFactorY) - height * 0.5f, mCanvasCenter[0] + (pX * mCanvasPixelFactorX) + width * 0.5f, mCanvasCenter[1] - (pY * mCanvasPixelFactorY) + height*0.5f), MathHelper.toDegrees(pFrom), MathHelper.toDegrees(pAngle),false, pPaint);
        }
    }

    public void drawFilledCircleWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues, int colorIndex, float pAlpha){
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawFilledCircle(pCanvas, pPaint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawFilledCircle(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            // Same geometry as drawCircle; whether the shape is filled depends on the style
            // already set on the Paint.
            float factor = pShouldUseRealValues ? mRealPixelFactorX : mCanvasPixelFactorX;
            float radiusX = pSize * factor * 0.5f;
            pCanvas.drawCircle(mCanvasCenter[0] + (pX * mCanvasPixelFactorX), mCanvasCenter[1] - (pY * mCanvasPixelFactorY), radiusX, pPaint);
        }
    }

    public void drawFilledCircleWithPixelSizeWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, int colorIndex, float pAlpha){
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawFilledCircleWithPixelSize(pCanvas, pPaint, pX, pY, pSize);
    }

    public void drawFilledCircleWithPixelSize(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            // pSize here is a diameter in pixels and is not scaled by zoom, so the dot keeps its
            // screen size while its position still follows the coordinate mapping.
            float radius = pSize * 0.5f;
            pCanvas.drawCircle(mCanvasCenter[0] + (pX * mCanvasPixelFactorX), mCanvasCenter[1] - (pY * mCanvasPixelFactorY), radius, pPaint);
        }
    }

    public void drawCircleSingleWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues, int colorIndex, float pAlpha){
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawCircleSingle(pCanvas, pPaint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawCircleSingle(Canvas pCanvas, Paint paint, float pX, float pY, float pSize, boolean pShouldUseRealValues){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            float factor = pShouldUseRealValues ? mRealPixelFactorX : mCanvasPixelFactorX;
            // Converts the angular diameter to pixels before halving it into the radius passed to
            // drawCircle.
            pSize *= factor;
            pCanvas.drawCircle(mCanvasCenter[0] + (pX * mCanvasPixelFactorX), mCanvasCenter[1] - (pY * mCanvasPixelFactorY), 0.5f * pSize, paint);
        }
    }

    public void drawCross(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            // drawLine scales by the canvas factor, so a real size is first rescaled by
            // real/canvas. Example: factors 10000 and 20000 turn 0.01 into 0.005, which is 100 px
            // either way.
            if(pShouldUseRealValues){
                pSize = pSize * mRealPixelFactorX / mCanvasPixelFactorX;
            }
            float offset = 0.5f * pSize;

            float xL = pX - offset;
            float xR = pX + offset;
            float yT = pY - offset;
            float yB = pY + offset;
            // The two diagonals of a square of side pSize centered on the point; each call repeats
            // the NaN check in drawLine.
            drawLine(pCanvas, pPaint, xL, yT, xR, yB);
            drawLine(pCanvas, pPaint, xL, yB, xR, yT);
        }
    }

    public void drawPlusWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues, int colorIndex, float pAlpha, float pWidth){
        pPaint.setStrokeWidth(pWidth);
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawPlus(pCanvas, pPaint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawPlus(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {
            if(pShouldUseRealValues){
                // Same real-to-canvas size conversion as in drawCross.
                pSize = mRealPixelFactorX * pSize / mCanvasPixelFactorX;
            }
            float offset = 0.5f * pSize;

            float xL = pX - offset;
            float xR = pX + offset;
            float yT = pY - offset;
            float yB = pY + offset;
            // Vertical stroke first, then horizontal, both of length pSize through the point.
            drawLine(pCanvas, pPaint, pX, yT, pX, yB);
            drawLine(pCanvas, pPaint, xL, pY, xR, pY);
        }
    }

    public void drawStarWithParameters(Canvas pCanvas, Paint pPaint, float pX, float pY, float pSize, boolean pShouldUseRealValues, int colorIndex, float pAlpha, float pWidth){
        pPaint.setStrokeWidth(pWidth);
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        drawStar(pCanvas, pPaint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawStar(Canvas canvas, Paint paint, float pX, float pY, float pSize, boolean pShouldUseRealValues){
        // Overlaying plus and cross with the same paint gives eight arms of equal reach.
        drawPlus(canvas, paint, pX, pY, pSize, pShouldUseRealValues);
        drawCross(canvas, paint, pX, pY, pSize, pShouldUseRealValues);
    }

    public void drawTextWithParameters(Canvas canvas, TextPaint pPaint, String pString, float pX, float pY, int colorIndex, float pAlpha, float pSize){
        pPaint.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        pPaint.setAlpha((int) (255.0f * pAlpha));
        pPaint.setTextSize(pSize);

        // Splitting only happens when the separator appears after the first character; a string
        // whose only separator is at index 0 is drawn as one line.
        if (pString.indexOf("|") > 0) {
            String[] array = pString.split("\\x7C");
            for (int i = 0 ; i < array.length; i++) {
                String currentString = array[i];
                // Line spacing is 1.2 times the text size in pixels, turned back into angular
                // units through the Y factor.
                float distance = 1.2f * pSize / mCanvasPixelFactorY;
                // Lines are stacked symmetrically around pY: with 3 lines and spacing d they sit
                // at pY+d, pY and pY-d, top to bottom.
                drawText(canvas, pPaint, currentString, pX, 0.5f * distance * (array.length - 1) + pY - distance * i);
            }
        } else {
            drawText(canvas, pPaint, pString, pX, pY);
        }
    }

    public void drawTextWithMultipleLines(Canvas canvas, TextPaint pPaint, String pString, float pX, float pY, float pSize){
        // Unlike drawTextWithParameters, color and alpha are left as the caller set them on the
        // Paint.
        pPaint.setTextSize(pSize);

        if (pString.indexOf("|") > 0) {
            String[] array = pString.split("\\x7C");
            for (int i = 0 ; i < array.length; i++) {
                String currentString = array[i];
                float distance = 1.2f * pSize / mCanvasPixelFactorY;
                drawText(canvas, pPaint, currentString, pX, 0.5f * distance * (array.length - 1) + pY - distance * i);
            }
        } else {
            drawText(canvas, pPaint, pString, pX, pY);
        }
    }

    public void drawText(Canvas canvas, TextPaint pPaint, String pString, float pX, float pY){
        if (!Float.isNaN(pX) && !Float.isNaN(pY)) {

            // Blank strings, including empty pieces produced by splitting, draw nothing.
            if(!UtilHelper.isBlank(pString)) {
                float textSize = pPaint.getTextSize();
                float width = pPaint.measureText(pString);
                // The text is centered horizontally by subtracting half its measured width, and
                // its baseline sits half the text size above the mapped point.
                canvas.drawText(pString, mCanvasCenter[0] + (pX * mCanvasPixelFactorX) - 0.5f * width, mCanvasCenter[1] - (pY * mCanvasPixelFactorY) - 0.5f * textSize, pPaint);
            }
        }
    }

    public void drawCachedImage(Canvas canvas, Paint paint, float pX, float pY, String pImageName, int pSize){

        // Icons smaller than 5 pixels are not drawn at all.
        if(!Float.isNaN(pX) && !Float.isNaN(pY) && pSize >= 5) {

            // The cache key joins name and pixel size, so each size of an image is cached
            // separately; e.g. "icon" at 32 gives "icon32".
            String key = String.format(Locale.getDefault(), "%s%d", pImageName, pSize);
            Bitmap iconToDraw = bitmapCache.getBitmapForKey(key);
            if (iconToDraw == null) {
                Rlog.d(TAG, String.format("drawThumbImage -> CREATE NEW IMAGE %s", key));
                // On a cache miss the image is created and stored under the same key; if that also
                // yields null the draw is skipped.
                iconToDraw = bitmapCache.cacheImage(key, pImageName, pSize);
            }

            if(iconToDraw != null) {
                // Top-left corner in whole pixels: the mapped point minus half the size, truncated
                // by the int cast.
                tmpPosInt[0] = (int) (mCanvasCenter[0] + (pX * mCanvasPixelFactorX) - 0.5f * pSize);
                tmpPosInt[1] = (int) (mCanvasCenter[1] - (pY * mCanvasPixelFactorY) - 0.5f * pSize);
                tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + pSize, tmpPosInt[1] + pSize);
                // A null source rect draws the whole bitmap, scaled into the pSize by pSize
                // square.
                canvas.drawBitmap(iconToDraw, null, tmpRect, paint);
            }
        }
    }

    public void drawSquareImage(Canvas canvas, Paint paint, float pX, float pY, String pImageName, int pSize){
        drawImage(canvas, paint, pX, pY, pImageName, pSize, pSize);
    }

    public void drawImage(Canvas canvas, Paint paint, float pX, float pY, String pImageName, int pW, int pH){

        // Nothing is drawn unless AppDelegate.hasValidMediafiles is set; the image is requested
        // from generateImage on every call, with no lookup by key here.
        if(!Float.isNaN(pX) && !Float.isNaN(pY) && AppDelegate.hasValidMediafiles) {
            drawBitmap(canvas, paint, bitmapCache.generateImage(pImageName, pW, pH), pX, pY, pW, pH);
        }
    }

    public void drawBitmap(Canvas canvas, Paint paint, Bitmap bitmap, float pX, float pY, int pW, int pH){
        if(!Float.isNaN(pX) && !Float.isNaN(pY) && bitmap != null) {
            // Centers a pW by pH pixel box on the mapped point; the bitmap is stretched to that
            // box whatever its own size.
            tmpPosInt[0] = (int) (mCanvasCenter[0] + (pX * mCanvasPixelFactorX) - 0.5f * (float)pW);
            tmpPosInt[1] = (int) (mCanvasCenter[1] - (pY * mCanvasPixelFactorY) - 0.5f * (float)pH);
            tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + pW, tmpPosInt[1] + pH);
            canvas.drawBitmap(bitmap, null, tmpRect, paint);
        }
    }

    public void drawImageInRect(Canvas canvas, Paint paint, String pImageName, Rect pRect){
        // pRect is in pixels and used as given, with no coordinate mapping; the asset path is the
        // name prefixed with "images/", loaded on every call.
        Bitmap iconToDraw = AssetHelper.getImageFromAssets("images/" + pImageName);
        if(iconToDraw != null) canvas.drawBitmap(iconToDraw, null, pRect, paint);
    }

    public void drawBitmapInRect(Canvas canvas, Paint paint, Bitmap bitmap, Rect pRect){
        // A null bitmap is skipped; otherwise the whole bitmap is scaled into pRect.
        if(bitmap != null) canvas.drawBitmap(bitmap, null, pRect, paint);
    }
}
