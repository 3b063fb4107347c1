/*
 * Projects sky coordinates, given as angles in radians, onto a canvas split into two side-by-side
 * views: a left view centred near canvasCenterLeft and a right view near canvasCenterRight,
 * separated by a narrow gap around x = canvasSize[0]. The constructor reads eye choice and
 * calibration settings, derives pixels-per-radian from the screen geometry in setCanvasParameters,
 * and only then places the two view centres in updateCenters, which must run after canvasSize is
 * known. Each draw method maps a point as centre + x*factor horizontally and centre - y*factor
 * vertically, then draws into the left view, the right view or both according to leftEye and
 * rightEye. Overloads taking a colour index and alpha mutate the caller's Paint and delegate to
 * the plain overload, so those settings stay on the Paint afterwards.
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
import de.zalvidor.universe2goEN.AppSettings;
import de.zalvidor.universe2goEN.ScreenScaler;
import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.global.Constants;

import java.util.Locale;

public class DrawHelperStereo {

    /**
     * Log tag passed to Rlog; built per instance from the runtime class name, so a subclass logs
     * under its own name.
     */
    private String TAG = "RDEBUG"+ this.getClass().getSimpleName();
    /**
     * Width and height of one eye's view in pixels, as returned by ScreenScaler; the full drawing
     * surface holds two such views side by side, so x runs from 0 to about 2*canvasSize[0].
     */
    private float[] canvasSize;
    /**
     * Pixels per radian at zoom 1; used when a size is marked absolute so that it keeps its
     * on-screen size whatever the zoom.
     */
    private float realPixelFactorX;
    private float realPixelFactorY;
    /**
     * Pixels per radian at the current zoom; every angular coordinate is multiplied by this (or
     * the Y factor) to get a pixel offset from a view centre.
     */
    public float canvasPixelFactorX;
    public float canvasPixelFactorY;
    /**
     * Quarter of the squared horizontal field of view, that is the square of the half field of
     * view in radians.
     */
    private float canvasXSquared;
    private float canvasYSquared;
    /**
     * Half the width of one view in pixels; drawLine and drawLineShort compare each projected
     * endpoint offset against it to drop lines lying wholly outside the view.
     */
    public float canvasBorderRadiusInPoints;
    /**
     * Field of view of one view in radians at zoom 1, index 0 horizontal and index 1 vertical.
     */
    private final float[] realCanvasFieldOfView = new float[2];
    private final float[] canvasFieldOfView = new float[2];
    /**
     * Pixel centre of the left view, index 0 x and index 1 y; recomputed by updateCenters whenever
     * inclination or tilt changes and read by every draw method.
     */
    public final float[] canvasCenterLeft = new float[2];
    public final float[] canvasCenterRight = new float[2];
    /**
     * Singleton that turns the integer colour indices of the colour overloads into Android colour
     * values.
     */
    private ColorHelper colorHelper = ColorHelper.getInstance();
    /**
     * Source of thumbnail and generated bitmaps, fetched once in the constructor for the given
     * context.
     */
    BitmapCache bitmapCache;
    /**
     * Inner right edge of the left view: anything drawn for the left eye must stay left of this x,
     * 8 normalised pixels before the midline at canvasSize[0].
     */
    public float canvasBorderLeft;
    public float canvasBorderRight;
    /**
     * True when the left eye is dominant; the dominant view is never shifted by the per-call
     * offsetX arguments and is the only view used by the Single methods.
     */
    public boolean dominantEyeLeft;
    /**
     * Whether the left view is drawn; true for the dominant left eye or when both eyes are
     * enabled.
     */
    public boolean leftEye;
    public boolean rightEye;
    /**
     * Both-eyes preference; when set, leftEye and rightEye are both true and every stereo method
     * draws twice.
     */
    public boolean bothEyes;
    /**
     * Calibration shift in pixels applied equally to both view centres; assigned only in the
     * constructor.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Horizontal shift in pixels that moves the non-dominant view centre towards the midline;
     * changeable through the setters, each of which recomputes the centres.
     */
    private float inclinationPixel;
    /**
     * Vertical pixel shift applied with opposite signs to the two views, moving one up and the
     * other down.
     */
    private float tiltOffset;

    /**
     * Order matters: eye flags are set before setCanvasParameters, and canvasSize, offsets,
     * inclination and tilt must all be in place before updateCenters reads them.
     */
    public DrawHelperStereo(Context context) {
        this.bitmapCache = BitmapCache.getInstance(context);
        bothEyes = AppSettings.getPreferenceBool(Constants.kBothEyes_preference);
        dominantEyeLeft = AppSettings.getPreferenceBool(Constants.kLefteye_preference);
        // Simulation mode overrides the stored preferences and forces a single, left-dominant
        // view, so only the left half is drawn.
        if (ScreenScaler.isSimulationMode()) {
            bothEyes = false;
            dominantEyeLeft = true;
        }
        // Truth table: bothEyes gives true for both flags; otherwise only the dominant eye's flag
        // is true, so at least one view is always drawn.
        leftEye = dominantEyeLeft || bothEyes;
        rightEye =  !dominantEyeLeft || bothEyes;
        // Called here only from the constructor with 1.0, so the zoomed and real pixel factors
        // start equal.
        this.setCanvasParameters(1.0f);
        this.offsetX = AppSettings.getSettingFloat(Constants.kSettingOffsetX);
        this.offsetY = AppSettings.getSettingFloat(Constants.kSettingOffsetY);
        this.inclinationPixel = ScreenScaler.getInclinationPixel();
        this.tiltOffset = AppSettings.getSettingFloat(Constants.kSettingTiltOffset);

        this.updateCenters();
    }
    

    /**
     * Derives angular field of view and pixel scale from the screen. Example: 1000 px at 10 px/mm
     * is 100 mm; times r radians per mm gives 100r radians, so the factor is 1000/(100r) = 10/r
     * pixels per radian. A zoomFactor of 2 halves canvasFieldOfView and so doubles
     * canvasPixelFactorX, while realPixelFactorX stays at 10/r.
     */
    private void setCanvasParameters(float zoomFactor) {
        Rlog.d(TAG, String.format(Locale.getDefault(),"setCanvasParameters  zoomFactor: %3.3f", zoomFactor));
        this.canvasSize = ScreenScaler.getCanvasSize();
        // Pixels to millimetres to radians: the angle covered by one view's width on the physical
        // screen.
        this.realCanvasFieldOfView[0] = (this.canvasSize[0]/ ScreenScaler.getPixelPerMillimeterX())* ScreenScaler.getRadianPerMillimeter();
        this.realCanvasFieldOfView[1] = (this.canvasSize[1]/ ScreenScaler.getPixelPerMillimeterY())* ScreenScaler.getRadianPerMillimeter();
        // Zoom narrows the visible angle; zoomFactor must be non-zero or the field becomes
        // infinite.
        this.canvasFieldOfView[0] = this.realCanvasFieldOfView[0]/zoomFactor;
        this.canvasFieldOfView[1] = this.realCanvasFieldOfView[1]/zoomFactor;

        // Pixels per radian without zoom; with zoom 1 this equals canvasPixelFactorX computed
        // below.
        this.realPixelFactorX = this.canvasSize[0]/this.realCanvasFieldOfView[0];
        this.realPixelFactorY = this.canvasSize[1]/this.realCanvasFieldOfView[1];
        this.canvasPixelFactorX = this.canvasSize[0]/this.canvasFieldOfView[0];
        this.canvasPixelFactorY = this.canvasSize[1]/this.canvasFieldOfView[1];

        // 0.25*fov*fov equals (fov/2)^2, the squared half field of view per axis.
        this.canvasXSquared = 0.25f*this.canvasFieldOfView[0]*this.canvasFieldOfView[0];
        this.canvasYSquared = 0.25f*this.canvasFieldOfView[1]*this.canvasFieldOfView[1];
        // Half of one view's width, the pixel radius around a view centre used by the far-away
        // line test.
        this.canvasBorderRadiusInPoints = 0.5f*this.canvasSize[0];
        // The two borders sit 8 normalised pixels either side of the midline x = canvasSize[0],
        // leaving a 16-unit gap in which nothing from either view is drawn.
        this.canvasBorderLeft = this.canvasSize[0] - (8* ScreenScaler.getPixelNormFactor());
        this.canvasBorderRight = this.canvasSize[0] + (8* ScreenScaler.getPixelNormFactor());
    }

    /**
     * Each setter recomputes both centres immediately so the next draw uses the new geometry.
     */
    public void setInclinationPixel(float inclinationPixel) {
        this.inclinationPixel = inclinationPixel;
        updateCenters();
    }

    public void setTiltOffset(float tiltOffset) {
        this.tiltOffset = tiltOffset;
        updateCenters();
    }

    /**
     * Updates both values before a single updateCenters call, avoiding an intermediate
     * recomputation with only one of them changed.
     */
    public void setInclinationPixelAndTiltOffset(float inclinationPixel, float tiltOffset) {
        this.inclinationPixel = inclinationPixel;
        this.tiltOffset = tiltOffset;
        updateCenters();
    }

    /**
     * Places the two view centres. The dominant view is pushed towards the midline by a fixed
     * normalised amount, the other by inclinationPixel; then calibration offsets and tilt are
     * added. Example with w=1000, h=800, fixed shift 20, inclination 30, left dominant, zero
     * offsets and tilt: left centre (520,400), right centre (1470,400).
     */
    private void updateCenters() {
        float tmpInclination = this.inclinationPixel;
        // Fixed shift for the dominant eye, scaled by the screen's normalisation factor.
        float tmpOffset = Constants.kNormalCanvasInclinationPixel* ScreenScaler.getPixelNormFactor();

        if (dominantEyeLeft) {
            // Left centre starts at the middle of the left half and moves right, towards the
            // midline, by the dominant shift.
            this.canvasCenterLeft[0] = this.canvasSize[0]*0.5f + tmpOffset;
            this.canvasCenterLeft[1] = this.canvasSize[1]*0.5f;
            // Right centre starts at the middle of the right half and moves left, towards the
            // midline, by the inclination.
            this.canvasCenterRight[0] = this.canvasSize[0]*1.5f - tmpInclination;
            this.canvasCenterRight[1] = this.canvasSize[1]*0.5f;
        } else {
            // Mirror case for a dominant right eye: the inclination now moves the left view and
            // the fixed shift the right view.
            this.canvasCenterLeft[0] = this.canvasSize[0]*0.5f + tmpInclination;
            this.canvasCenterLeft[1] = this.canvasSize[1]*0.5f;
            this.canvasCenterRight[0] = this.canvasSize[0]*1.5f - tmpOffset;
            this.canvasCenterRight[1] = this.canvasSize[1]*0.5f;
        }

        // offsetX and offsetY move both views together, keeping their separation unchanged.
        this.canvasCenterLeft[0] += this.offsetX;
        // Canvas y grows downward, so subtracting tilt raises the left view while the right view
        // below is lowered by the same amount.
        this.canvasCenterLeft[1] += this.offsetY - this.tiltOffset;
        this.canvasCenterRight[0] += this.offsetX;
        this.canvasCenterRight[1] += this.offsetY + this.tiltOffset;
    }

    /**
     * Colour overload: alpha is expected in 0..1 and scaled to 0..255 with truncation, so 0.5
     * becomes 127.
     */
    public void drawPoint(Canvas canvas, Paint paint, float pX, float pY, float offsetX, int color, float alpha) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawPoint(canvas, paint, pX, pY, offsetX);
    }

    /**
     * Draws one pixel-sized point per active eye. Unlike the other methods, offsetX here is
     * applied to both eyes with opposite signs: added for the left view, subtracted for the right
     * view. NaN coordinates are ignored.
     */
    public void drawPoint(Canvas canvas, Paint paint, float pX, float pY, float offsetX) {
        if (Float.isNaN(pX) || Float.isNaN(pY))
            return;

        if (this.leftEye) {
            // Angle to pixel: x grows right from the centre; y is subtracted because screen y
            // grows downward, so positive pY appears higher.
            float stereoX = this.canvasCenterLeft[0] + pX * this.canvasPixelFactorX  + offsetX;
            float stereoY = this.canvasCenterLeft[1] - pY * this.canvasPixelFactorY;
            // A point landing at or beyond the inner border would spill into the gap or the other
            // view, so it is not drawn for this eye.
            if( stereoX < this.canvasBorderLeft )
                canvas.drawPoint(stereoX, stereoY, paint);
        }
        // draw second view if enabled
        if (this.rightEye) {
            // Right-eye copy uses the mirrored sign of offsetX.
            float stereoX = this.canvasCenterRight[0] + pX * this.canvasPixelFactorX - offsetX;
            float stereoY = this.canvasCenterRight[1] - pY * this.canvasPixelFactorY;
            // Right-eye copies must lie strictly right of the right border.
            if( stereoX > this.canvasBorderRight )
                canvas.drawPoint(stereoX, stereoY, paint);
        }
    }

    /**
     * Same projection and border tests as drawPoint but with no offset, so both copies sit at
     * identical positions relative to their centres.
     */
    public void drawSimplePoint(Canvas canvas, Paint paint, float pX, float pY) {
        if (Float.isNaN(pX) || Float.isNaN(pY))
            return;

        if (this.leftEye) {
            float stereoX = this.canvasCenterLeft[0] + pX * this.canvasPixelFactorX;
            float stereoY = this.canvasCenterLeft[1] - pY * this.canvasPixelFactorY;
            if( stereoX < this.canvasBorderLeft )
                canvas.drawPoint(stereoX, stereoY, paint);
        }


        // draw second view if enabled
        if (this.rightEye) {
            float stereoX = this.canvasCenterRight[0] + pX * this.canvasPixelFactorX;
            float stereoY = this.canvasCenterRight[1] - pY * this.canvasPixelFactorY;
            if( stereoX > this.canvasBorderRight )
                canvas.drawPoint(stereoX, stereoY, paint);
        }
    }


    /**
     * Colour overload for drawLine; also sets the stroke width on the caller's Paint before
     * delegating.
     */
    public void drawLine(Canvas canvas, Paint paint, float Ax, float Ay, float offsetLeftX, float Bx, float By, float offsetRightX, int color, float alpha, float lineWidth ) {
        paint.setStrokeWidth(lineWidth);
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawLine(canvas, paint, Ax, Ay, offsetLeftX, Bx, By, offsetRightX);
    }

    /**
     * Draws a line between two angular points in each active view and clamps any endpoint that
     * crosses the inner border onto the border along the same line. Before drawing, NaN input and
     * zero-length lines are dropped, and so is a line whose two endpoints each lie more than half
     * a view width from the centre in x or in y. offsetLeftX applies to A and offsetRightX to B,
     * for the non-dominant eye only.
     */
    public void drawLine(Canvas canvas, Paint paint, float Ax, float Ay, float offsetLeftX, float Bx, float By, float offsetRightX) {
        if (Float.isNaN(Ax) || Float.isNaN(Ay) || Float.isNaN(Bx) || Float.isNaN(By))
            return;


        // Identical endpoints give no line and would make the slope below 0/0.
        if( Ax == Bx && Ay == By )
            return;

        // Both points are far away to left or right?  Skip drawing line completely
        if( (MathHelper.fabs(this.canvasPixelFactorX * Ax) > this.canvasBorderRadiusInPoints || MathHelper.fabs(this.canvasPixelFactorY * Ay) > this.canvasBorderRadiusInPoints) && (MathHelper.fabs(this.canvasPixelFactorX * Bx) > this.canvasBorderRadiusInPoints || MathHelper.fabs(this.canvasPixelFactorY * By) > this.canvasBorderRadiusInPoints) ) {
           return;
        }


        // only the non-dominant eye is shifted by the offsets
        float leftOffsetA = offsetLeftX;
        // When the left eye is dominant its copy is drawn unshifted; the offsets are kept for the
        // right view.
        float leftOffsetB = offsetRightX;
        if(this.dominantEyeLeft) {
            leftOffsetA = leftOffsetB = 0.0f;
        }


        // Left-view copy, drawn only when the left eye is active.
        if(this.leftEye) {
            // calculate point A and B 
            float AlX = this.canvasCenterLeft[0] + Ax * this.canvasPixelFactorX + leftOffsetA;
            // Vertical pixel position, inverted because canvas y grows downward.
            float AlY = this.canvasCenterLeft[1] - Ay * this.canvasPixelFactorY;

            float BlX = this.canvasCenterLeft[0] + Bx * this.canvasPixelFactorX + leftOffsetB;
            float BlY = this.canvasCenterLeft[1] - By * this.canvasPixelFactorY;

            // Slope and intercept of the projected line, y = a*x + b, used to recompute y when an
            // endpoint is moved to the border.
            float Bla = (BlY-AlY)/(BlX-AlX);
            float Blb = AlY - Bla*AlX;

            // calculate new line if one point is behind the clipping border
            if(AlX > this.canvasBorderLeft) {
                // Endpoint past the left view's inner border: slide it back along the line to x =
                // canvasBorderLeft. Example: A at x 1010, B at 900, border 992, slope 0.5, so A's
                // new y drops by 0.5*18 = 9 px.
                AlX = this.canvasBorderLeft;
                AlY = Bla*AlX + Blb;
            }
            // Same clamp for B; if both ends are past the border both collapse onto it and only a
            // point or vertical stub remains.
            if(BlX > this.canvasBorderLeft) {
                BlX = this.canvasBorderLeft;
                BlY = Bla*BlX + Blb;
            }

            // Endpoints beyond the outer edges are not clamped here; the canvas clips them itself.
            canvas.drawLine(AlX, AlY, BlX, BlY, paint);
        }
            
        // Mirror of the earlier zeroing: with the right eye dominant, the right copy is drawn
        // without offsets, while the left copy above already used them.
        if(!this.dominantEyeLeft) {
            offsetLeftX = offsetRightX = 0.0f;
        }
        // draw second lines
        if(this.rightEye) {
         
            // calculate point A and B
            float ArX = this.canvasCenterRight[0] + Ax * this.canvasPixelFactorX - offsetLeftX;
            // Right-view offsets are subtracted, shifting the non-dominant copy in the opposite
            // direction from the left view.
            float ArY = this.canvasCenterRight[1] - Ay * this.canvasPixelFactorY;

            float BrX = this.canvasCenterRight[0] + Bx * this.canvasPixelFactorX - offsetRightX;
            float BrY = this.canvasCenterRight[1] - By * this.canvasPixelFactorY;

           
            // Slope and intercept in the right view's pixel space, needed to re-derive y after
            // clamping.
            float Bra = (BrY-ArY)/(BrX-ArX);
            float Brb = ArY - Bra*ArX;

             // calculate new line if one point is behind the clipping border
            if(ArX < this.canvasBorderRight){
                // Right-view endpoints left of canvasBorderRight are pulled back to the border
                // along the line so nothing enters the gap.
                ArX = this.canvasBorderRight;
                ArY = Bra*ArX + Brb;
            }
            // Same clamp for B in the right view.
            if(BrX < this.canvasBorderRight){
                BrX = this.canvasBorderRight;
                BrY = Bra*BrX + Brb;
            }

            // Draws the right copy with the clamped endpoints.
            canvas.drawLine(ArX, ArY, BrX, BrY, paint);
        }
    }
    

    public void drawLineSegment(Canvas canvas, Paint paint, float Ax, float Ay, float offsetLeftX, float Bx, float By, float offsetRightX, int color, float alpha ) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawLineSegment(canvas, paint, Ax, Ay, offsetLeftX, Bx, By, offsetRightX);
    }
    /**
     * Same projection, offset rules and border clamping as drawLine, but without the far-away
     * test, so lines with both ends outside the view are still computed and handed to the canvas.
     */
    public void drawLineSegment(Canvas canvas, Paint paint, float Ax, float Ay, float offsetLeftX, float Bx, float By, float offsetRightX) {
        if (Float.isNaN(Ax) || Float.isNaN(Ay) || Float.isNaN(Bx) || Float.isNaN(By))
            return;
        // Zero-length segments are skipped; they would also give a 0/0 slope.
        if( Ax == Bx && Ay == By )
            return;

        // only the non-dominant eye is shifted by the offsets
        float leftOffsetA = offsetLeftX;
        // Left copy is unshifted when the left eye is dominant.
        float leftOffsetB = offsetRightX;
        if(this.dominantEyeLeft) {
            leftOffsetA = leftOffsetB = 0.0f;
        }

        // Left-view copy with clamping at canvasBorderLeft, as in drawLine.
        if(this.leftEye) {
            // calculate point A and B 
            float AlX = this.canvasCenterLeft[0] + Ax * this.canvasPixelFactorX + leftOffsetA;
            float AlY = this.canvasCenterLeft[1] - Ay * this.canvasPixelFactorY;

            float BlX = this.canvasCenterLeft[0] + Bx * this.canvasPixelFactorX + leftOffsetB;
            float BlY = this.canvasCenterLeft[1] - By * this.canvasPixelFactorY;

            // Slope and intercept of the left copy, used by the clamps below.
            float Bla = (BlY-AlY)/(BlX-AlX);
            float Blb = AlY - Bla*AlX;

            // calculate new line if one point is behind the clipping border
            if(AlX > this.canvasBorderLeft) {
                AlX = this.canvasBorderLeft;
                AlY = Bla*AlX + Blb;
            }
            if(BlX > this.canvasBorderLeft) {
                BlX = this.canvasBorderLeft;
                BlY = Bla*BlX + Blb;
            }

	        // Draws the left copy after clamping.
	        canvas.drawLine(AlX, AlY, BlX, BlY, paint);
        }
            
        // Right copy is unshifted when the right eye is dominant.
        if(!this.dominantEyeLeft) {
            offsetLeftX = offsetRightX = 0.0f;
        }
        // draw second lines
        if(this.rightEye) {
         
            // calculate point A and B
            float ArX = this.canvasCenterRight[0] + Ax * this.canvasPixelFactorX - offsetLeftX;
            // Right view: offsets are subtracted, as in drawLine.
            float ArY = this.canvasCenterRight[1] - Ay * this.canvasPixelFactorY;

            float BrX = this.canvasCenterRight[0] + Bx * this.canvasPixelFactorX - offsetRightX;
            float BrY = this.canvasCenterRight[1] - By * this.canvasPixelFactorY;

            // Slope and intercept of the right copy, used by the clamps below.
            float Bra = (BrY-ArY)/(BrX-ArX);
            float Brb = ArY - Bra*ArX;

             // calculate new line if one point is behind the clipping border
            if(ArX < this.canvasBorderRight){
                ArX = this.canvasBorderRight;
                ArY = Bra*ArX + Brb;
            }
            if(BrX < this.canvasBorderRight){
                BrX = this.canvasBorderRight;
                BrY = Bra*BrX + Brb;
            }

            // Draws the right copy after clamping at canvasBorderRight.
            canvas.drawLine(ArX, ArY, BrX, BrY, paint);
        }
    }

    /**
     * Colour overload for drawLineShort; also sets the stroke width on the caller's Paint.
     */
    public void drawLineShort(Canvas canvas, Paint paint, float Ax, float Ay, float offsetLeftX, float Bx, float By, float offsetRightX, int color, float alpha, float lineWidth ) {
        paint.setStrokeWidth(lineWidth);
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawLineShort(canvas, paint, Ax, Ay, offsetLeftX, Bx, By, offsetRightX);
    }

    /**
     * Like drawLine, but both ends are pulled inward by a fixed angular gap,
     * kConstellationLineClearSpaceInRAD, so the line stops short of the objects at its ends. The
     * shortening direction is computed per eye after folding that eye's pixel offsets back into
     * radians.
     */
    public void drawLineShort(Canvas canvas, Paint paint, float Ax, float Ay, float offsetLeftX, float Bx, float By, float offsetRightX) {
        if (Float.isNaN(Ax) || Float.isNaN(Ay) || Float.isNaN(Bx) || Float.isNaN(By))
            return;

        if( Ax == Bx && Ay == By )
            return;

        // Both points are far away to left or right?  Skip drawing line completely
        if( (MathHelper.fabs(this.canvasPixelFactorX * Ax) > this.canvasBorderRadiusInPoints || MathHelper.fabs(this.canvasPixelFactorY * Ay) > this.canvasBorderRadiusInPoints) && (MathHelper.fabs(this.canvasPixelFactorX * Bx) > this.canvasBorderRadiusInPoints || MathHelper.fabs(this.canvasPixelFactorY * By) > this.canvasBorderRadiusInPoints) )
            return;

        // only the non-dominant eye is shifted by the offsets
        float leftOffsetA = offsetLeftX;
        // Left copy is unshifted when the left eye is dominant; the same zeroed values feed both
        // the direction and the endpoints.
        float leftOffsetB = offsetRightX;
        if(this.dominantEyeLeft) {
            leftOffsetA = leftOffsetB = 0.0f;
        }

        // Left-view copy with shortened ends.
        if(this.leftEye) {
            // calculate point A and B 

            float deltaX  = (Bx + (leftOffsetB/this.canvasPixelFactorX)) - Ax - (leftOffsetA/this.canvasPixelFactorX);
            // deltaX above converts the pixel offsets back to radians (offset/pixelFactor), so the
            // direction matches the shifted line that is actually drawn.
            float deltaY  = By - Ay;
            // Length of the segment in radians; it is non-zero whenever the shifted endpoints
            // differ.
            float deltaAB = MathHelper.sqrtf( (deltaX*deltaX)  + (deltaY*deltaY)  )  ;
            // Angular clear space removed from each end of the line.
            float deltaC  = Constants.kConstellationLineClearSpaceInRAD;

            // Unit direction scaled by the clear space. Example: deltaX 0.03, deltaY 0.04 gives
            // deltaAB 0.05, so each end moves 0.6c in x and 0.8c in y, where c is the clear space.
            float deltaCX = (deltaX*deltaC)/deltaAB;
            float deltaCY = (deltaY*deltaC)/deltaAB;

            // A moves forward along the line and B backward by the clear-space components before
            // projection to pixels.
            float AlX = this.canvasCenterLeft[0] + ( (Ax+deltaCX) * this.canvasPixelFactorX + leftOffsetA );
            float AlY = this.canvasCenterLeft[1] - ( (Ay+deltaCY) * this.canvasPixelFactorY);

            float BlX = this.canvasCenterLeft[0] + ( (Bx-deltaCX) * this.canvasPixelFactorX + leftOffsetB );
            float BlY = this.canvasCenterLeft[1] - ( (By-deltaCY) * this.canvasPixelFactorY  );

            // Slope and intercept of the shortened left line, used to clamp at the border.
            float Bla = (BlY-AlY)/(BlX-AlX);
            float Blb = AlY - Bla*AlX;

            // calculate new line if one point is behind the clipping border
            if(AlX > this.canvasBorderLeft) {
                AlX = this.canvasBorderLeft;
                AlY = Bla*AlX + Blb;
            }
            if(BlX > this.canvasBorderLeft) {
                BlX = this.canvasBorderLeft;
                BlY = Bla*BlX + Blb;
            }

            canvas.drawLine(AlX, AlY, BlX, BlY, paint);
        }
            
        // Right copy is unshifted when the right eye is dominant.
        if(!this.dominantEyeLeft) {
            offsetLeftX = offsetRightX = 0.0f;
        }
        // draw second lines
        if(this.rightEye) {

            // Right-view direction: offsets are subtracted in pixel space, so their radian
            // equivalents enter with the opposite signs to the left view.
            float deltaX  = (Bx - (offsetRightX/this.canvasPixelFactorX)) - Ax + (offsetLeftX/this.canvasPixelFactorX);
            float deltaY  = By - Ay;
            float deltaAB = MathHelper.sqrtf( (deltaX*deltaX)  + (deltaY*deltaY)  )  ;
            float deltaC  = Constants.kConstellationLineClearSpaceInRAD;

            // Clear-space components for the right copy, scaled the same way as for the left.
            float deltaCX = (deltaX*deltaC)/ deltaAB;
            float deltaCY = (deltaY*deltaC)/ deltaAB;

            // calculate point A and B
            float ArX = this.canvasCenterRight[0] + ( (Ax+deltaCX) * this.canvasPixelFactorX - offsetLeftX );
            // Shortened A projected into the right view.
            float ArY = this.canvasCenterRight[1] - ( (Ay+deltaCY) * this.canvasPixelFactorY );

            float BrX = this.canvasCenterRight[0] + ( (Bx-deltaCX) * this.canvasPixelFactorX - offsetRightX );
            float BrY = this.canvasCenterRight[1] - ( (By-deltaCY) * this.canvasPixelFactorY );

            // Slope and intercept of the shortened right line, used by the clamps below.
            float Bra = (BrY-ArY)/(BrX-ArX);
            float Brb = ArY - Bra*ArX;

            // calculate new line if one point is behind the clipping border
            if(ArX < this.canvasBorderRight){
                ArX = this.canvasBorderRight;
                ArY = Bra*ArX + Brb;
            }
            if(BrX < this.canvasBorderRight){
                BrX = this.canvasBorderRight;
                BrY = Bra*BrX + Brb;
            }

            canvas.drawLine(ArX, ArY, BrX, BrY, paint);
        }
    }

    /**
     * Colour overload for drawCircle.
     */
    public void drawCircle(Canvas canvas, Paint paint, float x, float y, float offsetX, float width, boolean absoluteValue, int color, float alpha) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawCircle(canvas, paint, x, y, offsetX, width, absoluteValue);
    }

    /**
     * Draws a circle of the given angular diameter around a point in each active view. Only the
     * centre is tested against the inner border, so a circle near the gap can still overlap it by
     * up to its radius.
     */
    public void drawCircle(Canvas canvas, Paint paint, float x, float y, float offsetX, float width, boolean absoluteValue) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        // absoluteValue picks the unzoomed scale so the circle keeps its screen size under zoom;
        // otherwise it grows with zoom.
        float factorX = (absoluteValue?this.realPixelFactorX:this.canvasPixelFactorX);

        // width is a diameter in radians turned into pixels. Example: 0.01 rad at 2000 px/rad
        // gives 20 px, drawn with radius 10.
        width = width*factorX;

        // only the non-dominant eye is shifted by the offset
        float leftOffsetX = offsetX;
        // The dominant view ignores offsetX; only the non-dominant copy is shifted.
        if(this.dominantEyeLeft) {
            leftOffsetX = 0.0f;
        }

        // Left copy: offset added, skipped if the centre reaches the border.
        if (this.leftEye) {
            float stereoX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX +leftOffsetX;
            if( stereoX < this.canvasBorderLeft )
            canvas.drawCircle(stereoX, this.canvasCenterLeft[1] - y * this.canvasPixelFactorY, width * 0.5f, paint);
        }
            
        // With the right eye dominant, the right copy is drawn unshifted.
        if(!this.dominantEyeLeft) {
            offsetX = 0.0f;
        }
        // draw second lines
        if (this.rightEye) {
            // Right copy: offset subtracted, skipped unless the centre lies right of the border.
            float stereoX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX - offsetX;
            if( stereoX > this.canvasBorderRight)
            canvas.drawCircle(stereoX, this.canvasCenterRight[1] - y * this.canvasPixelFactorY, width*0.5f, paint);
        }
    }

    public void drawArc(Canvas canvas, Paint paint, float x, float y, float offsetX, float startAngle, float sweepAngle, float width, boolean absoluteValue, int color, float alpha) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawArc(canvas, paint, x, y, offsetX, startAngle,sweepAngle, width, absoluteValue);
    }

    /**
     * Draws an open arc of a circle whose angular diameter is width; startAngle and sweepAngle
     * arrive in radians and are converted to the degrees Canvas.drawArc expects. useCenter is
     * false, so no wedge lines to the centre are drawn; a new RectF is allocated for each drawn
     * copy.
     */
    public void drawArc(Canvas canvas, Paint paint, float x, float y, float offsetX, float startAngle, float sweepAngle, float width, boolean absoluteValue) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        // Same absolute-versus-zoomed choice as drawCircle.
        float factorX = (absoluteValue ? this.realPixelFactorX : this.canvasPixelFactorX);

        // Diameter in pixels; half of it is the half-side of the bounding square below.
        width = width*factorX;

        // only the non-dominant eye is shifted by the offset
        float leftOffsetX = offsetX;
       if(this.dominantEyeLeft) {
            leftOffsetX = 0.0f;
        }

        if (this.leftEye) {
            // Only the arc's centre is tested against the inner border.
            float stereoX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX +leftOffsetX;
            if( stereoX < this.canvasBorderLeft ) {

                // Half side of the square that bounds the arc's circle.
                float sizeX = width * 0.5f;

                // Square bounds around the projected centre: left/top at centre minus half width,
                // right/bottom at centre plus half width.
                float AlX = stereoX - sizeX;
                float AlY = this.canvasCenterLeft[1] - y * this.canvasPixelFactorY - sizeX;

                float BlX = stereoX + sizeX;
                float BlY = this.canvasCenterLeft[1] - y * this.canvasPixelFactorY + sizeX;

                // Oval bounds for drawArc; a square here gives a circular arc.
                RectF leftRect = new RectF(AlX, AlY, BlX, BlY);
                // Android measures angles in degrees, clockwise from the positive x axis, because
                // y grows downward.
                canvas.drawArc(leftRect, MathHelper.toDegrees(startAngle), MathHelper.toDegrees(sweepAngle), false, paint);
            }
        }
            
        if(!this.dominantEyeLeft) {
            offsetX = 0.0f;
        }
        // draw second lines
        if (this.rightEye) {
            // Right copy uses the subtracted offset, zeroed when the right eye is dominant.
            float stereoX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX - offsetX;
            if( stereoX > this.canvasBorderRight) {
                float sizeX = width * 0.5f;

                float ArX = stereoX - sizeX;
                float ArY = this.canvasCenterRight[1] - y * this.canvasPixelFactorY - sizeX;

                float BrX = stereoX + sizeX;
                float BrY = this.canvasCenterRight[1] - y * this.canvasPixelFactorY + sizeX;
            
                // Square bounds for the right view's arc.
                RectF rightRect = new RectF(ArX, ArY, BrX, BrY);
                canvas.drawArc(rightRect, MathHelper.toDegrees(startAngle), MathHelper.toDegrees(sweepAngle), false, paint);
            }
        }
    }

     public void drawFilledCircle(Canvas canvas, Paint paint, float x, float y, float offsetX, float width, boolean absoluteValue, int color, float alpha) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawFilledCircle(canvas, paint, x, y, offsetX, width, absoluteValue);
    }

    /**
     * Geometry and offset rules identical to drawCircle; whether the disc is filled or outlined
     * depends on the style of the Paint the caller passes.
     */
    public void drawFilledCircle(Canvas canvas, Paint paint, float x, float y, float offsetX, float width, boolean absoluteValue) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        float factorX = (absoluteValue?this.realPixelFactorX:this.canvasPixelFactorX);

        width = width*factorX;

        // only the non-dominant eye is shifted by the offset
        float leftOffsetX = offsetX;
        if(this.dominantEyeLeft) {
            leftOffsetX = 0.0f;
        }

        if (this.leftEye) {
            float stereoX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX +leftOffsetX;
            if( stereoX < this.canvasBorderLeft )
             canvas.drawCircle(stereoX, this.canvasCenterLeft[1] - y * this.canvasPixelFactorY, width * 0.5f, paint);
        }
            
        if(!this.dominantEyeLeft) {
            offsetX = 0.0f;
        }
        // draw second lines
        if (this.rightEye) {
            float stereoX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX - offsetX;
            if( stereoX > this.canvasBorderRight)
            canvas.drawCircle(stereoX, this.canvasCenterRight[1] - y * this.canvasPixelFactorY, width*0.5f, paint);
        }
    }

    /**
     * Colour overload for drawFilledCircleWithPixelSize.
     */
    public void drawFilledCircleWithPixelSize(Canvas canvas, Paint paint, float x, float y, float offsetX, float diameter, int color, float alpha) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawFilledCircleWithPixelSize(canvas, paint, x, y, offsetX, diameter);
    }

    /**
     * Like drawFilledCircle, but diameter is already in pixels and is not scaled by any pixel
     * factor, so the disc keeps a fixed screen size while its position still follows the angular
     * projection.
     */
    public void drawFilledCircleWithPixelSize(Canvas canvas, Paint paint, float x, float y, float offsetX, float diameter) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        // only the non-dominant eye is shifted by the offset
        float leftOffsetX = offsetX;
        if(this.dominantEyeLeft) {
            leftOffsetX = 0.0f;
        }

        if (this.leftEye) {
            float stereoX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX +leftOffsetX;
            if( stereoX < this.canvasBorderLeft )
             canvas.drawCircle(stereoX, this.canvasCenterLeft[1] - y * this.canvasPixelFactorY, diameter * 0.5f, paint);
        }
            
        if(!this.dominantEyeLeft) {
            offsetX = 0.0f;
        }
        // draw second lines
        if (this.rightEye) {
            float stereoX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX - offsetX;
            if( stereoX > this.canvasBorderRight)
            canvas.drawCircle(stereoX, this.canvasCenterRight[1] - y * this.canvasPixelFactorY, diameter*0.5f, paint);
        }
    }

    /**
     * Colour overload for drawCircleSingle.
     */
    public void drawCircleSingle(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue, int color, float alpha) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawCircleSingle(canvas, paint, x, y, width, absoluteValue);
    }

   /**
    * Draws the circle in the dominant eye's view only, with no offset, even when both eyes are
    * enabled.
    */
   public void drawCircleSingle(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        float factorX = (absoluteValue?this.realPixelFactorX:this.canvasPixelFactorX);

        width = width*factorX;

        // Left view when the left eye is dominant; leftEye and rightEye are not consulted.
        if (this.dominantEyeLeft) {
            float stereoX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX;
            if( stereoX < this.canvasBorderLeft )
                canvas.drawCircle(stereoX, this.canvasCenterLeft[1] - y * this.canvasPixelFactorY, width * 0.5f, paint);
        }
            

        // draw second lines
        if (!this.dominantEyeLeft) {
            // Right view when the right eye is dominant.
            float stereoX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX;
            if( stereoX > this.canvasBorderRight)
            canvas.drawCircle(stereoX, this.canvasCenterRight[1] - y * this.canvasPixelFactorY, width * 0.5f, paint);
        }
    }

    /**
     * Colour overload for drawCross; also sets the stroke width on the caller's Paint.
     */
    public void drawCross(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue, int color, float alpha, float lineWidth ) {
        paint.setStrokeWidth(lineWidth);
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawCross(canvas, paint, x, y, width, absoluteValue);
    }

   /**
    * Draws an X as two diagonals through drawLine, so it inherits its NaN, far-away and
    * border-clamping rules; zero offsets mean both copies sit at the same place relative to their
    * centres.
    */
   public void drawCross(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        if( absoluteValue ) {
            // Converts an absolute size into zoomed angular units, so that after drawLine
            // multiplies by canvasPixelFactorX the pixel size is width*realPixelFactorX. At zoom 1
            // the ratio is 1.
            width = width*this.realPixelFactorX/this.canvasPixelFactorX;
        }

        // Half width in radians; the diagonals run from centre minus this to centre plus this on
        // both axes.
        float width2 = width * 0.5f;

        float startX = x - width2;
        float startY = y - width2;
        float endX = x + width2;
        float endY = y + width2;

        // First diagonal, from lower-left to upper-right in angular coordinates.
        this.drawLine(canvas, paint, startX, startY, 0.0f, endX, endY, 0.0f);
        // Second diagonal, crossing the first at (x, y).
        this.drawLine(canvas, paint, startX, endY, 0.0f, endX, startY, 0.0f);
    }
    
    /**
     * Colour overload for drawPlus; also sets the stroke width on the caller's Paint.
     */
    public void drawPlus(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue, int color, float alpha, float lineWidth ) {
        paint.setStrokeWidth(lineWidth);
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawPlus(canvas, paint, x, y, width, absoluteValue);
    }

   /**
    * Draws a + as one vertical and one horizontal line through drawLine, with the same
    * absolute-size conversion as drawCross.
    */
   public void drawPlus(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue) {
        if (Float.isNaN(x) || Float.isNaN(y))
            return;

        if( absoluteValue ) {
            width = width*this.realPixelFactorX/this.canvasPixelFactorX;
        }

        float width2 = width * 0.5f;

        // Vertical bar: x fixed, y spanning width centred on the point.
        float startX = x  ;
        float startY = y - width2;
        float endX = x  ;
        float endY = y + width2;

        this.drawLine(canvas, paint, startX, startY, 0.0f, endX, endY, 0.0f);

        // Horizontal bar: y fixed, x spanning width centred on the point.
        startX = x - width2;
        startY = y  ;
        endX = x + width2;
        endY = y   ;

        this.drawLine(canvas, paint, startX, startY, 0.0f, endX, endY, 0.0f);
    }

    /**
     * Colour overload for drawStar; also sets the stroke width on the caller's Paint.
     */
    public void drawStar(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue, int color, float alpha, float lineWidth ) {
        paint.setStrokeWidth(lineWidth);
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        drawStar(canvas, paint, x, y, width, absoluteValue);
    }

    /**
     * Eight-armed mark: a + followed by an X of the same size, four drawLine calls in all; NaN
     * checks happen inside drawPlus and drawCross.
     */
    public void drawStar(Canvas canvas, Paint paint, float x, float y, float width, boolean absoluteValue) {

        this.drawPlus(canvas, paint, x, y, width, absoluteValue);
        this.drawCross(canvas, paint, x, y, width, absoluteValue);

    }

    /**
     * Colour overload for drawText; also sets the text size, which drawText reads back for
     * vertical placement.
     */
    public void drawText(Canvas canvas, TextPaint paint, String text, float x, float y, int color, float alpha, float textSize) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        paint.setTextSize(textSize);

        drawText(canvas, paint, text, x, y);
    }

    /**
     * Draws text horizontally centred on the projected point in each active view; blank text and
     * NaN positions draw nothing. Unlike the shape methods, there is no offset parameter.
     */
    public void drawText(Canvas canvas, TextPaint paint, String text, float x, float y) {

        // UtilHelper.isBlank is applied before measureText.
        if ((Float.isNaN(x)) || (Float.isNaN(y)) || UtilHelper.isBlank(text)) {
            return;
        }

        // Text size is used as the text height; the baseline is placed half of it above the
        // projected point.
        float height = paint.getTextSize();
        float width = paint.measureText(text);

        // Left copy is drawn only if the whole text, up to its right edge at centre plus half its
        // width, stays left of the border.
        if (this.leftEye) {
            if( this.canvasCenterLeft[0] + x * this.canvasPixelFactorX + width*0.5f < this.canvasBorderLeft )
                 canvas.drawText(text, this.canvasCenterLeft[0] + x * this.canvasPixelFactorX - width*0.5f, this.canvasCenterLeft[1] - y * this.canvasPixelFactorY - height*0.5f, paint);
        }


        // Right copy needs the text's left edge, centre minus half its width, to lie right of the
        // border.
        if (this.rightEye) {
            if( this.canvasCenterRight[0] + x * this.canvasPixelFactorX - width*0.5f > this.canvasBorderRight )
                canvas.drawText(text, this.canvasCenterRight[0] + x * this.canvasPixelFactorX - width*0.5f, this.canvasCenterRight[1] - y * this.canvasPixelFactorY - height*0.5f, paint);
        }
    }

    /**
     * Colour overload for drawTextSingle; also sets the text size.
     */
    public void drawTextSingle(Canvas canvas, TextPaint paint, String text, float x, float y, int color, float alpha, float textSize) {
        paint.setColor(colorHelper.getColorObjectWithIndex(color));
        paint.setAlpha((int)(alpha*255));
        paint.setTextSize(textSize);

        drawTextSingle(canvas, paint, text, x, y);

    }

    /**
     * Same placement as drawText but in the dominant eye's view only, regardless of the both-eyes
     * setting.
     */
    public void drawTextSingle(Canvas canvas, TextPaint paint, String text, float x, float y) {

        if ((Float.isNaN(x)) || (Float.isNaN(y)) || UtilHelper.isBlank(text)) {
            return;
        }

        float height = paint.getTextSize();
        float width = paint.measureText(text);

        // Left view when the left eye is dominant, otherwise the right view below.
        if (this.dominantEyeLeft) {
            if( this.canvasCenterLeft[0] + x * this.canvasPixelFactorX + width*0.5f < this.canvasBorderLeft )
                 canvas.drawText(text, this.canvasCenterLeft[0] + x * this.canvasPixelFactorX - width*0.5f, this.canvasCenterLeft[1] - y * this.canvasPixelFactorY - height*0.5f, paint);
        }


        if (!this.dominantEyeLeft) {
            if( this.canvasCenterRight[0] + x * this.canvasPixelFactorX - width*0.5f > this.canvasBorderRight )
                canvas.drawText(text, this.canvasCenterRight[0] + x * this.canvasPixelFactorX - width*0.5f, this.canvasCenterRight[1] - y * this.canvasPixelFactorY - height*0.5f, paint);
        }
    }

   /**
    * Scratch rectangle shared by all instances and overwritten on each bitmap draw, so no Rect is
    * allocated per frame.
    */
   private  static Rect tmpRect            = new Rect(0, 0, 0, 0);
   /**
    * Scratch integer top-left corner, shared and overwritten the same way as tmpRect.
    */
   private  static int[] tmpPosInt         = new int[2];

    /**
     * Draws a square cached thumbnail of pixelSize pixels centred on the projected point in each
     * active view, creating and caching it on first use. Sizes below 5 pixels are skipped.
     */
    public void drawThumbImage(Canvas canvas, Paint paint, float x, float y, float offsetX, String name, int pixelSize) {

        if ((Float.isNaN(x)) || (Float.isNaN(y)) || (pixelSize<5) ) {
            return;
        }

        // Cache key is the image name followed by the size, so each size is a separate entry: name
        // "star" at 32 gives "star32".
        String bitmapName = String.format(Locale.getDefault(),"%s%d", name, pixelSize );
        Bitmap tmpImage =  bitmapCache.getBitmapForKey(bitmapName);

        // Cache miss: cacheImage is asked to build the bitmap under that key; if it still returns
        // null nothing is drawn.
        if ( tmpImage == null ) {
            Rlog.d(TAG, String.format("drawThumbImage -> CREATE NEW IMAGE %s", bitmapName));
            tmpImage =  bitmapCache.cacheImage(bitmapName, name, pixelSize);
        }
        if (tmpImage != null ) {

            // only the non-dominant eye is shifted by the offset
            float leftOffsetX = offsetX;
            // Dominant view ignores offsetX, as in the shape methods.
            if(this.dominantEyeLeft) {
                leftOffsetX = 0;
            }

            if (this.leftEye) {
                // Projected centre of the thumbnail in the left view.
                float posX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX + leftOffsetX ;
                // Skips the left copy unless the image's right edge stays left of the border.
                if( posX + pixelSize*0.5f < this.canvasBorderLeft ) {
                    // Top-left corner truncated to whole pixels; the rectangle keeps exactly
                    // pixelSize on each side.
                    tmpPosInt[0] = (int)(posX - pixelSize*0.5f);
                    tmpPosInt[1] = (int)(this.canvasCenterLeft[1] - y * this.canvasPixelFactorY -pixelSize*0.5f);
                    // Destination rectangle; the null source rectangle draws the whole bitmap
                    // scaled into it.
                    tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + pixelSize, tmpPosInt[1] + pixelSize);

                    canvas.drawBitmap(tmpImage, null, tmpRect, paint);
                }
            }
            // Right copy is unshifted when the right eye is dominant.
            if(!this.dominantEyeLeft) {
                offsetX = 0;
            }

            if (this.rightEye) {
                // Right copy subtracts the offset.
                float posX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX - offsetX;
                // Requires the image's left edge to lie right of the border.
                if( posX - pixelSize*0.5f > this.canvasBorderRight ) {
                    tmpPosInt[0] = (int)(posX - pixelSize*0.5f);
                    tmpPosInt[1] = (int)(this.canvasCenterRight[1] - y * this.canvasPixelFactorY -pixelSize*0.5f);
                    tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + pixelSize, tmpPosInt[1] + pixelSize);

                    canvas.drawBitmap(tmpImage, null, tmpRect, paint);
                }
            }
        }
    }

    /**
     * Square convenience form: both width and height equal pixelSize.
     */
    public void drawImage(Canvas canvas, Paint paint, float x, float y, float offsetX, String name, int pixelSize) {
        this.drawImage(canvas, paint, x, y, offsetX, name, pixelSize, pixelSize);
    }

    /**
     * Asks bitmapCache.generateImage for a bitmap of the given pixel size on every call and draws
     * it through drawBitmap, which ignores a null result. Nothing is drawn unless
     * AppDelegate.hasValidMediafiles is set.
     */
    public void drawImage(Canvas canvas, Paint paint, float x, float y, float offsetX, String name, int width, int height) {

        if ((Float.isNaN(x)) || (Float.isNaN(y)) ) {
            return;
        }

        if(AppDelegate.hasValidMediafiles ) {
            // try to create a bitmap and draw it.
            this.drawBitmap(canvas, paint, bitmapCache.generateImage(name, width, height), x, y, offsetX, width, height);
        }
    }



    /**
     * Single-view form of drawThumbImage: dominant eye only, no offset, and no minimum-size check.
     */
    public void drawThumbImageSingle(Canvas canvas, Paint paint, float x, float y, String name, int pixelSize) {

        if ((Float.isNaN(x)) || (Float.isNaN(y)) ) {
            return;
        }

        // Same cache key scheme as drawThumbImage, so both methods share entries.
        String bitmapName = String.format(Locale.getDefault(),"%s%d", name, pixelSize );
        Bitmap tmpImage =  bitmapCache.getBitmapForKey(bitmapName);
        if ( tmpImage == null ) {
            Rlog.d(TAG, String.format("drawThumbImage -> CREATE NEW IMAGE %s", bitmapName));
            tmpImage =  bitmapCache.cacheImage(bitmapName, name, pixelSize);
        }
        if (tmpImage != null ) {

            // Left view when the left eye is dominant, otherwise the right view below; bothEyes is
            // not consulted.
            if (this.dominantEyeLeft) {
                float posX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX ;
                if( posX + pixelSize*0.5f < this.canvasBorderLeft ) {
                    tmpPosInt[0] = (int)(posX -pixelSize*0.5f );
                    tmpPosInt[1] = (int)(this.canvasCenterLeft[1] - y * this.canvasPixelFactorY -pixelSize*0.5f);
                    tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + pixelSize, tmpPosInt[1] + pixelSize);

                    canvas.drawBitmap(tmpImage, null, tmpRect, paint);
                }
            }
            if (!this.dominantEyeLeft) {
                float posX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX;
                if( posX - pixelSize*0.5f > this.canvasBorderRight ) {
                    tmpPosInt[0] = (int)(posX  -pixelSize*0.5f);
                    tmpPosInt[1] = (int)(this.canvasCenterRight[1] -  y*this.canvasPixelFactorY -pixelSize*0.5f);
                    tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + pixelSize, tmpPosInt[1] + pixelSize);

                    canvas.drawBitmap(tmpImage, null, tmpRect, paint);
                }
            }
        }
    }

    /**
     * Draws a bitmap scaled to w by h pixels and centred on the projected point, in each active
     * view, with the same dominant-eye offset rule as the shape methods. A null bitmap or NaN
     * position draws nothing.
     */
    public void drawBitmap(Canvas canvas, Paint paint, Bitmap frame, float x, float y, float offsetX, int w, int h) {
        // NaN positions and a null frame are both rejected before any drawing.
        if ((Float.isNaN(x)) || (Float.isNaN(y)) || (frame==null))
            return;

        // only the non-dominant eye is shifted by the offset
        float leftOffsetX = offsetX;
        // Dominant view is drawn unshifted.
        if (this.dominantEyeLeft) {
            leftOffsetX = 0.0f;
        }

        if (this.leftEye) {
        	// For the left view posX is the image's right edge (centre plus half width), which is
        	// what the border test needs.
        	float posX = this.canvasCenterLeft[0] + x * this.canvasPixelFactorX + leftOffsetX + w*0.5f;
            if( posX < this.canvasBorderLeft ) {
                // Left edge recovered as right edge minus the full width.
                tmpPosInt[0] = (int)(posX - w);
                tmpPosInt[1] = (int)(this.canvasCenterLeft[1] - y * this.canvasPixelFactorY -h*0.5f);
                tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + w, tmpPosInt[1] + h);
                canvas.drawBitmap(frame, null, tmpRect, paint);
            }
        }

        // Right copy is unshifted when the right eye is dominant.
        if (!this.dominantEyeLeft) {
            offsetX = 0.0f;
        }

        if (this.rightEye) {
        	// For the right view posX is the image's left edge (centre minus half width).
        	float posX = this.canvasCenterRight[0] + x * this.canvasPixelFactorX - offsetX - w*0.5f;
            if( posX > this.canvasBorderRight ) {
                // Left edge is posX itself; the rectangle extends w to the right.
                tmpPosInt[0] = (int)(posX);
                tmpPosInt[1] = (int)(this.canvasCenterRight[1] - y * this.canvasPixelFactorY -h*0.5f);
                tmpRect.set(tmpPosInt[0], tmpPosInt[1], tmpPosInt[0] + w, tmpPosInt[1] + h);
                canvas.drawBitmap(frame, null, tmpRect, paint);
            }
        }
    }

    /**
     * Loads the image from the app assets under images/ on each call and draws it stretched into
     * aRect, given in canvas pixels with no stereo projection or border test; a failed load draws
     * nothing.
     */
    public void drawImageInRect(Canvas canvas, Paint paint, String name, Rect aRect) {
        Bitmap tmpImage =  AssetHelper.getImageFromAssets("images/" + name);
        if( tmpImage != null)  {
            canvas.drawBitmap(tmpImage, null, aRect, paint );
        }

    }

    /**
     * Draws an already loaded bitmap stretched into aRect in canvas pixels, ignoring a null frame.
     */
    public void drawBitmapInRect(Canvas canvas, Paint paint, Bitmap frame, Rect aRect) {
        if( frame != null)  {
            canvas.drawBitmap(frame, null, aRect, paint );
        }
    }
}
