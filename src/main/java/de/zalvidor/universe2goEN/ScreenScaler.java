/*
 * Converts the display's physical density and real size into the pixel layout of a side-by-side
 * two-eye view: two square canvases that meet at the horizontal screen centre, shifted by user X/Y
 * offsets and by an eye-distance-dependent inclination. initPixelDimensions must run first,
 * because it fills the static pixel-per-millimetre, norm and scale factors that the canvas, centre
 * and inclination methods read. The screen size is fetched again on every call, so results follow
 * the current real display size, system bars included. In starmap mode the canvas is the whole
 * screen with a zero offset. All of this state is static and unsynchronised, and every caller
 * shares it.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.zalvidor.universe2goEN.global.Constants;

public class ScreenScaler {

    private final static float REFERENCE_CANVAS_PIXEL_SEER_HARDWARE = 500;
    private final static float REFERENCE_CANVAS_PIXEL_U2GO_HARDWARE = 284;

    /**
     * Reset to false on each initPixelDimensions call.
     */
    public static boolean mirrorText = false;

    /**
     * ScreenSettings reads this to force full brightness while simulating.
     */
    private static boolean _simulationMode;

    public static boolean isSimulationMode() {
        return _simulationMode;
    }

    public static void setIsSimulationMode(boolean isSimulationMode) {
        ScreenScaler._simulationMode = isSimulationMode;
    }

    /*
     * return how many pixels needed for on millimeter for x resp. y axis
     */
    private static float pixelPerMillimeterX;
    /**
     * Like pixelPerMillimeterX, this stays zero until initPixelDimensions fills it from
     * DisplayMetrics.
     */
    private static float pixelPerMillimeterY;

    /**
     * Multiplies half the screen width, or the full height, to size each eye's canvas; the
     * getCanvasSize methods replace any value below 0.1 with 1, including the unset 0.
     */
    private static float screenScaleFactor;

    /**
     * Turns dpi into pixels per millimetre (25.4 mm per inch), divides by the fixed 6.4173 to get
     * norm factors, then sets the scale so that half the longer side, scaled, equals norm × 284.
     * Example: an xdpi of 406.4 gives 16 px/mm and a norm of about 2.493; on a 2400×1080 screen
     * the width wins, and the factor is 2.493 × 284 / 1200 ≈ 0.590. Run it again whenever the
     * display changes.
     */
    public static void initPixelDimensions() {

        DisplayMetrics dm = AppDelegate.getAppContext().getResources().getDisplayMetrics();
        ScreenScaler.pixelPerMillimeterX = dm.xdpi / (float) 25.4;
        ScreenScaler.pixelPerMillimeterY = dm.ydpi / (float) 25.4;
        ScreenScaler.pixelNormFactorX = ScreenScaler.pixelPerMillimeterX
                / 6.4173f;
        ScreenScaler.pixelNormFactorY = ScreenScaler.pixelPerMillimeterY
                / 6.4173f;
        // pixelNormFactor is computed from the Y density, so getPixelNormFactor returns the same
        // value as pixelNormFactorY.
        ScreenScaler.pixelNormFactor = ScreenScaler.pixelPerMillimeterY
                / 6.4173f;

        float[] screenSize = getScreenSize();
        mirrorText = false;
        ScreenScaler.screenScaleFactor = (ScreenScaler.pixelNormFactorX * ScreenScaler.REFERENCE_CANVAS_PIXEL_U2GO_HARDWARE)
                / (float) (screenSize[0] * 0.5);
        // When the height exceeds the width, the factor is recomputed from the height and the Y
        // norm, so the longer side always decides it; on a square screen the width is used.
        if (screenSize[1] > screenSize[0]) {
            ScreenScaler.screenScaleFactor = (ScreenScaler.pixelNormFactorY * ScreenScaler.REFERENCE_CANVAS_PIXEL_U2GO_HARDWARE)
                    / (float) (screenSize[1] * 0.5);
        }
    }

    /**
     * Density divided by 6.4173; zero until initPixelDimensions runs.
     */
    private static float pixelNormFactor;
    private static float pixelNormFactorX;
    private static float pixelNormFactorY;

    /*
     * Getter/Setter for width and height of the canvas for one eye.
     */
    public static float[] getCanvasSize() {
        float[] screenSize = getScreenSize();
        float screenWidth = screenSize[0];
        float screenHeight = screenSize[1];

        // Starmap mode uses the whole screen as one canvas instead of one square per eye.
        if (Orientation.isStarmapMode()) {
            return new float[]{screenWidth, screenHeight};
        } else {
            // This guard also repairs the unset 0 from before initialisation, and the reset
            // persists in the static field for all later calls.
            if (ScreenScaler.screenScaleFactor < 0.1f) {
                ScreenScaler.screenScaleFactor = 1;
            }

            // Each eye gets half the width, and the square's side is the smaller of the scaled
            // half-width and the scaled height, rounded. With 2400×1080 and a factor of 0.590 that
            // is min(708, 637) = 637, so the height limits it.
            float canvasSize = Math
                    .min((float) Math.round(screenWidth * 0.5f * ScreenScaler.screenScaleFactor),
                            (float) Math.round(screenHeight * ScreenScaler.screenScaleFactor)
                    );
            return new float[]{canvasSize, canvasSize};
        }
    }

    /**
     * Gives the same result as getCanvasSize() but writes it into the caller's array, which needs
     * at least two elements, without allocating a new one.
     */
    public static void getCanvasSize(float[] fltSize) {

        float[] screenSize = getScreenSize();
        float screenWidth = screenSize[0];
        float screenHeight = screenSize[1];

        if (Orientation.isStarmapMode()) {
            fltSize[0] = screenWidth;
            fltSize[1] = screenHeight;
        } else {
            if (ScreenScaler.screenScaleFactor < 0.1f) {
                ScreenScaler.screenScaleFactor = 1;
            }

            fltSize[1] = fltSize[0] = Math
                    .min((float) Math.round(screenWidth * 0.5f * ScreenScaler.screenScaleFactor),
                            (float) Math.round(screenHeight * ScreenScaler.screenScaleFactor));
        }
    }

    /**
     * Integer variant: the screen sizes are truncated to int before scaling, and the rounded
     * minimum is then cast back.
     */
    public static int[] getCanvasSizeInt() {
        float[] screenSize = getScreenSize();
        int screenWidth = (int) screenSize[0];
        int screenHeight = (int) screenSize[1];
        if (Orientation.isStarmapMode()) {
            return new int[]{screenWidth, screenHeight};
        } else {
            if (ScreenScaler.screenScaleFactor < 0.1f) {
                ScreenScaler.screenScaleFactor = 1;
            }
            int canvasSize = (int) Math
                    .min((float) Math.round(screenWidth * 0.5f * ScreenScaler.screenScaleFactor),
                            (float) Math.round(screenHeight * ScreenScaler.screenScaleFactor)
                    );
            return new int[]{canvasSize, canvasSize};
        }
    }

    /**
     * Returns {0, 0} when no WindowManager is available, because getMainScreenSize then leaves the
     * array untouched.
     */
    public static float[] getScreenSize() {
        float[] out = new float[2];
        getMainScreenSize(out);
        return out;
    }

    public static void getMainScreenSize(float[] screenSize) {

        WindowManager wm = (WindowManager) AppDelegate.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point outPoint = new Point();
            // real size including system decorations
            display.getRealSize(outPoint);
            screenSize[0] = outPoint.x;
            screenSize[1] = outPoint.y;
        }
    }

    /**
     * The width is both canvases plus 116 norm units, and the height is one canvas plus 100 norm
     * units, both using the Y-based norm factor. Example: a canvas of 637 and a norm of 2.493 give
     * 1274 + 289.2 = 1563.2 by 637 + 249.3 = 886.3.
     */
    public static void getViewAreaSize(float[] viewSize) {
        float[] mainScreenSize = new float[2];
        getMainScreenSize(mainScreenSize);
        float[] canvasSize = new float[2];
        getCanvasSize(canvasSize);
        viewSize[0] = canvasSize[0]
                * 2
                + getPixelNormFactor()
                * 116.0f;
        viewSize[1] = canvasSize[1] + getPixelNormFactor() * 100;

    }

    /**
     * Centres the view area on the screen, then adds the user offsets; a margin goes negative when
     * the area is larger than the screen. Example: (2400 − 1563.2)/2 = 418.4 and (1080 − 886.3)/2
     * = 96.85 before the offsets.
     */
    public static void getViewAreaMargins(float[] viewMargin) {
        float xOrientation = 0 + AppSettings
                .getSettingFloat(Constants.kSettingOffsetX);
        float yOrientation = 0 + AppSettings
                .getSettingFloat(Constants.kSettingOffsetY);

        float[] viewAreaSize = new float[2];
        getViewAreaSize(viewAreaSize);
        float[] screenSize = new float[2];
        getMainScreenSize(screenSize);
        viewMargin[0] = (float) ((screenSize[0] - viewAreaSize[0]) * 0.5)
                + xOrientation;
        viewMargin[1] = (float) ((screenSize[1] - viewAreaSize[1]) * 0.5)
                + yOrientation;
    }

    /*
     * Top-left offset of the left canvas on screen, shifted by the configured
     * x/y offsets
     */
    public static float[] getCanvasOffset() {
        if (Orientation.isStarmapMode()) {
            return new float[]{0, 0};
        } else {
            float xOrientation = 0 + AppSettings
                    .getSettingFloat(Constants.kSettingOffsetX);
            float yOrientation = 0 + AppSettings
                    .getSettingFloat(Constants.kSettingOffsetY);

            float[] canvasSize = getCanvasSize();
            float[] screenSize = getScreenSize();
            float xCenterScreen = screenSize[0] * 0.5f;
            float yCenterScreen = screenSize[1] * 0.5f;

            // The left canvas's right edge sits on the screen centre, so x is the centre minus the
            // full canvas width, while y centres the canvas vertically. Example on 2400×1080 with
            // a canvas of 637 and no offsets: (563, 221.5).
            float xCanvasOffset = xCenterScreen - canvasSize[0]
                    + xOrientation;
            float yCanvasOffset = yCenterScreen
                    - (canvasSize[1] * 0.5f)
                    + yOrientation;

            return new float[]{xCanvasOffset, yCanvasOffset};
        }
    }

    public static float[] getImageFrameOnLeftScreen(float imageSize,
                                                    float focalLengthOffset) {
        return getImageFrameOnScreen(imageSize, focalLengthOffset, false);
    }

    public static float[] getImageFrameOnRightScreen(float imageSize,
                                                     float focalLengthOffset) {
        return getImageFrameOnScreen(imageSize, focalLengthOffset, true);
    }

    /**
     * Square-image overload with no fixed X shift and no Y shift.
     */
    public static float[] getImageFrameOnScreen(float imageSize,
                                                float focalLengthOffset, boolean onRight) {
        return getImageFrameOnScreen(imageSize, focalLengthOffset, 0, 0, onRight);
    }

    public static float[] getImageFrameOnScreen(float imageSize,
                                                float focalLengthOffset, float fixedXoffset, float yOffset,
                                                boolean onRight) {
        return getImageFrameOnScreen(imageSize, imageSize, focalLengthOffset, fixedXoffset,
                yOffset, onRight);
    }

    /**
     * Returns {left, top, width, height} relative to the screen centre, not the canvas. The left
     * frame ends exactly at the centre, with width imageWidth − focalLengthOffset − fixedXoffset,
     * floored at 2. The right frame starts focalLengthOffset − fixedXoffset before the centre,
     * with its width capped at imageWidth. Example: screen 2400, image 600, focal 50, no shifts:
     * the left frame spans 650..1200 and the right 1150..1700, so they overlap by 50.
     */
    public static float[] getImageFrameOnScreen(float imageWidth,
                                                float imageHeight, float focalLengthOffset, float fixedXoffset,
                                                float yOffset, boolean onRight) {
        float[] screenSize = getScreenSize();
        if (onRight) {
            float screenWidth = Math.min(imageWidth, imageWidth
                    - focalLengthOffset + fixedXoffset);
            float xCenterScreen = screenSize[0] * 0.5f;
            float yCenterScreen = screenSize[1] * 0.5f;
            float left = xCenterScreen - focalLengthOffset + fixedXoffset;
            // Both frames are centred vertically and moved only by yOffset; fixedXoffset affects
            // only x and width.
            float top = yCenterScreen - (imageHeight * 0.5f) + yOffset;
            return new float[]{left, top, screenWidth, imageHeight};
        } else {
            float screenWidth = Math.max(2, imageWidth - focalLengthOffset
                    - fixedXoffset);
            float xCenterScreen = screenSize[0] * 0.5f;
            float yCenterScreen = screenSize[1] * 0.5f;
            float left = xCenterScreen - screenWidth;
            float top = yCenterScreen - (imageHeight * 0.5f) + yOffset;
            return new float[]{left, top, screenWidth, imageHeight};
        }
    }

    public static float[] getImageFrameOnLeftCanvas(float size) {
        return getImageFrameOnCanvas(size, size, false);
    }

    public static float[] getImageFrameOnRightCanvas(float size) {
        return getImageFrameOnCanvas(size, size, true);
    }

    /**
     * Centres a width×height rectangle on one eye's canvas centre, which already includes the
     * inclination shift.
     */
    public static float[] getImageFrameOnCanvas(float width, float height,
                                                boolean onRight) {
        float[] canvasCenter;
        if (onRight) {
            canvasCenter = getCanvasCenterRight();
        } else {
            canvasCenter = getCanvasCenterLeft();
        }

        return new float[]{canvasCenter[0] - width * 0.5f,
                canvasCenter[1] - height * 0.5f, width, height};

    }

    /**
     * The centre is the canvas offset plus half the canvas plus the inclination, so a positive
     * inclination moves it toward the screen centre. Example: 563 + 318.5 + 19.25 = 900.75.
     */
    public static float[] getCanvasCenterLeft() {
        float inclinationOffset;

        float[] canvasSize = getCanvasSize();
        float[] canvasOffset = getCanvasOffset();
        inclinationOffset = getInclinationPixel();
        return new float[]{canvasOffset[0] + canvasSize[0] * 0.5f
                + inclinationOffset,
                canvasOffset[1] + canvasSize[1] * 0.5f};
    }

    /**
     * Mirrors the left centre around the screen centre: it starts at centre + half canvas,
     * subtracts the inclination and adds the X offset itself, because canvasOffset's x is not used
     * here. Example without offset: 1200 + 318.5 − 19.25 = 1499.25.
     */
    public static float[] getCanvasCenterRight() {
        float[] canvasSize = getCanvasSize();
        float[] canvasOffset = getCanvasOffset();
        float xOrientation = 0 + AppSettings
                .getSettingFloat(Constants.kSettingOffsetX);
        float[] screenSize = getScreenSize();
        float inclinationOffset = getInclinationPixel();
        return new float[]{screenSize[0] * 0.5f + canvasSize[0] * 0.5f
                - inclinationOffset + xOrientation,
                canvasOffset[1]  + canvasSize[1] * 0.5f};
    }

    /*
     * return how many pixels needed for on millimeter
     */
    public static float getPixelPerMillimeterX() {
        return ScreenScaler.pixelPerMillimeterX;
    }

    public static float getPixelPerMillimeterY() {
        return ScreenScaler.pixelPerMillimeterY;
    }

    public static float getScreenScaleFactor() {
        return ScreenScaler.screenScaleFactor;
    }

    public static float getPixelNormFactor() {
        return ScreenScaler.pixelNormFactor;
    }

    public static float getPixelNormFactorX() {
        return ScreenScaler.pixelNormFactorX;
    }

    /**
     * Reads the eye distance in millimetres from preferences.
     */
    public static float getInclinationPixel() {
        final float eyeDistanceMillimeters = AppSettings
                .getPreferenceFloat(Constants.kEyeDistance_preference);

        return getInclinationPixelForEyeDistance(eyeDistanceMillimeters);
    }

    /**
     * pixelFactor is pixelPerMillimeterX / (pixelPerMillimeterX / 6.4173), which is 6.4173 on any
     * initialised device, so the result is (68 − eyeDistance) × 6.4173. Example: 65 mm gives 3 ×
     * 6.4173 ≈ 19.25 px, 68 mm gives 0, and wider distances go negative. Before
     * initPixelDimensions the factor is 0/0, which is NaN.
     */
    public static float getInclinationPixelForEyeDistance(
            final float eyeDistanceMillimeters) {
        final float pixelFactor = getPixelPerMillimeterX()
                / getPixelNormFactorX();

        return 7.0f * pixelFactor
                + (61.0f - eyeDistanceMillimeters) * pixelFactor;
    }

    /**
     * Inverse of getInclinationPixelForEyeDistance: 19.25 px gives 61 − (19.25 − 44.92)/6.4173 =
     * 65 mm.
     */
    public static float getEyeDistanceForInclinationPixel(
            final float inclinationInPixel) {
        final float pixelFactor = getPixelPerMillimeterX()
                / getPixelNormFactorX();

        return 61.0f - ((inclinationInPixel - 7.0f * pixelFactor) / pixelFactor);
    }

    public static float getRadianPerMillimeter() {
        AppSettings.getPreferenceBool(Constants.kUseSeerARHeadset_preference);
        // same value for every headset
        return 0.013962634f;
    }

    /**
     * Compares the usable size with the real size. A narrower usable width means a side bar,
     * returned as (width gap, usable height); otherwise a shorter usable height gives (usable
     * width, height gap); equal sizes give (0, 0). Example: real 1080×2400 and usable 1080×2274
     * give (1080, 126).
     */
    public static Point getNavigationBarSize(Context pActivity) {
        Point pointScreenUsable = getAppUsableScreenSize(pActivity);
        Point pointScreenReal = getRealScreenSize(pActivity);
        if (pointScreenUsable.x < pointScreenReal.x) {
            return new Point(pointScreenReal.x - pointScreenUsable.x,
                    pointScreenUsable.y);
        } else if (pointScreenUsable.y < pointScreenReal.y) {
            return new Point(pointScreenUsable.x, pointScreenReal.y
                    - pointScreenUsable.y);
        } else {
            return new Point();
        }
    }

    /**
     * Display.getSize reports the area available to the app, without system decorations, unlike
     * getRealSize below.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
