/*
 * Draws a sky map onto one canvas or onto two side-by-side eye canvases. Each onDraw clears the
 * screen to black and calls draw(). draw() reads the positions SkyCalc computed for the frame,
 * projects them with the rotation matrix from Orientation, and draws satellites, meteors, planets,
 * comets, stars, deep-sky objects, constellations, search markers and grids. While drawing, it
 * collects the objects near the view center. checkCenterObject and checkAlignment then use them to
 * open info frames, start zooms, play audio or set the alignment point. setMode changes the
 * display flags, and the audio and speech callbacks clear the blocking flags.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.data.MeteorObject;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.MatrixUtils;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * View that draws the sky.
 */
public class DrawSkyView extends View implements AudioManager.AudioManagerCallback,
                                                 SpeechHelper.SpeechHelperCallback,
                                                 ToneGenerator.ToneGeneratorCallback {
    // field indices and field counts of the object data arrays
    private static final int FIELD_IDX_DIST = 3;
    /**
     * Offsets inside each object's NO_OF_FIELDS_FLOAT-long record in objectFloatData. Offsets 0 to
     * 2 hold the equatorial x, y, z components used for projection, 3 the distance, 4 the
     * magnitude and 5 the size. The size is in arc minutes, as drawAstroObject and
     * initZoomToObject multiply it by kDEGMIN2RAD.
     */
    private static final int FIELD_IDX_FOV = 5;
    private static final int FIELD_IDX_MAG = 4;
    private static final int FIELD_IDX_X = 0;
    private static final int FIELD_IDX_Y = 1;
    private static final int FIELD_IDX_Z = 2;
    /**
     * Length of one per-frame record in objectCalcData. The code reads 0 and 1 as the canvas
     * angles x and y, 2 and 3 as their squares, 4 as the magnitude, 5 and 6 as the azimuth and
     * altitude (in checkQuizStatus), and 7 as the score used to choose the alignment object.
     */
    private static final int NO_OF_CALC_FIELDS = 8;
    /**
     * Record length in objectFloatData, so object n starts at n * 6; for example, object 10's z
     * component is at index 62.
     */
    private static final int NO_OF_FIELDS_FLOAT = 6;

    private String TAG = "RDEBUG" + getClass().getSimpleName();

	/**
	 * Scratch buffers reused on every frame so that drawing allocates no arrays. Many helpers
	 * write into the same buffers (tmpVec3, tmpPos1 and others), so a caller must read a result
	 * before calling another helper that fills the same buffer.
	 */
	private final float[] tmpPolar = new float[2];
	private final float[] tmpPos = new float[2];
	private final float[] tmpPos1 = new float[2];
	private final float[] tmpPos2 = new float[2];
	private final float[] tmpPos3 = new float[2];
	private final float[] tmpPos4 = new float[2];
	private final float[] tmpPos5 = new float[2];
	private final float[] tmpPos6 = new float[2];
	private final float[] tmpPos7 = new float[2];
	private final float[] tmpVec3 = new float[3];
	private final float[] tmpEQXYZ = new float[3];
	private final float[] tmpHORXYZ = new float[3];
	private final float[] tmpSize = new float[2];
	private final float[] tmp4Point = new float[4];
	private final int[] tmpPosInt = {0, 0};
	private final int[] tmpSizeInt = {0, 0};
	/**
	 * Equatorial-to-canvas rotation, replaced on every frame in draw() by
	 * Orientation.getRotationMatrixE2CA_Corrected(). calculateCanvasPosition reads entries 0, 3, 6
	 * as the first output row, 1, 4, 7 as the second and 2, 5, 8 as the depth row.
	 */
	private float[] rotationMatrixE2Canvas = new float[9];

    /**
     * Horizontal-to-equatorial rotation, fetched afresh inside drawHorizontalGrid to turn grid
     * points from altitude/azimuth into equatorial vectors.
     */
    private float[] rotationMatrixH2E = new float[9];
    /**
     * Size of the whole view area that holds both eye canvases; the stereo constructor and
     * setInclination use it to place the two canvases.
     */
    private final float[] viewAreaSize = new float[2];
    /**
     * Pixel size of one eye canvas; setCanvasFieldOfView derives every angle-to-pixel factor from
     * it.
     */
    private final float[] canvasSize = new float[2];
    /**
     * realCanvasFieldOfView is the angle the canvas spans at zoom 1, from its physical size in
     * millimetres; canvasFieldOfView is that angle divided by the current zoom factor.
     */
    private final float[] realCanvasFieldOfView = new float[2];
    private final float[] canvasFieldOfView = new float[2];
    /**
     * Pixel centers of the left and right canvases. Every drawing helper maps an angle pair to
     * pixels as center + x * canvasPixelFactorX and center - y * canvasPixelFactorY, because
     * screen y grows downward.
     */
    private final float[] canvasCenterLeft = new float[2];
    private final float[] canvasCenterRight = new float[2];

    /**
     * Left-eye drawings appear only when their x is below canvasBorderLeft, and right-eye drawings
     * only when above canvasBorderRight. Lines are clipped at these borders.
     * canvasBorderRadiusInPoints, half the canvas width, drops lines whose two ends both lie
     * outside it.
     */
    private float canvasBorderLeft, canvasBorderRight, canvasBorderRadiusInPoints;
    /**
     * bothEyes draws on both canvases. Otherwise setEyes enables only the dominant eye, and in
     * calibration mode only the dominant eye until the eye calibration is done.
     */
    private boolean bothEyes;
    // assigned in setEyes()
    private boolean rightEye, leftEye;
    private final float[] canvasOffsetLeft = new float[2];
    private final float[] canvasOffsetRight = new float[2];


    /**
     * Canvas angles of the searched object, recomputed each frame to place the search arrow or
     * circle.
     */
    private final float[] searchPointPosition = new float[2];
    /**
     * Pixel width and height of the info frame bitmap, before infoFrameZoomFactor scales it on
     * screen.
     */
    private final int[] infoFrameSize = new int[2];

    /**
     * Indices of searched objects. setSearchObject hands this same list to SkyCalc.searchObjects,
     * and resetDrawSkyViewParameters clears it, which empties SkyCalc's copy too.
     */
    private ArrayList<Integer> searchObjectList;

    // the next variables are related to Earth satellites
    private float[] issPosition = new float[2];
    /**
     * isISSVisible and issPosition are given starting values in initViewVariables; the ISS alert
     * logic in draw() reads SkyCalc.isISSVisible instead.
     */
    private boolean isISSVisible;
    /**
     * Latch so the ISS alert runs once per visibility period; draw() clears it and removes the ISS
     * from the search list once SkyCalc reports the ISS as not visible.
     */
    private boolean showISSAlert;

    /**
     * Object being zoomed to by the zoom-to-object animation, or 0. drawAstroObject draws this
     * object with drawImage at its exact pixel size instead of a cached thumbnail.
     */
    private int zoomObject;
    private boolean pointOfViewIsLocked;
    /**
     * inclinationPixel shifts the two eye centers horizontally in opposite directions (see
     * setInclination). The scanInclination fields are only declared here.
     */
    private float inclinationPixel, scanInclinationPixel;
    private boolean scanInclinationHasBounced;
    private boolean scanInclinationWaitForConfirmation;
    /**
     * Set after each quiz answer and when a new question starts; while set, checkQuizStatus does
     * nothing. The delegate's timer calls unblockQuizCheck after 5000 ms.
     */
    private boolean blockQuizCheck;
    /**
     * While true, checkCenterObject plays no guidance tone. Starting audio or speech sets it;
     * unblockTone, cancelInfoAudio, stopSpeakSequence and the end of a spoken sequence clear it.
     */
    private boolean blockTone;



    /**
     * Records whether the delegate was last asked to brighten, so the brighten and dim callbacks
     * fire only on a change of zoom activity, not on every frame.
     */
    private boolean isScreenBrightened;

    /**
     * When greater than 0, calibration accepts only this object index; 0 selects calibration with
     * the list of objects from AstroDataLoader.
     */
    public int calibrationModeSingleObject;

    /**
     * Reset to 0 each frame and incremented for each drawn star, object, line or image.
     */
    private int totalObjectCount;
    /**
     * objectFloatData is the catalog array from AstroDataLoader, indexed by object index, 6 floats
     * per object. The other three come from SkyCalc each frame: objectCalcData holds 8 floats per
     * calc slot, and the two index arrays map between object and calc indices. Calc index 0 means
     * the object has no calculated data this frame.
     */
    private float[] objectFloatData;
    private float[] objectCalcData;
    private short[] calcIndexOfObjectIndex;
    private int[] objectIndexOfCalcIndex;

    /**
     * Unit vectors along +z and -z. The grids project one of them and draw a 20 degree circle
     * around it when a grid ring would lie at 80 degrees or more.
     */
    private static final float[] northPoleUnitVector = {0, 0, 1};
    private static final float[] southPoleUnitVector = {0, 0, -1};

    // the next three variables store brightness properties of all bright stars
    private float stereoBrightStarMedian;
    /**
     * Running mean, spread and count of the distances of stars painted in 3D mode during the
     * current frame. The count is reset at the start of each frame's drawing, and draw() turns
     * mean and spread into stereoStart and stereoSlope for the next frame.
     */
    private float stereoBrightStarVariation;
    private int stereoBrightStarCount;

    /**
     * Constellation already announced, so its name and audio are not repeated while it stays
     * centered; onDidEndAudio resets it to 0.
     */
    private int selectedConstellation;
    /**
     * Constellation found under the view center in the previous frame. checkCenterObject adds time
     * to constellationCenterTime only while the same constellation stays there.
     */
    private int centerConstellationID;

    /**
     * Object whose audio was played or whose zoom was started. It is compared with centerObject so
     * the same object is not triggered twice; unselectObject and onDidEndAudio clear it.
     */
    private int selectedObject;
    /**
     * centerObject is the object chosen in the previous frame and objectCenterTime the seconds it
     * has stayed chosen. centerObjectMagnitude is 99 when nothing is centered.
     */
    private int centerObject;
    private float centerObjectMagnitude;
    private float objectCenterTime;

    /**
     * While true, playAudioForObject plays no object audio. The calibration intro sets it;
     * onDidEndAudio and the end of calibration clear it.
     */
    public boolean blockAudio;
	/**
	 * One of the Constants.kMode values, set by the activate methods through setMode.
	 */
	private int activeMode;
	private boolean isMythologyImageDisplayed;
	private float constellationCenterTime;

	/**
	 * Color index from ColorHelper used for grid lines and fallback object circles.
	 */
	private int gridColor;


	private boolean quaternionIsValid;
	/**
	 * When true, checkAlignment also sets an alignment point while the sun is above the horizon.
	 */
	private boolean alignAtDaytime;
	/**
	 * Guidance audio plays a tone whose pitch follows the distance to the nearest bright object,
	 * and it shortens the hold times before names and audio to 0.1 s.
	 */
	private boolean isGuidanceAudioOn;
	/**
	 * While true, draw() paints only black; endSpecial clears it.
	 */
	private boolean specialIsOn;
	/**
	 * Copied from AstroDataLoader on every frame. An object qualifies for list calibration only
	 * when its entry in the ambiguity list is 0.
	 */
	private int calibrationObjectCount;
	private int[] calibrationObjectList;
	private int[] calibrationObjectAmbiguityList;
	/**
	 * Objects already accepted as points in the current multi-point calibration, and their count;
	 * activateCalibrationMode resets both.
	 */
	private int calibrationPointsCount;
	private ArrayList<Integer> calibrationPointsList;


	/**
	 * Quiz state. quizIndex is the slot in quizConstellations of the current question, or -1 for
	 * none. quizFalseTrys counts wrong answers to it. isFirstQuizConstellation keeps the longer
	 * spoken hints until a question is failed three times.
	 */
	private boolean isFirstQuizConstellation;
	private int quizConstellationCount;
	private int quizFalseTrys;
	private int quizIndex;
	private int quizLevel;
	private int quizSolvedCount;


	/**
	 * infoFrameObject is the object whose info frame is open or animating, or 0. There is one
	 * InfoFrame per eye, and clearInfoFrame drops both.
	 */
	private int infoFrameObject;
	private InfoFrame infoFrameLeft;
	private InfoFrame infoFrameRight;

    // display options
    private boolean showCometName;
    /**
     * Display flags. resetDrawSkyViewParameters turns them all off, then each activate method
     * turns on its own set; expert mode copies them from the settings.
     */
    private boolean showComets;
    private boolean showConstellationArt;
    private boolean showConstellationLines;
    private boolean showConstellationName;
    private boolean showConstellationNameLatin;
    private boolean showConstellations;
    private boolean showEquatorialGrid;
    private boolean showHorizontalGrid;
    private boolean showInfoForAllStars;
    private boolean showInvisiblePlanets;
    private boolean showMeteors;
    private boolean showObjectInfo;
    private boolean showPlanetName;
    private boolean showPlanets;
    private boolean showSatelliteName;
    private boolean showSatellites;
    private boolean showSkyObjectNGCAll;
    private boolean showSkyObjectName;
    private boolean showSkyObjects;
    private boolean showSpecialName;
    private boolean showSpecials;
    private boolean showStarAll;
    private boolean showStarColor;
    private boolean showStarImageInInfo;
    private boolean showStarInfo;
    private boolean showStarName;
    private boolean showStars;
    private boolean showstarMag8;
    /**
     * Read from the settings in applyDrawParametersFromSettings.
     */
    private int starImageType;

    // transparency values read from the preferences
    private float alphaConstellationArt;
    /**
     * Opacity values from the preferences. Mythology and deep-sky modes scale some of them down,
     * and resetDrawSkyViewParameters reloads the unscaled values.
     */
    private float alphaConstellationLines;
    private float alphaDeepSky;
    private float alphaLabels;
    private float alphaStars;

    // these variables describe, how the stereo brightness values will be calculated
    private float stereoStart;
    /**
     * The 3D depth factor is clamp(stereoSlope * distance + stereoStart, 0, 1). For example, with
     * a mean of 100 and a spread of 50, the slope is -0.99 / 100 = -0.0099 and the start 1.495. A
     * star at distance 50 gets 1.0 and one at 150 gets 0.01.
     */
    private float stereoSlope;

    /**
     * Frame counter, wrapped back to 0 before it can overflow.
     */
    private long cycleCounter;


    private boolean isPauseInclinationScan;


    /**
     * While true, draw() skips checkCenterObject and checkAlignment.
     */
    private boolean lockPointOfViewToObject;

    /**
     * minBrightObjectDistance is the smallest squared angle from the center among objects brighter
     * than magnitude 4, reset to 999999 each frame; it sets the guidance tone pitch.
     * minAlignmentObjectDistance is the best alignment score seen this frame. The min/max
     * bright-star values come from the stereo statistics.
     */
    private float minBrightStarDistance;
    private float minBrightObjectDistance;
    private float maxBrightStarDistance;
    private float minAlignmentObjectDistance;


    /**
     * updateTimeStamp gives the seconds between calls to checkCenterObject. frameRateTimeStamp is
     * reset whenever the zoom changes and read for the frame-rate log.
     */
    private TimeHelper frameRateTimeStamp;
    private TimeHelper updateTimeStamp;


    // these variables are canvas colors
    private int highlightColor;
    /**
     * Color indexes into ColorHelper, not ARGB values; the helpers turn them into colors with
     * getColorObjectWithIndex.
     */
    private int textColor;
    private int linesColor;
    private int starColor;

    // these are the variables that are needed for canvas drawing
    private Canvas mCanvas;
    /**
     * mCanvas is the canvas passed to the current onDraw, and every drawing helper writes into it.
     * The paints are shared, and helpers such as drawText and drawCircle reset color, alpha or
     * size on each call, so those settings do not carry over between calls.
     */
    Paint paintArc;
    Paint paintCircle;
    Paint paintFilledCircle;
    Paint paintImage;
    Paint paintImageAlpha1;
    TextPaint paintLabelText;
    Paint paintLine1px;
    Paint paintLine2px;
    Paint paintPoint;
    TextPaint paintText;

    // these are the variables for performance measurement
    private TimeHelper performanceTimeStamp;
    /**
     * Draw-time statistics in milliseconds, summed and logged every PERFORMANCE_LOG_COUNT frames
     * and then reset.
     */
    private long pfTime;
    private int pfTimeCount;
    private int pfTimeMin;
    private int pfTimeMax;

    public static final int PERFORMANCE_LOG_COUNT = 1000;
	/**
	 * Size of the quiz arrays; initQuizArrays stops adding constellations once this many are
	 * stored.
	 */
	public static final int MAX_QUIZ_CONSTELLATIONS = 88;

	/**
	 * These arrays are static, so all instances of this view share the quiz questions and solved
	 * flags.
	 */
	private static int[] quizConstellations = new int[MAX_QUIZ_CONSTELLATIONS];
	private static int[] solvedQuizConstellations = new int[MAX_QUIZ_CONSTELLATIONS];
	/**
	 * useSpeechHelp is true only when a speech engine is available and the language suffix is
	 * "_es". The help texts are then spoken through SpeechHelper instead of playing the recorded
	 * files.
	 */
	private boolean useSpeechHelp;
	private boolean speechIsAvailable;
	/**
	 * speeches holds the lines of an info text split at newlines, and speakIndex the line being
	 * spoken. speechAdvancerIndex is 1 while a sequence line is spoken and 2 while an info frame
	 * waits on running speech. onDidFinishSpeechOfText resets it to 0.
	 */
	private int speakIndex;
	private String[] speeches;
	private boolean waitForSpeech;
	private String lastSpeech;
	private int speechAdvancerIndex;
	/**
	 * True while help, intro or quiz feedback audio plays. It blocks new object audio,
	 * cancelInfoAudio and announcements of new constellations; both end-of-audio callbacks clear
	 * it.
	 */
	private boolean doNotInterruptAudio;
	public float alpha;

    /**
     * Object whose audio was held back while the shake help plays; the end-of-audio callbacks play
     * it afterwards.
     */
    private int nextAudioObject;
    /**
     * Rebuilt at the start of each draw(). drawStar, drawConstellation and drawAstroObject add any
     * object whose squared angle from the center is below kCenterCircleRadiusRAD2, and
     * checkCenterObject picks from these.
     */
    ArrayList<Integer> centerObjectCandidates;

    /**
     * Base zoom factor; zooming to an object starts from it and returns to it.
     */
    public float _zoomFactor;

	/**
	 * Host-side callbacks, for timers, menu state, screen brightness and notices of drawing or
	 * calibration results.
	 */
	public interface DrawSkyViewCallback {
		void      onInvalidateToneTimer();
		void      onStartUnblockToneTimer(int MsTime);
		void      onStartUnblockQuizCheckTimer(int MsTime);
		void      onDidEndAudio (String filename, String audioType, boolean completed);
		void      onSetMenuState (boolean enable);
		void      onSetMinimumScreenBrightnessForReadability();
		void      onDimScreenBrightness();
		void      onDisplayObjectRotation(int objectIndex);
		void      onDidFinishDrawing();
		void      onDidCenterObject(boolean isLongClick);
		void      onStartInitQuizArraysTimer(int time);
		void      onSetCanvasFieldOfView(float fieldOfView);
		void      onDidFinishStarCalibration(boolean didRotate);
	};

	/**
	 * May be null; every call to it is guarded.
	 */
	DrawSkyViewCallback delegate;
	private boolean debug;
	private boolean searchObjectFound;

	/**
	 * Object currently searched for, or 0. While greater than 0, only that object gets the target
	 * cross and info frame, and draw() shows an arrow toward it until it is found.
	 */
	private int _searchObject;

	private Orientation orientation;
	private AudioManager audioManager;
	private SpeechHelper speechHelper;
	private ToneGenerator toneGenerator;
	/**
	 * sleep makes draw() return at once, leaving only the black screen from onDraw. _busy is true
	 * while draw() runs its main part; isBusy reports either.
	 */
	public boolean sleep;
	private boolean _busy;
	/**
	 * Zoom label animation: state (Stop, Forward, Zoomed, Backward), scale from 0.125 to 1, frames
	 * of delay before starting, and frames to stay fully shown.
	 */
	private int zoomLabelState;
	/**
	 * Zoom-to-object animation: state, target and current zoom factor, and frames the zoomed image
	 * stays before zooming back out.
	 */
	private int zoomToObjectState;
	private float zoomToObjectFinalZoomFactor;
	private long zoomToObjectStayCounter;
	private int zoomLabelDelayCount;
	private int zoomInfoFrameState;
	private float zoomToObjectZoomFactor;
	/**
	 * Current meteor or null. When a meteor finishes, draw() sets this to null and creates a new
	 * one on the next frame.
	 */
	private MeteorObject meteor;
	private float zoomLabelZoomFactor;
	private long zoomLabelStayCounter;
	private long zoomLabelStayCycles;
	private String zoomLabelText;
	private int zoomLabelColor;
	/**
	 * Scale of the info frame on screen, from about 0.2 up to 1.
	 */
	private float infoFrameZoomFactor;
	/**
	 * When not blank, draw() shows only this text until infoTextStayCounter passes
	 * infoTextStayCycles, then clears it.
	 */
	private String infoTextText;
	private long infoTextStayCounter;
	private long infoTextStayCycles;
	private int textLabelFontSize;
	BitmapCache bitmapCache;
	/**
	 * Frames during which checkCenterObject starts no zoom and no audio. It is set to 50 after
	 * calibration and after zooming back out, and draw() decrements it each frame.
	 */
	private long selectionDisableTimeCounter;
	/**
	 * Object IDs whose audio has been played. An ID listed here makes the hold time before audio
	 * longer: 1.4 s for constellations and 2.5 s for objects.
	 */
	private HashMap<String, Integer> playedAudioList;

    private ColorHelper colorHelper;
    /**
     * offsetX and offsetY are read from the settings in the stereo constructor. tiltOffset raises
     * both eye centers in setInclination.
     */
    private float offsetX;
    private float offsetY;
    private float tiltOffset;
    /**
     * The dominant eye gets the image without stereo shift; the helpers add the parallax offset to
     * the other eye only.
     */
    private boolean dominantEyeLeft;
    /**
     * (fov/2)^2 per axis. An object whose squared canvas angle exceeds it lies outside the canvas
     * on that axis; for example, a 0.4 rad field gives 0.04.
     */
    private float canvasXSquared, canvasYSquared; // square of half the canvasFieldOfView
    private float realPixelFactorX, realPixelFactorY; // used to calculate real angle on canvas based on canvas pixel
    private float canvasPixelFactorX, canvasPixelFactorY; // used to calculate relative position on canvas based on angle
    private float mInfoLabelFontSize;
    /**
     * Set by setCanvasFieldOfView to 0.75 of the larger field of view.
     */
    private float canvasFieldOfViewBorder; // 0.75 of the larger canvas field of view
    private String alignmentObjectName;
    private Rect tmpRect;
	/**
	 * Object with the lowest score among drawn objects brighter than kAlignmentStarsMagnitudeLimit
	 * (in calibration, only valid calibration objects). Reset to 0 each frame.
	 */
	private int alignmentObject;

	/**
	 * Sets up nothing beyond the base View; the fields, paints and timers are set only by the
	 * other two constructors.
	 */
	public DrawSkyView(Context contextArg) {
		super(contextArg);
	}

	/**
	 * Single-canvas constructor: one canvas centered in the view, left eye only. canvasBorderLeft
	 * is set to the full canvas width, so only drawings past the right edge are skipped. The order
	 * matters: initVariables creates the timers and colors that resetCanvasFieldOfView and
	 * initViewVariables use.
	 */
	public DrawSkyView(Context contextArg,
			float[] canvasSizeArg,
			float scale) {
		super(contextArg);

		initVariables(contextArg);

		setMinimumWidth((int) canvasSizeArg[0]);
		setMinimumHeight((int) canvasSizeArg[1]);
		final float pixelNormFactor = ScreenScaler.getPixelNormFactor();
		canvasSize[0] = canvasSizeArg[0];
		canvasSize[1] = canvasSizeArg[1];
		canvasCenterLeft[0] = 0.5f * canvasSize[0];
		canvasCenterLeft[1] = 0.5f * canvasSize[1];
        canvasBorderRadiusInPoints = 0.5f * canvasSize[0];
        canvasBorderLeft = canvasSize[0];

		dominantEyeLeft = true;
		bothEyes = false;
		rightEye = false;
		leftEye = true;

		// Info frame of 180 by 324 normalized pixels; with a norm factor of 2 it becomes 360 by
		// 648.
		infoFrameSize[0] =  (int) (180 * pixelNormFactor);
		infoFrameSize[1] =  (int) (324 * pixelNormFactor);

		resetCanvasFieldOfView(scale);

		initViewVariables();
	}

    /**
     * Stereo constructor: two eye canvases side by side in a view area, with eye choice, offsets
     * and inclination read from the settings before the field of view is set.
     */
    public DrawSkyView(Context contextArg,
                       final float[] viewSizeArg,
                       final float[] viewAreaSizeArg,
                       final float[] canvasSizeArg,
                       final float inclinationPixelArg,
                       final float scale) {
        super(contextArg);

        setMinimumWidth((int) viewSizeArg[0]);
        setMinimumHeight((int) viewSizeArg[1]);

        initVariables(contextArg);

        final float pixelNormFactor = ScreenScaler.getPixelNormFactor();

        inclinationPixel = inclinationPixelArg;

        viewAreaSize[0] = viewAreaSizeArg[0];
        viewAreaSize[1] = viewAreaSizeArg[1];

        canvasSize[0] = canvasSizeArg[0];
        canvasSize[1] = canvasSizeArg[1];

        canvasBorderRadiusInPoints = 0.5f * canvasSize[0];

        // The gap between the eye canvases is 8 normalized pixels either side of the middle. For a
        // 1920-pixel area and a norm factor of 1, left-eye drawings need x < 952 and right-eye
        // drawings x > 968.
        final float margin = 8 * pixelNormFactor;
        canvasBorderLeft = 0.5f * viewAreaSize[0] - margin;
        canvasBorderRight = 0.5f * viewAreaSize[0] + margin;

        bothEyes = AppSettings.getPreferenceBool(Constants.kBothEyes_preference);
        dominantEyeLeft = AppSettings.getPreferenceBool(Constants.kLefteye_preference);

        // The existing comment gives the reason; the effect is left eye only and no stereo offset.
        if (ScreenScaler.isSimulationMode()) { // no 3D mode for smartphone
            bothEyes = false;
            dominantEyeLeft = true;
        }
        // setEyes runs before any mode is set, so activeMode is still 0 here.
        setEyes();

        offsetX = AppSettings.getSettingFloat(Constants.kSettingOffsetX);
        offsetY = AppSettings.getSettingFloat(Constants.kSettingOffsetY);
        tiltOffset = AppSettings.getSettingFloat(Constants.kSettingTiltOffset);

        // Must run after tiltOffset is read, because it lowers both eye centers' y by that offset.
        setInclination();

        infoFrameSize[0] = MathHelper.round(Constants.kInfoFrameWidth * pixelNormFactor);
        infoFrameSize[1] = MathHelper.round(Constants.kInfoFrameHeight * pixelNormFactor);

        resetCanvasFieldOfView(scale);

        initViewVariables();
	}

	public void setDelegate(final DrawSkyViewCallback delegate) {
		this.delegate = delegate;
	}

    /**
     * Always reports the minimum width and height given in the constructor, ignoring the measure
     * specs from the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

	/**
	 * The canvas reference is stored first, because every drawing helper writes to mCanvas. The
	 * time spent in draw() is added to the statistics, and the delegate is told that drawing
	 * finished.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        mCanvas = canvas;

        performanceTimeStamp.setTimeStamp();

        clearScreen();


        draw();


        final int pfTimeDelta = (int) performanceTimeStamp.getMillisSinceLastTimeStamp();
        pfTime += pfTimeDelta;
        pfTimeCount++;
        pfTimeMin = MathHelper.MIN(pfTimeMin, pfTimeDelta);
        pfTimeMax = MathHelper.MAX(pfTimeMax, pfTimeDelta);

        // Every PERFORMANCE_LOG_COUNT frames the average, minimum and maximum are logged and
        // reset; the minimum restarts at a large value so the next sample replaces it.
        if ((pfTimeCount % PERFORMANCE_LOG_COUNT) == 0) {
            final float frameRate = 1000 / frameRateTimeStamp.getMillisSinceLastTimeStamp(true) * 1000; // Time in milliseconds
            Rlog.d(TAG, String.format(Locale.getDefault(), "onDraw finished in %d milliseconds (median of last %d runs) MIN  %d  MAX  %d frame rate per second = %3.0f", (int)(pfTime / pfTimeCount),
                    PERFORMANCE_LOG_COUNT, pfTimeMin, pfTimeMax, frameRate));

            pfTime = 0;
            pfTimeCount = 0;
            pfTimeMin = 999999;
            pfTimeMax = 0;
        }

        if (delegate != null) {
            delegate.onDidFinishDrawing();
        }
	}

    private void clearScreen() {
        mCanvas.drawColor(Color.BLACK);
    }


	/**
	 * Gets the shared Orientation, SpeechHelper, ToneGenerator and BitmapCache instances, reads
	 * the opacity preferences and caches the color indexes. It must run before any projection or
	 * drawing.
	 */
	private void initVariables(final Context ContextArg) {
		// initialize orientation
		orientation = Orientation.getInstance(ContextArg);

		audioManager = new AudioManager();
		audioManager.setDelegate(this);

        speechIsAvailable = AppSettings.getSettingBool(Constants.kSpeechEngineIsAvailable);
        if (speechIsAvailable) {
            speechHelper = SpeechHelper.getInstance(ContextArg);
            speechHelper.setDelegate(this);

            final String language = AppSettings.getLanguageSuffix();
            // Spoken help is enabled only when the language suffix is "_es"; for other languages
            // the recorded help files are played.
            useSpeechHelp = UtilHelper.compare(language, "_es");

        } else {
		    useSpeechHelp = false;
        }

        toneGenerator = ToneGenerator.getInstance(ContextArg);

		// Keeps a reference to the loader's array, so later changes to
		// AstroDataLoader.objectFloatData content are seen here.
		objectFloatData = AstroDataLoader.objectFloatData;

        bitmapCache = BitmapCache.getInstance(ContextArg);

        alphaStars = AppSettings.getPreferenceFloat(Constants.kAlphaStars_preference);
        alphaConstellationLines = AppSettings.getPreferenceFloat(Constants.kAlphaConstellationLines_preference);
        alphaConstellationArt = AppSettings.getPreferenceFloat(Constants.kAlphaMythology_preference);
        alphaDeepSky = AppSettings.getPreferenceFloat(Constants.kAlphaDeepSky_preference);
        alphaLabels = AppSettings.getPreferenceFloat(Constants.kAlphaLabels_preference);

		centerConstellationID = 0;

		colorHelper = ColorHelper.getInstance();
		textColor = colorHelper.textColor;
		linesColor = colorHelper.linesColor;
		highlightColor = colorHelper.highlightColor;
		starColor = colorHelper.starColor;
		gridColor = colorHelper.gridColor;

		performanceTimeStamp = new TimeHelper();
		frameRateTimeStamp = new TimeHelper();
		updateTimeStamp = new TimeHelper();

		alpha = 1.0f;
		nextAudioObject = 0;
		pfTimeCount = 0;

		calibrationModeSingleObject = 0;

		calibrationPointsCount = 0;
		calibrationPointsList = new ArrayList<>();

		infoTextText = "";

		tmpRect = new Rect(0,0,0,0);

		alignAtDaytime = AppSettings.getPreferenceBool(Constants.kAlignAtDaytime_preference);

    }

	/**
	 * With dominantEyeLeft true and bothEyes false, only leftEye is set; with bothEyes true, both
	 * are. setMode calls this again, because the calibration rule depends on activeMode.
	 */
	public void setEyes() {
        rightEye = (!dominantEyeLeft || bothEyes);
        leftEye = (dominantEyeLeft || bothEyes);
        // mode 12 uses only the dominant eye until the eye calibration was done
        if (activeMode == Constants.kModeCalibration && !AppSettings.getSettingBool(Constants.kEyeCalibrationWasDone)) {
            rightEye = !dominantEyeLeft;
            leftEye = dominantEyeLeft;
        }
    }


    /**
     * Sets font sizes, resets search, zoom and ISS state, and creates the shared paints. It needs
     * colorHelper from initVariables.
     */
    private void initViewVariables() {

		final float pixelNormFactor = ScreenScaler.getPixelNormFactor();

		textLabelFontSize = MathHelper.round(11 * pixelNormFactor);

		// Star map mode enlarges labels 1.5 times, e.g. 11 normalized pixels become 16.
		if (Orientation.isStarmapMode()) {
			textLabelFontSize = (int) (1.5f * textLabelFontSize);
		}

		searchPointPosition[0] = 0;
		searchPointPosition[1] = 0;
		searchObjectList = new ArrayList<>();
		_searchObject = 0;

		isMythologyImageDisplayed = false;

		constellationCenterTime = 0.0f;

		zoomToObjectState = Constants.kZoomToObjectPhaseStop;

		quaternionIsValid = false;
		cycleCounter = 0;

		stereoStart = 1.0f;
		stereoSlope = 0.0f;

		showISSAlert = false;

		isISSVisible = false;
		issPosition[0] = 0.0f;
		issPosition[1] = 0.0f;

		isGuidanceAudioOn = AppSettings.getPreferenceBool(Constants.kGuidanceAudio_preference);

		centerObjectCandidates = new ArrayList<>();

		infoFrameObject = 0;
		centerObject = 0;

		playedAudioList = new HashMap<>();

		pfTimeMin = 9999999;

		// Paint for faint stars drawn as single points by drawSimplePoint: a 3 px white stroke
		// without anti-aliasing.
		paintPoint = new Paint();
		paintPoint.setStrokeWidth(3.0F);
		paintPoint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.whiteColor));
		paintPoint.setAntiAlias(false);
		paintPoint.setStyle(Paint.Style.STROKE);

        paintCircle = new Paint();
        paintCircle.setStyle(Paint.Style.STROKE);

		paintArc = new Paint();
		paintArc.setStyle(Paint.Style.STROKE);
        paintArc.setStrokeWidth(4 * pixelNormFactor);

        paintFilledCircle = new Paint();
        paintFilledCircle.setStyle(Paint.Style.FILL_AND_STROKE);

        paintLine1px = new Paint();
        paintLine1px.setStrokeWidth(1);

        paintLine2px = new Paint();
        paintLine2px.setStrokeWidth(2);

        paintImage = new Paint();
        paintImage.setAntiAlias(true);
        paintImage.setFilterBitmap(true);
        paintImage.setDither(true);

        paintImageAlpha1 = new Paint();
        paintImageAlpha1.setAntiAlias(true);
        paintImageAlpha1.setFilterBitmap(true);
        paintImageAlpha1.setDither(true);

        // paintText is changed by every drawText call; paintLabelText keeps the fixed label size
        // and color for the Paint-taking drawText overload.
        paintText = new TextPaint();
		mInfoLabelFontSize = MathHelper.round(Constants.kInfoLabelFontSize * pixelNormFactor);
		paintText.setAntiAlias(true);
		paintText.setTextSize(mInfoLabelFontSize);
		paintText.setColor(colorHelper.getColorObjectWithIndex(textColor));

        paintLabelText = new TextPaint();
		mInfoLabelFontSize = MathHelper.round(Constants.kInfoLabelFontSize * pixelNormFactor);
		paintLabelText.setAntiAlias(true);
		paintLabelText.setTextSize(textLabelFontSize);
		paintLabelText.setColor(colorHelper.getColorObjectWithIndex(textColor));
	}

	/**
	 * Returns whether the View is busy or asleep.
     *
	 * @return true when busy or in sleep
	 */
	public boolean isBusy() {
		return _busy || sleep;
	}

    /**
     * Stores the new base zoom before applying it, so zoom-to-object animations start from and
     * return to it.
     */
    private void resetCanvasFieldOfView(final float zoomFactor) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "resetCanvasFieldOfView  zoomFactor: %3.3f", zoomFactor));

        _zoomFactor = zoomFactor;
        setCanvasFieldOfView(_zoomFactor);
    }
    /**
     * Worked example: a 960 px canvas at 10 px/mm is 96 mm; at 0.01 rad/mm that is 0.96 rad at
     * zoom 1, and at zoom 2 it is 0.48 rad. realPixelFactorX is then 1000 px/rad,
     * canvasPixelFactorX 2000 px/rad, and canvasXSquared 0.25 * 0.48^2 = 0.0576.
     */
    private void setCanvasFieldOfView(final float zoomFactor) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "setCanvasFieldOfView  zoomFactor: %3.3f", zoomFactor));
	    realCanvasFieldOfView[0] = (canvasSize[0] / ScreenScaler.getPixelPerMillimeterX()) * ScreenScaler.getRadianPerMillimeter();
	    realCanvasFieldOfView[1] = (canvasSize[1] / ScreenScaler.getPixelPerMillimeterY()) * ScreenScaler.getRadianPerMillimeter();

	    canvasFieldOfView[0] = realCanvasFieldOfView[0] / zoomFactor;
	    canvasFieldOfView[1] = realCanvasFieldOfView[1] / zoomFactor;

	    realPixelFactorX = canvasSize[0] / realCanvasFieldOfView[0];
	    realPixelFactorY = canvasSize[1] / realCanvasFieldOfView[1];

	    canvasPixelFactorX = canvasSize[0] / canvasFieldOfView[0];
	    canvasPixelFactorY = canvasSize[1] / canvasFieldOfView[1];

	    canvasFieldOfViewBorder = 0.75f * MathHelper.MAX(canvasFieldOfView[0], canvasFieldOfView[1]);

	    canvasXSquared = 0.25f * canvasFieldOfView[0] * canvasFieldOfView[0];
        canvasYSquared = 0.25f * canvasFieldOfView[1] * canvasFieldOfView[1];

        // The delegate gets each new zoom, including every step of the zoom-to-object animation.
        if (delegate != null) {
             delegate.onSetCanvasFieldOfView(zoomFactor);
        }

        frameRateTimeStamp.setTimeStamp();
    }

    /**
     * Places both eye canvases in the view area and shifts their centers. The left center moves
     * right by inclinationPixel and the right center moves left by it, and both move up by
     * tiltOffset. Example: a 1920x1080 area, 900x900 canvases, norm 1, inclination 10, tilt 0 give
     * the left center (512, 540) and the right center (1408, 540).
     */
    private void setInclination() {


        float xdiff = (viewAreaSize[0] - 2.0f * canvasSize[0]) * 0.5f;
        float ydiff = (viewAreaSize[1] - canvasSize[1]) * 0.5f;

        float normx = ScreenScaler.getPixelNormFactorX();
        float normy = ScreenScaler.getPixelNormFactor();

        canvasOffsetLeft[0] = xdiff - normx * 8.0f;
        canvasOffsetLeft[1] = ydiff;
        canvasOffsetRight[0] = 0.5f * viewAreaSize[0] + normy * 8.0f;
        canvasOffsetRight[1] = ydiff;

        canvasCenterLeft[0] = canvasOffsetLeft[0] + 0.5f * canvasSize[0] + inclinationPixel * normx ;
        canvasCenterLeft[1] = canvasOffsetLeft[1] + 0.5f * canvasSize[1] - tiltOffset;
        canvasCenterRight[0] = canvasOffsetRight[0] + 0.5f * canvasSize[0] - inclinationPixel * normx;
        canvasCenterRight[1] = canvasOffsetRight[1] + 0.5f * canvasSize[1] - tiltOffset;
    }

    /**
     * Debug overlay, drawn only when the compass debug preference is on. It shows text lines of
     * orientation values at fixed angles above and below the center, distortion warnings after a 2
     * s hold, the alignment target with bars showing its azimuth and altitude offsets, and axes.
     */
    private void drawCompassTestGraphics() {
        float sizeFac = ScreenScaler.getPixelNormFactor() * 10.0f;

        String textLine = String.format(Locale.getDefault(), "beta: %3.2f  HT  %3.1f",
                orientation.getBetaMARG(), orientation.getPositionHoldTime());
        drawText(textLine, 0.0f, MathHelper.toRadians(8.0f), 1.0f, sizeFac, textColor);

        textLine = String.format(Locale.getDefault(), "q:  Az: %3.0f Alt: %3.0f",
                MathHelper.toDegrees(UtilHelper.truncAngleRAD(Orientation.getViewPointHorizontalPolar()[0])),
                MathHelper.toDegrees(Orientation.getViewPointHorizontalPolar()[1]));
        drawText(textLine, 0.0f, MathHelper.toRadians(6.0f), 1.0f, sizeFac, textColor);

        textLine = String.format(Locale.getDefault(), "MG: Az: %3.0f Alt: %3.0f",
                MathHelper.toDegrees(UtilHelper.truncAngleRAD(Orientation.getYprMagGrav()[0])),
                MathHelper.toDegrees(Orientation.getYprMagGrav()[1]));
        drawText(textLine, 0.0f, MathHelper.toRadians(4.0f), 1.0f, sizeFac, textColor);


        textLine = String.format(Locale.getDefault(), "AzC: %3.1f AltC: %3.1f YDC: %3.1f",
                MathHelper.toDegrees(orientation.getSetPointAzimuthCorrection()),
                MathHelper.toDegrees(orientation.getSetPointAltitudeCorrection()),
                MathHelper.toDegrees(orientation.getAltitudeDeviceCorrection()));
        drawText(textLine, 0.0f, MathHelper.toRadians(-6.0f), 1.0f, sizeFac, textColor);

        textLine = String.format(Locale.getDefault(), "AzSC: %3.1f AltSC: %3.1f @Az %3.1f",
                MathHelper.toDegrees(Orientation.getStaticAzimuthCorrection()),
                MathHelper.toDegrees(orientation.getStaticAltitudeCorrection()),
                MathHelper.toDegrees(orientation.getStaticAltitudeCorrectionAz()));
        drawText(textLine, 0.0f, MathHelper.toRadians(-8.0f), 1.0f, sizeFac, textColor);


        // Distortion warnings appear only after the view has been held for more than 2 s, and not
        // during Orientation's calibration mode.
        if(orientation.getPositionHoldTime() > 2.0f && !Orientation.isCalibrationMode) {
            if (orientation.isCompassCorrectionOverflow) {
                drawText("COMPASS DISTORTION", 0.0f, MathHelper.toRadians(-1.0f), 1.0f, sizeFac, textColor);
            }
            if (orientation.isGravCorrectionOverflow) {
                drawText("ACCEL DISTORTION", 0.0f, MathHelper.toRadians(1.0f), 1.0f, sizeFac, textColor);
            }
        }

        // A zero-length alignment vector means no alignment point is set, so the alignment readout
        // is skipped.
        if(MatrixUtils.vector3LengthSquared(Orientation.getAlignmentPointEquatorialXYZ()) > 0.0f) {
            float courseDeltaAlign = UtilHelper.deltaAzimuthRAD(Orientation.getAlignmentPointHorizontalPolar()[0],Orientation.getViewPointHorizontalPolar()[0]);
            float altDeltaAlign = Orientation.getAlignmentPointHorizontalPolar()[1] - Orientation.getYprMagGrav()[1];
            float courseDeltaGravAlign = UtilHelper.deltaAzimuthRAD(Orientation.getAlignmentPointHorizontalPolar()[0],Orientation.getYprMagGrav()[0]);
            float altDeltaGravAlign = Orientation.getAlignmentPointHorizontalPolar()[1] - Orientation.getYprMagGrav()[1];

            alignmentObjectName = AstroDataLoader.getLocalizedObjectName(alignmentObject);
            drawText(alignmentObjectName, 0.0f, MathHelper.toRadians(-10.0f), 1.0f, sizeFac, textColor);

            textLine = String.format(Locale.getDefault(),"Az: %3.1f      Alt: %3.1f",
                    MathHelper.toDegrees(UtilHelper.truncAngleRAD(Orientation.getAlignmentPointHorizontalPolar()[0])),
                    MathHelper.toDegrees(Orientation.getAlignmentPointHorizontalPolar()[1]));
            drawText(textLine, 0.0f, MathHelper.toRadians(-12.0f), 1.0f, sizeFac, textColor);

            // The purple bars show the offsets from the view point's azimuth and the altitude; the
            // orange bars show them from the magnetic/gravity yaw and pitch.
            drawLine(0.0f, MathHelper.toRadians(-1.0f),0.0f,
                    courseDeltaAlign, MathHelper.toRadians(-1.0f),0.0f, colorHelper.purpleColor,1.0f,4.0f);
            drawLine(MathHelper.toRadians(-1.0f), 0.0f,0.0f,
                    MathHelper.toRadians(-1.0f), altDeltaAlign,0.0f, colorHelper.purpleColor,1.0f,4.0f);

            drawLine(0.0f, MathHelper.toRadians(1.0f),0.0f,
                    courseDeltaGravAlign, MathHelper.toRadians(1.0f),0.0f, colorHelper.orangeColor,1.0f,4.0f);
            drawLine(MathHelper.toRadians(1.0f), 0.0f,0.0f,
                    MathHelper.toRadians(1.0f), altDeltaGravAlign,0.0f, colorHelper.orangeColor,1.0f,4.0f);

            drawFilledCircleWithPixelSize(MathHelper.toRadians(4.0f), MathHelper.toRadians(8.0f), 0.0f, 10.0f, colorHelper.redColor,1.0f);
        }

        if(orientation.isPositionLocked()) {
            drawFilledCircleWithPixelSize(MathHelper.toRadians(-4f), 0.0f, 0, 10, colorHelper.redColor,1.0f);
       }

       // draw axes
       drawLine(-0.5f * canvasSize[0],0.0f,0.0f,
               0.0f,0.0f,0.0f, colorHelper.lightGrayColor,0.3f,1.0f);
        drawLine(0.0f,-0.5f * canvasSize[1],0.0f,
                0.0f,0.0f,0.0f, colorHelper.lightGrayColor,0.3f,1.0f);

        drawLine(0.0f,0.0f,0.0f,
                 0.5f * canvasSize[0],0.0f,0.0f, colorHelper.orangeColor,0.3f,1.0f);
        drawLine(0.0f,0.0f,0.0f,
                 0.0f,0.5f * canvasSize[1],0.0f, colorHelper.greenColor,0.3f,1.0f);
    }

    /**
     * Turns the object index into a record offset, so index 4 reads floats 24 to 26, and hands
     * that position to Orientation as the lock point.
     */
    public void lockPointOfViewToObject(int objectIndex) {
        pointOfViewIsLocked = true;
        objectIndex *= NO_OF_FIELDS_FLOAT; // -> calculate offset into array
        orientation.setLockPointEquatorialXYZ(objectFloatData[objectIndex],objectFloatData[objectIndex + 1],objectFloatData[objectIndex + 2],false);
    }

    private void unlockPointOfView() {
        Rlog.d(TAG, "drawSkyView.unlockPointOfView");
        pointOfViewIsLocked = false;
    }

     /**
      * Does nothing while doNotInterruptAudio is set, so help and intro audio cannot be cut off.
      */
     public void cancelInfoAudio () {
        if(!doNotInterruptAudio) {
            audioManager.cancelInfoAudio();
            blockTone = false;
        }
    }

     /**
      * Stops audio and speech, zooms back out, and ends any search. In calibration it also returns
      * to the last regular mode, disables selection for 50 frames and reports that calibration
      * ended without rotation; in the quiz it starts a new question.
      */
     public void cancelActions() {
        Rlog.d(TAG,"DrawSkyView:cancelActions");
        cancelInfoAudio();
        if(isGuidanceAudioOn) {
            stopSpeakSequence();
        } else {
            if(speechHelper != null) {
                speechHelper.stopSpeakSequence();
            }
        }
        if(zoomToObjectState > Constants.kZoomToObjectPhaseStop) {
            startUnZoomFromObject();
        }
        _searchObject = 0; // cancel search
        if(activeMode == Constants.kModeCalibration) {
            orientation.cancelAltitudeCalibration();
            // The stored last mode is always one of the regular viewing modes, because setMode
            // saves only those.
            setMode(AppSettings.getSettingInteger(Constants.kSettingLastActiveMode));
            selectionDisableTimeCounter = 50; // deactivate object selection
            playStartSound();
            if(delegate != null) {
                delegate.onDidFinishStarCalibration(false);
            }
        }
        if(activeMode == Constants.kModeQuiz) {
            initQuizConstellation();
        }
    }

    /**
     * Outside calibration, an alignment point is set only when an alignment candidate exists, it
     * is night or daytime alignment is allowed, no info frame is open for another object, the view
     * is held longer than kAlignmentHoldTime, and no constellation is centered. Otherwise the
     * point is cleared. In calibration, a valid calibration object sets the point; otherwise the
     * user is asked for another star.
     */
    private void checkAlignment() {
        if (activeMode != Constants.kModeCalibration) {
            if (alignmentObject > 0 && (SkyCalc.isSunBelowHorizon || alignAtDaytime)) {
                // cancel alignment when switching from center object info mode
                if (infoFrameObject > 0 && infoFrameObject != alignmentObject) {
                    orientation.clearAlignmentPosition();
                } else if (orientation.getPositionHoldTime() > Constants.kAlignmentHoldTime && centerConstellationID <= 0) {
                    if (AppSettings.getPreferenceBool(Constants.kShowCompassDebugInfo_preference)) {
                        markObjectWithCircle(alignmentObject, colorHelper.yellowColor);
                    }
                    // The first three floats of the object's record give its equatorial position.
                    int offset = alignmentObject * NO_OF_FIELDS_FLOAT; // offset into objectFloatData
                    Orientation.setAlignmentPointEquatorialXYZ(objectFloatData[offset], objectFloatData[offset + 1], objectFloatData[offset + 2]);
                } else {
                    orientation.clearAlignmentPosition();
                }
            } else {
                orientation.clearAlignmentPosition();
            }
        } else {
            if (isValidCalibrationObject(alignmentObject)) {
                if (AppSettings.getPreferenceBool(Constants.kShowCompassDebugInfo_preference)) {
                    markObjectWithCircle(alignmentObject, colorHelper.yellowColor);
                }
                int offset = alignmentObject * NO_OF_FIELDS_FLOAT; // offset into objectFloatData
                Orientation.setAlignmentPointEquatorialXYZ(objectFloatData[offset], objectFloatData[offset + 1], objectFloatData[offset + 2]);
            } else {
                orientation.clearAlignmentPosition();
                float fontSize = 10.0f * ScreenScaler.getPixelNormFactor();
                drawText(AstroDataLoader.getLocalizedString("CALIBRATING_STAR_ANOTHER"), 0.0f, MathHelper.toRadians(3.0f), 1.0f, 1.0f * fontSize, textColor);
            }
        }
    }

    /**
     * generate a single start tone
     */
    public void playStartSound() {
        audioManager.playSound("bloopUp.mp3");
    }

    /**
     * unblocks the tone generator
     */
    public void unblockTone() {
        blockTone = false;
    }

    /**
     * stops audio tone immediately
     */
    public void stopTone() {
        if(delegate != null) {
            delegate.onInvalidateToneTimer();
        }
        toneGenerator.stopTone();
    }


     /**
      * check if object is valid in current calibration mode (single object or big list of objects)
      */
     private boolean isValidCalibrationObject(int index) {
        // In single-object mode only that index is valid, so index 0 never matches because the
        // field is greater than 0.
        if(calibrationModeSingleObject > 0) {
            return index == calibrationModeSingleObject;
        } else {
            // Scans the first calibrationObjectCount entries; an object listed with a nonzero
            // ambiguity flag is rejected.
            for (int i = 0; i < calibrationObjectCount; i++) {
                if (index == calibrationObjectList[i] && calibrationObjectAmbiguityList[i] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs once per frame after all drawing, because it reads centerObjectCandidates and
     * minBrightObjectDistance collected while drawing. Constellations under the center are
     * announced and their lines highlighted. Among the other candidates the nearest is chosen, and
     * from it the code opens an info frame, zooms, plays audio or handles calibration.
     */
    private void checkCenterObject() {
        String objectID;
        // Seconds since the previous call, e.g. 33 ms gives 0.033; all hold timers here add this
        // value.
        float deltaSec = updateTimeStamp.getMillisSinceLastTimeStamp(true) * 1.0e-3f;
        if(isGuidanceAudioOn && !blockTone) {
            // Pitch = (1 - distance * 10) * 1000 Hz, clamped to 200..1000. A squared distance of
            // 0.03 gives 700 Hz; 0 gives 1000 Hz, and 0.08 or more, including the 999999 reset
            // value, gives 200 Hz.
            float freq = MathHelper.MAX(200.0f, MathHelper.MIN(1000.0f, (1.0f - minBrightObjectDistance * 10.0f) * 1000.0f));
            Rlog.d(TAG, String.format(Locale.getDefault(), "minBrightObjectDistance -> frequency   %3.5f  %4.0f"
                    , minBrightObjectDistance,freq));
            float gain = AppSettings.getPreferenceFloat("guidanceaudiolevel_preference");
            toneGenerator.playTone(freq, gain);
        }

        float cpos;
        int constellation = 0;
        boolean didStartNewConstellation;
        int nearestObject = 0;
        // Start value larger than any squared canvas angle of a candidate, so the first non-search
        // candidate is always taken.
        float minObjectDistance = 999.0f;
        for(int i = 0; i < centerObjectCandidates.size(); i++) {
            int objectIndex = centerObjectCandidates.get(i);
            if(AstroDataLoader.isConstellation(objectIndex)) {
                didStartNewConstellation = false;
                // A searched constellation is treated as found and announced at once, without a
                // hold time.
                if(objectIndex == _searchObject) {
                    selectedConstellation = objectIndex;
                    didStartNewConstellation = true;
                }
                // check if pov is still inside constellation area
                if(centerConstellationID == objectIndex) {
                    // with guidance audio react quickly, otherwise wait a little before playing audio
                    constellationCenterTime += deltaSec;
                    objectID = AstroDataLoader.getObjectID(objectIndex);
                    // Hold time before announcing: kConstellationSelectionHoldTime the first time,
                    // 1.4 s once its audio has played, and 0.1 s with guidance audio.
                    cpos = Constants.kConstellationSelectionHoldTime;
                    if(playedAudioList.get(objectID) != null) {
                        // play second+ time with longer pause before playing audio
                        cpos = 1.4f;
                    }
                    cpos = isGuidanceAudioOn ? 0.1f : cpos;
                    // A constellation is announced once, until selectedConstellation is reset. In
                    // deep-sky and expert modes the hold alone does not announce it.
                    if(constellationCenterTime > cpos && selectedConstellation != objectIndex) {
                        selectedConstellation = objectIndex;
                        if(activeMode != Constants.kModeDeepSky && activeMode != Constants.kModeExpert) {
                            didStartNewConstellation = true;
                        }
                    }
                } else {
                    // Leaving the constellation restarts its hold timer; centerConstellationID
                    // still holds the previous frame's value until it is updated after the loop.
                    constellationCenterTime = 0.0f;
                }
                if(didStartNewConstellation && !doNotInterruptAudio) {
                    if(showConstellationName && zoomLabelState == Constants.kZoomLabelPhaseStop) {
                        showZoomLabelWithText(getConstellationName(objectIndex), 0,0);
                    }
                    speakName(getConstellationName(objectIndex));
                    playAudioForObject(objectIndex);
                }
                // With guidance audio the name is offered every frame while the tone is free;
                // speakName skips it when speech is already running.
                if(!blockTone && isGuidanceAudioOn) {
                    // play audio for new position immediately
                    speakName(getConstellationName(objectIndex));
                }
                // disable search for constellations
                if(objectIndex == _searchObject) {
                    _searchObject = 0;
                    if(delegate != null) {
                        delegate.onSetMenuState(true);
                    }
                }
                constellation = objectIndex;

                // The connection string lists star pairs as "keyA-keyB" separated by "#". Each
                // pair whose keys both resolve to an index above 0 is drawn in the highlight
                // color.
                String connectionString = AstroDataLoader.getConstellationConnections(objectIndex);
                if(connectionString != null) {
                    String[] connections = connectionString.split("#");
                    for(int j = 0; j < connections.length; j++) {
                        String[] stars = connections[j].split("-");
                        String keyA = stars[0];
                        String keyB = stars[1];
                        int iA = AstroDataLoader.getObjectIndexForStarWithKey(keyA);
                        int iB = AstroDataLoader.getObjectIndexForStarWithKey(keyB);
                        if(iA > 0 && iB > 0) {
                            totalObjectCount++;
                            drawConnection(iA, iB, alphaConstellationLines, true);
                        }
                    }
                }
            } else {
                // The searched object is taken as nearest without lowering minObjectDistance, so a
                // later candidate in the list can still replace it.
                if(objectIndex == _searchObject) {
                    nearestObject = objectIndex;
                } else {
                    tmpVec3[0] = objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT];
                    tmpVec3[1] = objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + 1];
                    tmpVec3[2] = objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + 2];
                    getPositionForEquatorialCoordinates(tmpVec3, tmpPos);
                    cpos = MatrixUtils.vector2LengthSquared(tmpPos);
                    // compensate for larger object field with a small offset
                    if(AstroDataLoader.isSkyObject(objectIndex)) {
                        // Sky objects count at 0.2 of their squared distance. For example, a
                        // nebula at 0.0005 counts as 0.0001 and beats a star at 0.0002.
                        cpos *= 0.2f;
                    }  // a slightly smaller distance should make it easier to choose from round shaped object area
                    if(cpos < minObjectDistance) {
                        nearestObject = objectIndex;
                        minObjectDistance = cpos;
                    }
                }
            }
        }
        // If several constellations are candidates, the last one in the list is kept.
        centerConstellationID = constellation;

        if (nearestObject <= 0) {
            objectCenterTime = 0.0f;
            centerObjectMagnitude = 99.0f;
        } else {
            // Magnitude of the nearest object, used below to decide whether an unnamed star gets
            // an info frame.
            centerObjectMagnitude = getObjectFloat(nearestObject, FIELD_IDX_MAG);
        }
        // check calibration mode first because treat object differently than in normal mode
        if(activeMode == Constants.kModeCalibration) {
            handleCalibrationObject(nearestObject,deltaSec);
        } else {
            // With nothing centered, any open info frame zooms out and the small center circle is
            // shown, unless a zoom label is on screen.
            if (nearestObject <= 0) {
                if (zoomInfoFrameState == Constants.kZoomInfoFramePhaseForward || zoomInfoFrameState == Constants.kZoomInfoFramePhaseZoomed) {
                    startUnZoomObjectInfoFrame();
                }
                if (zoomLabelState == Constants.kZoomLabelPhaseStop) {
                    showTinyCirclePOV();
                }
                centerObject = 0;
            } else {
                // Non-stars follow showObjectInfo. Stars need showStarInfo, and a star without a
                // trivial name also needs showInfoForAllStars or a magnitude below
                // kInfoStarMagnitudeLimit. The searched object always qualifies.
                boolean showInfoFrame = showObjectInfo;
                if (AstroDataLoader.isStar(nearestObject)) {
                    showInfoFrame = showStarInfo;
                    if(showInfoFrame) {
                        if(UtilHelper.isBlank(AstroDataLoader.getLocalizedTrivialName(nearestObject))) {
                            // star without trivial name -> show only if all stars are enabled or it is bright enough
                            showInfoFrame = showInfoForAllStars || (centerObjectMagnitude < Constants.kInfoStarMagnitudeLimit);
                        }
                    }
                }
                if (nearestObject == _searchObject) {
                    showInfoFrame = true;
                    speakName(AstroDataLoader.getLocalizedString("FOUND"));
                    // Marks the search as found, which stops the search arrow in draw(); the
                    // search itself ends when the info frame closes.
                    searchObjectFound = true;
                }
                // only if no search is active or the search object is in the center
                if ((_searchObject <= 0 || nearestObject == _searchObject) && showInfoFrame) {
                    showTargetCrossPOV();
                    if (nearestObject == centerObject) {
                        objectCenterTime += deltaSec;  // same object as in last frame -> accumulate centering time
                    } else {
                        centerObject = nearestObject;
                        Rlog.d(TAG,String.format(Locale.getDefault(),"Center Object: %s - %s",
                                AstroDataLoader.getObjectID(centerObject), AstroDataLoader.getLocalizedObjectName(centerObject)));
                        objectCenterTime = 0.0f;
                    }
                    if(centerObject != infoFrameObject) {
                        if(zoomToObjectState == Constants.kZoomToObjectPhaseStop) {
                            // The info frame opens after 0.5 s on the same object, and only when
                            // no zoom-to-object is running.
                            if (objectCenterTime > 0.5f) {
                                showInfoFrameForObject(centerObject);
                            }
                        }
                    }
                    // just wait a little bit before playing audio and activating zoom mode
                    cpos = 1.5f;
                    objectID = AstroDataLoader.getObjectID(centerObject);
                    if(playedAudioList.get(objectID) != null) {
                        // play second+ time with longer pause before playing audio
                        cpos = 2.5f;
                    }
                    cpos = isGuidanceAudioOn ? 0.1f : cpos;
                    // no audio and no zoom to object in mode 10
                    if (objectCenterTime > cpos) {
                        // Nothing starts while selection is disabled, while audio or a zoom is
                        // running, or in star map mode.
                        if (selectionDisableTimeCounter <= 0) {
                            if (!mediaIsPlaying()) {
                                if(activeMode != Constants.kModeStarmap) {
                                    // Objects with an image zoom in after kObjectZoomHoldTime when
                                    // guidance audio is off; otherwise the object's audio is
                                    // played once until selectedObject changes.
                                    if(!isGuidanceAudioOn && AstroDataLoader.hasImage(centerObject) ) {
                                        if (objectCenterTime > Constants.kObjectZoomHoldTime) {
                                            Rlog.d(TAG,String.format(Locale.getDefault(),"zoom to selected object %s",
                                                    AstroDataLoader.getObjectID(centerObject)));
                                            selectedObject = centerObject;
                                            initZoomToObject(selectedObject);
                                        }
                                    } else {
                                        if (centerObject != selectedObject) {
                                            Rlog.d(TAG,String.format(
                                                    Locale.getDefault(),"play audio for selected object %s",
                                                    AstroDataLoader.getObjectID(centerObject)));
                                            selectedObject = centerObject;
                                            playAudioForObject(selectedObject);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Something is near the center but gets no info frame, so only the small
                    // circle is shown.
                    showTinyCirclePOV();
                }
            }
        }
    }

    /**
     * Runs each frame in calibration mode. It draws the instructions, advances the single-object
     * or multi-object hold logic, and when calibration ends grades the result, shows it as info
     * text and returns to the last regular mode.
     */
    private void handleCalibrationObject(int object, float dt) {
        boolean finished = false;
        boolean successfully = false;

        showTinyCirclePOV();
        drawText(AstroDataLoader.getLocalizedString("STAR_CALIBRATION"), 0, MathHelper.toRadians(7.0f), 1, 10 * ScreenScaler.getPixelNormFactor(), textColor);
        drawText(AstroDataLoader.getLocalizedString("SHAKE_TO_CANCEL"), 0,
                MathHelper.toRadians(5.5f), 1, 6 * ScreenScaler.getPixelNormFactor(), textColor);
        if (object > 0 && !isValidCalibrationObject(object)) {
            drawText(AstroDataLoader.getLocalizedString("CALIBRATING_STAR_ANOTHER"), 0,
                    MathHelper.toRadians(4.0f), 1, 10 * ScreenScaler.getPixelNormFactor() * 1.0f, textColor);
        }

        // Single-object mode: the hold starts counting after 1 s on a valid object, or after 2.5 s
        // otherwise, then runs 3 s more. For example, 2.5 s on a valid object gives (2.5 - 1) / 3
        // = 0.5, half the green ring.
        if (calibrationModeSingleObject > 0) {
            // handle single object calibration
            float objectTime = 1.0f;
            if (!isValidCalibrationObject(object)) {
                objectTime = 2.5f;
            }

            if (orientation.getPositionHoldTime() >= objectTime) {
                float holdTime = 3.0f;
                float holdTimeElapsed = orientation.getPositionHoldTime() - objectTime;
                float alignPerc = holdTimeElapsed / holdTime;

                drawText(AstroDataLoader.getLocalizedString("CALIBRATING_STAR"), 0, MathHelper.toRadians(3.0f), 1, 10 * ScreenScaler.getPixelNormFactor() * 1.5f, textColor);

                drawArc(0.0f, 0.0f, 0.0f, 0.0f,
                        alignPerc * 2 * (float) Math.PI, MathHelper.toRadians(3.0f), true,
                        colorHelper.greenColor, 1.0f);
                drawFilledCircleWithPixelSize(0.0f, 0.0f, 0.0f,
                        Constants.kTinyCircleSize * 0.9f * realPixelFactorX, colorHelper.blackColor, 1.0f);
                drawCircle(0.0f, 0.0f, 0.0f, (Constants.kTinyCircleSize * 0.5f), true, colorHelper.lightGrayColor, 1.0f);

                // Finishes once the hold reaches objectTime + 3 s, adding one point and
                // calibrating from that single point.
                if (orientation.getPositionHoldTime() >= objectTime + holdTime) {
                    // SINGLE OBJECT CALIBRATION FINISHED
                    Rlog.d(TAG, "Finish single object calibration");
                    finished = true;
                    successfully = true;

                    // 6 floats per object, position vector in the first three
                    tmpVec3[0] = objectFloatData[calibrationModeSingleObject * NO_OF_FIELDS_FLOAT];
                    tmpVec3[1] = objectFloatData[calibrationModeSingleObject * NO_OF_FIELDS_FLOAT + 1];
                    tmpVec3[2] = objectFloatData[calibrationModeSingleObject * NO_OF_FIELDS_FLOAT + 2];

                    // Add the calibration object and perform calibration
                    orientation.addCalibrationPoint(object, tmpVec3);
                    orientation.calibrateWithSinglePoint();
                }
            }
        } else {

            // Draws the numbers of the accepted points in a row at -2, 0, 2 degrees and so on, 5
            // degrees below the center.
            for (int i = 0; i < calibrationPointsCount; i++) {
                String pointNumber = UtilHelper.getStringFromInt(i + 1);
                float offsetDegrees = (i * 2.0f - 2.0f);
                drawText(pointNumber, MathHelper.toRadians(offsetDegrees), MathHelper.toRadians(-5.0f), 1, 10 * ScreenScaler.getPixelNormFactor(), textColor);
            }

            // Nothing near the center: after 1 s with no alignment candidate, hints are shown;
            // after 20 s the calibration fails.
            if (object <= 0) {

                if (orientation.getPositionHoldTime() >= 1.0 && alignmentObject == 0) {

                    if (orientation.getPositionHoldTime() >= 20) {
                        //CALIBRATION failed
                        Rlog.d(TAG, "Calibration deviation to big for calibration");
                        finished = true;
                        successfully = false;

                    } else {

                        // Inform about possible reasons for fails
                        drawText(AstroDataLoader.getLocalizedString("UNABLE_TO_CALIBRATE"), 0, MathHelper.toRadians(-4.0f), 1, 10.5f * ScreenScaler.getPixelNormFactor(), textColor);
                        drawText(AstroDataLoader.getLocalizedString("CALIBRATING_STAR_ANOTHER"), 0, MathHelper.toRadians(3.0f), 1, 10 * ScreenScaler.getPixelNormFactor(), textColor);
                    }
                }
            } else {
                // The object must be valid and no help audio may be playing. Time is counted only
                // while the object is also the frame's alignment object.
                if (isValidCalibrationObject(object) && !doNotInterruptAudio) {
                    float holdTime = 1.0f;

                    if (object == alignmentObject) {
                        objectCenterTime += dt;
                    }

                    int remTime = 6;

                    // After a 1 s hold, the set-point corrections grade the pointing; the code
                    // converts these values with toDegrees elsewhere, so they are radians. Within
                    // 0.34 azimuth and 0.03 altitude the object needs 4 s; within 0.68 and 0.09 it
                    // needs 6 s and shows distortion warnings; beyond that it is not accepted.
                    if (orientation.getPositionHoldTime() >= holdTime) {
                        boolean success = false;

                        if (MathHelper.fabs(orientation.getSetPointAzimuthCorrection()) <=
                                0.34f &&
                                MathHelper.fabs(orientation.getSetPointAltitudeCorrection()) <= 0.03f) {

                            // perfect
                            success = true;
                            remTime = 4;

                        } else if (MathHelper.fabs(orientation.getSetPointAzimuthCorrection()) <
                                (0.34f * 2.0f) &&
                                MathHelper.fabs(orientation.getSetPointAltitudeCorrection()) <
                                        (0.03f * 3.0f)) {

                            // still acceptable
                            success = true;
                            // make warning

                            if (MathHelper.fabs(orientation.getSetPointAzimuthCorrection()) >
                                    0.34f) {

                                drawText(AstroDataLoader.getLocalizedString("COMPASS_DISTORTION"), 0,
                                        MathHelper.toRadians(2.0f), 1, 7 * ScreenScaler.getPixelNormFactor(),
                                        textColor);
                            }

                            if (MathHelper.fabs(orientation.getSetPointAltitudeCorrection()) >
                                    0.03f) {
                                drawText(AstroDataLoader.getLocalizedString("ACCEL_DISTORTION"), 0,
                                        MathHelper.toRadians(1.0f), 1, 7 * ScreenScaler.getPixelNormFactor(),
                                        textColor);
                            }

                            drawText(AstroDataLoader.getLocalizedString("HOLD_TO_IGNORE"), 0, MathHelper.toRadians(-3.0f), 1, 6 * ScreenScaler.getPixelNormFactor(), textColor);

                        }

                        if (success) {

                            // When enough time has passed, the object is added unless already in
                            // the list, with a sound. Calibration finishes once
                            // kNumberOfObjectsForCalibration points are collected.
                            if (objectCenterTime >= remTime) {
                                boolean addPoint = true;

                                // Entries of 0 are skipped; any earlier entry equal to this object
                                // blocks a duplicate.
                                for (int i = 0; i < calibrationPointsList.size(); i++) {
                                    if (calibrationPointsList.get(i) > 0) {

                                        // prevent adding the same object multiple times
                                        if (object == calibrationPointsList.get(i)) {
                                            addPoint = false;
                                        }
                                    }
                                }

                                if (addPoint) {
                                    calibrationPointsList.add(object);
                                    calibrationPointsCount++;
                                    tmpVec3[0] = objectFloatData[object * NO_OF_FIELDS_FLOAT];
                                    tmpVec3[1] = objectFloatData[object * NO_OF_FIELDS_FLOAT + 1];
                                    tmpVec3[2] = objectFloatData[object * NO_OF_FIELDS_FLOAT + 2];

                                    // Play event tone
                                    audioManager.playSound("bloop.wav");

                                    orientation.addCalibrationPoint(object, tmpVec3);
                                }

                                // now get the collected data and filter it
                                if (calibrationPointsCount >= Constants.kNumberOfObjectsForCalibration) {
                                    finished = true;
                                    successfully = true;
                                    Rlog.d(TAG, "Collection of calibration points finished with success");

                                    // Prepare acquired calibration points
                                    orientation.analyseCalibrationPoints();
                                }

                            } else {
                                drawText(AstroDataLoader.getLocalizedString("CALIBRATING_STAR"), 0, MathHelper.toRadians(3.0f), 1, 15 * ScreenScaler.getPixelNormFactor(), textColor);

                                // Progress ring: objectCenterTime / remTime of a full turn, e.g. 2
                                // s of 4 s draws half.
                                drawArc(0.0f, 0.0f, 0.0f, 0.0f,
                                        objectCenterTime / remTime * 2 * (float) Math.PI, MathHelper.toRadians(3.0f), true,
                                        colorHelper.greenColor, 1.0f);
                                drawFilledCircleWithPixelSize(0.0f, 0.0f, 0.0f,
                                        Constants.kTinyCircleSize * 0.9f * realPixelFactorX, colorHelper.blackColor, 1.0f);
                                drawCircle(0.0f, 0.0f, 0.0f, (Constants.kTinyCircleSize * 0.5f), true, colorHelper.lightGrayColor, 1.0f);
                            }
                        }

                    }

                }
            }
        }

        if (finished) {

            // do not allow object selection directly after exiting calibration, wait a certain amount of time
            selectionDisableTimeCounter = 50;

            if (successfully) {
                Rlog.d(TAG, "Calibration is finishing with success");

                // Azimuth grades by degrees: under 2 perfect, 4 very good, 8 good, 12
                // insufficient, 16 poor, else very poor; from 8 up the final line asks for a
                // compass fine calibration. For example, 5 degrees azimuth and 0.15 degrees
                // altitude give good and very good.
                float sigmaAz = MathHelper.fabs(orientation.getSigmaCalibrationAzimuthCorrection());
                float sigmaAlt = MathHelper.fabs(orientation.getStaticAltitudeCorrection());
                String readyText = AstroDataLoader.getLocalizedString("READY_TO_FLY");

                String qAz;

                if (sigmaAz < MathHelper.toRadians(2f)) {
                    qAz = AstroDataLoader.getLocalizedString("PERFECT");
                } else if (sigmaAz < MathHelper.toRadians(4f)) {
                    qAz = AstroDataLoader.getLocalizedString("VERY_GOOD");
                } else if (sigmaAz < MathHelper.toRadians(8f)) {
                    qAz = AstroDataLoader.getLocalizedString("GOOD");
                } else if (sigmaAz < MathHelper.toRadians(12f)) {
                    qAz = AstroDataLoader.getLocalizedString("INSUFFICIENT");
                    readyText = AstroDataLoader.getLocalizedString("MAKE_COMPASS_FINE_CALIBRATION");
                } else if (sigmaAz < MathHelper.toRadians(16f)) {
                    qAz = AstroDataLoader.getLocalizedString("POOR");
                    readyText = AstroDataLoader.getLocalizedString("MAKE_COMPASS_FINE_CALIBRATION");
                } else {
                    qAz = AstroDataLoader.getLocalizedString("VERY_POOR");
                    readyText = AstroDataLoader.getLocalizedString("MAKE_COMPASS_FINE_CALIBRATION");
                }

                String qAlt;

                if (sigmaAlt < MathHelper.toRadians(0.1f)) {
                    qAlt = AstroDataLoader.getLocalizedString("PERFECT");
                } else if (sigmaAlt < MathHelper.toRadians(0.2f)) {
                    qAlt = AstroDataLoader.getLocalizedString("VERY_GOOD");
                } else if (sigmaAlt < MathHelper.toRadians(0.5f)) {
                    qAlt = AstroDataLoader.getLocalizedString("GOOD");
                } else if (sigmaAlt < MathHelper.toRadians(0.9f)) {
                    qAlt = AstroDataLoader.getLocalizedString("INSUFFICIENT");
                } else if (sigmaAlt < MathHelper.toRadians(1.5f)) {
                    qAlt = AstroDataLoader.getLocalizedString("POOR");
                } else {
                    qAlt = AstroDataLoader.getLocalizedString("VERY_POOR");
                }

                // The result lines are joined with "|", which drawInfoText splits into lines; "||"
                // makes an empty line, which drawText skips.
                String infoText = String.format(Locale.getDefault(),"%s|%s: %s|%s: %s||%s",AstroDataLoader.getLocalizedString("FINISHED"), AstroDataLoader.getLocalizedString("COMPASS_QUAL"), qAz, AstroDataLoader.getLocalizedString("ACCEL_QUAL"), qAlt,readyText);
                showInfoTextWithText(infoText, 0);
                AppSettings.setSettingBool(true, Constants.kStarCalibrationWasDone);

            } else {
                Rlog.d(TAG, "Calibration is finishing without success");
                showInfoTextWithText(AstroDataLoader.getLocalizedString("CALIBRATION_FAILED"), 0);
            }

            // back to last mode
            setMode(AppSettings.getSettingInteger(Constants.kSettingLastActiveMode));

            blockAudio = false;
            playStartSound();
            if (delegate != null) {
                // Reports true whether the calibration succeeded or failed.
                delegate.onDidFinishStarCalibration(true);
            }

        }
    }

    private void unselectObject() {
        Rlog.d(TAG, "Object unselected");
        selectedObject = 0;
    }

    /**
     * Plays the audio for an object unless audio is blocked. Until the shake help has been heard
     * once, it plays that help instead and remembers the object for afterwards. If the object has
     * no audio file, it may speak the object's info text and lets a finished zoom end.
     */
    private void playAudioForObject(int objectIndex) {
        String audioName = "";
        if (!blockAudio && !doNotInterruptAudio) {
            // as long as the shake help was not shown, play it instead of the object audio
            boolean slideShakeHelp = true;

            // The first time, the shake help replaces the object audio; onDidEndAudio or
            // onDidFinishSpeechOfText then plays nextAudioObject.
            if (!AppSettings.getSettingBool(Constants.kShakeHelp)) {
                slideShakeHelp = false;
                doNotInterruptAudio = true;
                if (useSpeechHelp) {

                    if (speechHelper != null) {
                        speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_SHAKE_CANCEL"), "SPEECH_SHAKE_CANCEL");
                    }

                } else {
                    audioManager.playInfo(Constants.kShakeHelpFilename);
                }

                nextAudioObject = objectIndex;
            }

            if (slideShakeHelp) {
                // mode 3: mythology audio
                if (activeMode == Constants.kModeMythology) {
                    audioName = AstroDataLoader.getObjectMythology(objectIndex);
                } else {
                    audioName = AstroDataLoader.getObjectAudioName(objectIndex);
                }

                if (!UtilHelper.isBlank(audioName)) {

                    if (delegate != null) {
                        delegate.onInvalidateToneTimer();
                    }
                    // Blocks the guidance tone and records the ID, so the next hold on this object
                    // waits longer.
                    blockTone = true;

                    String theID = AstroDataLoader.getObjectID(objectIndex);
                    if (theID != null) {
                        playedAudioList.put(theID, objectIndex);
                    }

                    audioManager.playInfo(audioName);

                } else {
                    if (speechIsAvailable && AppSettings.getPreferenceBool(Constants.kWikiaudio_preference)) {
                        String infoString = AstroDataLoader.getInfoForObject(objectIndex);

                        if (!UtilHelper.isBlank(infoString)) {
                            blockTone = true;
                            if (speechHelper != null) {
                                speechHelper.speakInfo(infoString);
                            }
                        }
                    }

                    // zoom stay -> zoom out
                    if (zoomToObjectState == Constants.kZoomToObjectPhaseFinished) {
                        zoomToObjectState = Constants.kZoomToObjectPhaseFinishedAudio;
                    }
                    if (zoomToObjectStayCounter <= 0) {
                        startUnZoomFromObject();
                    }
                }
            }
        } else {
            // zoom stay -> zoom out
            if (zoomToObjectState == Constants.kZoomToObjectPhaseFinished) {
                zoomToObjectState = Constants.kZoomToObjectPhaseFinishedAudio;
            }
            if (zoomToObjectStayCounter <= 0) {
                startUnZoomFromObject();
            }

        }
    }

    /**
     * Ignores indices of 0 or less and adds each object only once. The list is shared with SkyCalc
     * so the search objects are calculated each frame, and the menu stays disabled until the
     * search ends.
     */
    public void setSearchObject(int searchObject) {
        if (searchObject > 0) {
            _searchObject = searchObject;

            searchObjectFound = false;

            if (!searchObjectList.contains(searchObject)) {
                searchObjectList.add(searchObject);
            }

            SkyCalc.searchObjects = searchObjectList;

            // Disable menu while searching
            if (delegate != null) {
                delegate.onSetMenuState(false);
            }

        }
    }

    public boolean searchIsActivated() {
        return _searchObject > 0;
    }

    // BELOW: Helper
    private float calculateCanvasPosition(float x, float y, float z, float[] outBuffer) {
        // Rotates an equatorial vector into the canvas frame. outBuffer receives the two in-plane
        // components, the sines of the angles from the center, and the return value is the depth
        // component, negative for points behind the viewer.
        float rz;
        if (Orientation.isStarmapMode()) {
            outBuffer[0] = rotationMatrixE2Canvas[0] * x + rotationMatrixE2Canvas[3] * y + rotationMatrixE2Canvas[6] * z;
            outBuffer[1] = rotationMatrixE2Canvas[1] * x + rotationMatrixE2Canvas[4] * y + rotationMatrixE2Canvas[7] * z;
            rz = rotationMatrixE2Canvas[2] * x + rotationMatrixE2Canvas[5] * y + rotationMatrixE2Canvas[8] * z;
        } else {
            outBuffer[0] = rotationMatrixE2Canvas[0] * x + rotationMatrixE2Canvas[3] * y + rotationMatrixE2Canvas[6] * z;
            outBuffer[1] = rotationMatrixE2Canvas[1] * x + rotationMatrixE2Canvas[4] * y + rotationMatrixE2Canvas[7] * z;
            rz = rotationMatrixE2Canvas[2] * x + rotationMatrixE2Canvas[5] * y + rotationMatrixE2Canvas[8] * z;
        }

        return rz;
    }

    private float calculateCanvasPosition(float[] a, float[] outBuffer) {
        return calculateCanvasPosition(a[0], a[1], a[2], outBuffer);
    }

    private float getPositionForObject(int object, float[] outBuffer) {
        return getPositionForEquatorialCoordinates(objectFloatData[NO_OF_FIELDS_FLOAT * object], objectFloatData[NO_OF_FIELDS_FLOAT * object + 1], objectFloatData[NO_OF_FIELDS_FLOAT * object + 2], outBuffer);
    }

    private float getPositionForEquatorialCoordinates(float[] a, float[] outBuffer) {
        return getPositionForEquatorialCoordinates(a[0], a[1], a[2], outBuffer);
    }

    /**
     * Projects a vector and reports how far outside the canvas it falls. It returns PI behind the
     * viewer, 0 inside the canvas, and otherwise |angle| / field of view on the first axis that
     * overflows. Callers accept slightly outside points with limits such as 1.2, 1.3 or 1.5.
     */
    private float getPositionForEquatorialCoordinates(float x, float y, float z, float outBuffer[]) {
        float rz = calculateCanvasPosition(x, y, z, outBuffer);

        if (rz < 0.0f) {
            return (float) Math.PI;
        }

        float qx = outBuffer[0] * outBuffer[0];
        float qy = outBuffer[1] * outBuffer[1];

        // Turns the sine components into angles; below kTresholdForSIN the sine is used as the
        // angle directly.
        if (qx > Constants.kTresholdForSIN) {
            outBuffer[0] = MathHelper.asinf(outBuffer[0]);
        }

        if (qy > Constants.kTresholdForSIN) {
            outBuffer[1] = MathHelper.asinf(outBuffer[1]);
        }

        // The squares were taken before the asin step. Example: a 0.5 rad field gives
        // canvasXSquared 0.0625; a component of 0.4 has square 0.16, so the result is |asin(0.4)|
        // / 0.5, about 0.82.
        if (qx > canvasXSquared) {
            return MathHelper.fabs(outBuffer[0]) / canvasFieldOfView[0];

        } else if (qy > canvasYSquared) {
            return MathHelper.fabs(outBuffer[1]) / canvasFieldOfView[1];
        }

        return 0.0f;
    }

    /**
     * Removes the first occurrence of the value. indexOf turns the value into a position, so
     * remove takes the int overload that removes by position.
     */
    private void removeObjectIndexFromList(int objectIndex, ArrayList<Integer> list) {
        if (list.size() == 0) {
            return;
        }

        if (list.contains(objectIndex)) {

            list.remove(list.indexOf(objectIndex));
        }
    }
	
	/**
	 * Per-frame pipeline; its order matters. The special screen, sleep and info text can end the
	 * frame early. Then SkyCalc is recalculated, quiz mode and zoom-to-object may take over,
	 * objects are drawn while the center candidates and distances are collected, and only then are
	 * the center, alignment, info frame and zoom label handled.
	 */
	private void draw()
	{
		if (specialIsOn) {
			clearScreen();
			return;
		}
		if (sleep) return;
		
		clearScreen();
		if (AppSettings.getPreferenceBool(Constants.kShowCompassDebugInfo_preference)) {
			drawCompassTestGraphics();
		}
		// An info text replaces the whole sky for infoTextStayCycles frames; after that it is
		// cleared and normal drawing resumes.
		if (!UtilHelper.isBlank(infoTextText)) {
			infoTextStayCounter++;
			if (infoTextStayCounter <= infoTextStayCycles) {
				drawInfoText();
				return;
			} else {
				infoTextText = "";
			}
		}
		
		centerObjectCandidates  = new ArrayList<>();
		cycleCounter++;
		if (cycleCounter == Long.MAX_VALUE)
			cycleCounter = 0;
		
		_busy = true;
		
		// Must run before the SkyCalc arrays and counts below are read, since they belong to this
		// frame.
		SkyCalc.calculatePositions();
		
		totalObjectCount = 0;
		
		// Any running zoom animation asks the delegate for a readable brightness; the screen is
		// dimmed again once none runs.
		int zoom = (zoomToObjectState != Constants.kZoomToObjectPhaseStop || zoomInfoFrameState != Constants.kZoomInfoFramePhaseStop || zoomLabelState != Constants.kZoomLabelPhaseStop) ? 1 : 0;
		if (zoom != 0 && !isScreenBrightened && delegate != null) {
			isScreenBrightened = true;
			delegate.onSetMinimumScreenBrightnessForReadability();
		}
		else if (zoom == 0 && isScreenBrightened && delegate != null) {
			isScreenBrightened = false;
			delegate.onDimScreenBrightness();
		}
		
		calibrationObjectCount = AstroDataLoader.calibrationObjectCount;
		calibrationObjectList = AstroDataLoader.calibrationObjectDataList;
		calibrationObjectAmbiguityList = AstroDataLoader.calibrationObjectAmbiguityList;
		
		int[] issObjectList = SkyCalc.satelliteCalcDataList;
		calcIndexOfObjectIndex = SkyCalc.calcIndexOfObjectIndex;
		objectCalcData = SkyCalc.objectCalcData;
		
		int[] starList = SkyCalc.starCalcDataList;
		int[] planetList = SkyCalc.planetCalcDataList;
		int[] cometList = SkyCalc.cometCalcDataList;
		int[] objectList = SkyCalc.skyObjectCalcDataList;
		int[] constellationList = SkyCalc.constellationCalcDataList;
		int[] searchCalcObjectList = SkyCalc.searchCalcObjectList;
		
		objectIndexOfCalcIndex = SkyCalc.objectIndexOfCalcIndex;
		
		int constellationCount = SkyCalc.constellationCalcCount;
		int starCount = SkyCalc.starCalcCount;
		int objectCount = SkyCalc.skyObjectCalcCount;
		int planetCount = SkyCalc.planetCalcCount;
		int cometCount = SkyCalc.cometCalcCount;
		int ISSCount = SkyCalc.satelliteCalcCount;
		int searchObjectCount = SkyCalc.searchCalcCount;
		
		// Fetched every frame; all projections below use this matrix.
		rotationMatrixE2Canvas = Orientation.getRotationMatrixE2CA_Corrected();
		
		// quiz mode
		if (activeMode == Constants.kModeQuiz) {
			orientation.clearAlignmentPosition();
		
			updateZoomLabel();
			if (zoomLabelState == Constants.kZoomLabelPhaseStop) {
				if (quizIndex >= 0) {
					int constellationIndex = quizConstellations[quizIndex];
					short searchCalcIndex = calcIndexOfObjectIndex[constellationIndex];
					if (searchCalcIndex > 0) {
						drawConstellationWithCalcIndex(searchCalcIndex, true, false, true);
					}
					if (orientation.getPositionHoldTime() > Constants.kQuizHoldTimeSeconds) {
						checkQuizStatus();
					}
				} else {
					// With no open question, a new one is picked unless uninterruptible audio
					// other than the quiz introduction is playing.
					if (doNotInterruptAudio == false ||
							UtilHelper.compare(audioManager.getInfoFilename(), Constants.kQuizIntroductionFilename)) {
						initQuizConstellation();//get new quiz-index
						orientation.resetPositionHoldTime();
					}
				}
			}
					
			_busy = false;
			return;
		}
		
		// While zooming to an object, a zoom label is drawn 110 normalized pixels above the
		// center, divided by the pixel factor to turn it into an angle.
		if (zoomToObjectState != Constants.kZoomToObjectPhaseStop) {
			float pixelNormFactor = ScreenScaler.getPixelNormFactor();
			String text = String.format(
					Locale.getDefault(),
					"Zoom: %dx",
					(int)zoomToObjectZoomFactor
			);
			drawText(
					text,
					0,
					110.0f * pixelNormFactor / canvasPixelFactorY,
					1.0f,
					textLabelFontSize,
					textColor
			);
			
			if (zoomToObjectState == Constants.kZoomToObjectPhaseForward) {
				zoomToObject();
			}
			else if (zoomToObjectState == Constants.kZoomToObjectPhaseBackward) {
				unZoomFromObject();
			}
			else if (zoomToObjectState == Constants.kZoomToObjectPhaseFinished || zoomToObjectState == Constants.kZoomToObjectPhaseFinishedAudio) {
				
				if (zoomToObjectStayCounter > 0)
					zoomToObjectStayCounter--;
				
				// Zooms back out once the stay counter is used up and the audio has ended; until
				// then only the object's image is drawn and the frame ends here.
				if (zoomToObjectStayCounter <= 0 && zoomToObjectState == Constants.kZoomToObjectPhaseFinishedAudio) {
					startUnZoomFromObject();
				}
				else
				{
					String name = AstroDataLoader.getObjectImageName(zoomObject);
					drawThumbImage(
							0.0f,
							0.0f,
							0.0f,
							name,
							(int)(canvasSize[0]*Constants.kZoomImageScaleFactor)
					);
					_busy = false;
					return;
				}
			}
		}
		
		if (selectionDisableTimeCounter > 0) {
			selectionDisableTimeCounter--;
		}
		
		// Per-frame values that the drawing methods below update, so they must be reset before any
		// object is drawn.
		minBrightObjectDistance = 999999;
		stereoBrightStarCount = 0;
		isMythologyImageDisplayed = false;
		alignmentObject = 0;
		minAlignmentObjectDistance = 9999999.0f;
		
		int drawObject;
		if (showSatellites) {
			for (drawObject = 0; drawObject < ISSCount; drawObject++) {
				int calcIndex = issObjectList[drawObject];
				drawAstroObjectWithCalcIndex(calcIndex, showSatelliteName);
			}
		}
		else if (SkyCalc.isISSVisible) {
			// The ISS alert fires at most once every 30 minutes (1,800,000 ms), using a time stamp
			// kept in the settings. It plays a sound, shows a label and starts a search for the
			// ISS.
			if (showISSAlert==false && activeMode != Constants.kModeCalibration) {
				showISSAlert = true;
				long issWarningTimeStamp = AppSettings.getSettingLong(
						Constants.kLastISSWarningTimeStamp);
				long dt = System.currentTimeMillis() - issWarningTimeStamp;
				if (dt > 30*60*1000) {
					AppSettings.setSettingLong(
							System.currentTimeMillis(),
							Constants.kLastISSWarningTimeStamp
					);
					audioManager.playSound("bloopUp.mp3");
					showZoomLabelWithText(
							AstroDataLoader.getLocalizedString("ISS-ABOVE"),
							0,0);
					setSearchObject(SkyCalc.issObjectIndex);
				}
			}
		}
		else {
			// Once the ISS is no longer visible, an earlier alert's search entry is removed and
			// the search ends.
			if(showISSAlert) {
				removeObjectIndexFromList(SkyCalc.issObjectIndex, this.searchObjectList);
				_searchObject = 0;
			}
			showISSAlert = false;
		}
		
		if (showMeteors) {
			if (meteor == null) {
				// Meteors start from the position of the constellation with key "PER"; when
				// drawMeteor reports the meteor finished, a new one is created on the next frame.
				int meteorRadiant = AstroDataLoader.getObjectIndexForConstellationWithKey("PER");
				if (meteorRadiant > 0) {
					drawObject = meteorRadiant * NO_OF_FIELDS_FLOAT;
					float x = objectFloatData[drawObject];
					float y = objectFloatData[drawObject + 1];
					float z = objectFloatData[drawObject + 2];
					float[] radiant = {x, y, z};
					createMeteor(radiant);
				}
			}
			else {
				if (drawMeteor(meteor) == false) {
					meteor = null;
				}
			}
		}

		if (showPlanets) {
			for (drawObject = 0; drawObject < planetCount; drawObject++) {
				int calcIndex = planetList[drawObject];
				drawAstroObjectWithCalcIndex(calcIndex, showPlanetName);
			}
		}

		if (showComets) {
			for (drawObject = 0; drawObject < cometCount; drawObject++) {
				int calcIndex = cometList[drawObject];
				drawAstroObjectWithCalcIndex(calcIndex, showCometName);
			}
		}

		if (showStars) {
			for (drawObject = 0; drawObject < starCount; drawObject++) {
				int calcIndex = starList[drawObject];
				float mag = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 4];
				// Stars at or fainter than kStarDrawAsPointMagnitude are drawn as bare points,
				// without the visibility test, center candidacy or labels.
				if (mag < Constants.kStarDrawAsPointMagnitude) {
					drawStarWithCalcIndex(calcIndex, showStarName);
				}
				else {
					float x = objectCalcData[calcIndex * NO_OF_CALC_FIELDS];
					float y = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 1];
					drawSimplePoint(x, y);
				}
			}
		}

		if (showSkyObjects) {
			for (drawObject = 0; drawObject < objectCount; drawObject++) {
				int calcIndex = objectList[drawObject];
				drawAstroObjectWithCalcIndex(calcIndex, showSkyObjectName);
			}
		}
		
		// fade is true when the device moves faster than slow, no zoom runs and the view is not
		// held; it dims constellation lines and hides their names. It is always off while the sun
		// is above the horizon.
		boolean zoomedInAndfast =
				(orientation.getMoveStatus() <= Constants.kMoveStatusHold && zoom == 0) ? true : false;
		
		boolean fade =
				(orientation.getMoveStatus() > Constants.kMoveStatusSlow && zoomToObjectState == Constants.kZoomToObjectPhaseStop && !zoomedInAndfast) ? true : false;
		if (Orientation.isEquatorialPositionAboveHorizon(
				AstroDataLoader.sunPosition)) {
			fade = false;
		}
		
		if (showConstellations) {
			for (drawObject = 0; drawObject < constellationCount; drawObject++) {
				int calcIndex = constellationList[drawObject];
				drawConstellationWithCalcIndex(
											calcIndex,
											showConstellationName, fade, false);
			}
		}
		
		//Draw search objects
		if (searchObjectCount > 0) {
			for (drawObject = 0; drawObject < searchObjectCount; drawObject++) {
				int calcIndex = searchCalcObjectList[drawObject];
				int objectIndex = objectIndexOfCalcIndex[calcIndex];
				if (AstroDataLoader.isStar(objectIndex)) {
					drawStarWithCalcIndex(calcIndex, true);
				}
				else if (AstroDataLoader.isConstellation(objectIndex)) {
					drawConstellationWithCalcIndex(calcIndex, true, false, false);
				}
				else {
					drawAstroObjectWithCalcIndex(calcIndex, true);
				}
			}
		}
		
		//Draw search arrows
		if (_searchObject > 0 && !searchObjectFound) {
			
			drawObject = _searchObject * NO_OF_FIELDS_FLOAT;
			tmpVec3[0] = objectFloatData[drawObject];
			tmpVec3[1] = objectFloatData[drawObject + 1];
			tmpVec3[2] = objectFloatData[drawObject + 2];
			
			// The raw projection is used here, without the asin step or the behind-viewer test of
			// getPositionForEquatorialCoordinates.
			calculateCanvasPosition(tmpVec3, searchPointPosition);
			
			float xp = searchPointPosition[0] * canvasPixelFactorX;
			float yp = searchPointPosition[1] * canvasPixelFactorY;
			// When the target lies beyond half the canvas width on either axis, a circle at the
			// center and a shortened line point toward it; otherwise a line leads from the center
			// to a small circle on the target.
			if (MathHelper.fabs(xp) > canvasBorderRadiusInPoints ||
					MathHelper.fabs(yp) > canvasBorderRadiusInPoints) {
				drawCircle(0, 0, 0, MathHelper.toRadians(10), true,
							colorHelper.yellowColor, 1.0f);
				drawLineShort(0,0,0,
								searchPointPosition[0], searchPointPosition[1],0,
								colorHelper.yellowColor, 1.0f, 1.0f);
			}
			else {
				drawLine(0, 0,0,
						searchPointPosition[0], searchPointPosition[1],0,
						colorHelper.yellowColor, 1.0f, 1.0f);
				drawCircle(searchPointPosition[0], searchPointPosition[1],
						0, MathHelper.toRadians(4), true,
						colorHelper.yellowColor, 1.0f);
			}
		}
		
		if (showHorizontalGrid || debug)
			drawHorizontalGrid();

		if (showEquatorialGrid || debug)
			drawEquatorialGrid();

		// Turns this frame's star distance mean and spread into the depth mapping used on the next
		// frame. A range of 1 or less gives slope 0, which puts every star at depth 0.
		minBrightStarDistance = stereoBrightStarMedian - stereoBrightStarVariation;
		maxBrightStarDistance = stereoBrightStarMedian + stereoBrightStarVariation;
		if(maxBrightStarDistance - minBrightStarDistance > 1) {
			stereoSlope = -0.99f/(maxBrightStarDistance - minBrightStarDistance);
		}
		else {
			stereoSlope = 0.00f;
		}
		stereoStart = 1-stereoSlope*minBrightStarDistance;
		// The center and alignment checks come after all drawing, because they need the candidates
		// and distances collected above.
		if (lockPointOfViewToObject == false) {
			checkCenterObject();
			if (activeMode != Constants.kModeStarmap)
				checkAlignment();
		}
		
		if (zoomInfoFrameState == Constants.kZoomInfoFramePhaseForward) {
			zoomObjectInfoFrame();
		}
		else if (zoomInfoFrameState == Constants.kZoomInfoFramePhaseBackward) {
			unZoomObjectInfoFrame();
		}
		else if (zoomInfoFrameState == Constants.kZoomInfoFramePhaseZoomed) {
			// A fully zoomed info frame is redrawn each frame on each active eye.
			if (leftEye)
				infoFrameLeft.draw(mCanvas);
			if (rightEye)
				infoFrameRight.draw(mCanvas);
		}
		
		// Updated last, so the zoom label is drawn on top of everything.
		updateZoomLabel();
		
		_busy = false;
	}

	/**
	 * Returns false without drawing when either squared angle is beyond the canvas; otherwise
	 * draws the star from its calc record and returns true.
	 */
	private boolean drawStarWithCalcIndex(int calcIndex, boolean showName) {
		float xSquared = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 2];
		float ySquared = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 3];
		if (xSquared > canvasXSquared || ySquared > canvasYSquared) {
			return false;
		}
		float distSq = xSquared+ySquared;
		int objectIndex = objectIndexOfCalcIndex[calcIndex];
		float mag = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 4];
		float x = objectCalcData[calcIndex * NO_OF_CALC_FIELDS];
		float y = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 1];
		float score = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 7];
		// Still draws the star after logging, using object 0's catalog data.
		if (objectIndex == 0) {
			Rlog.d(TAG, String.format(
					Locale.getDefault(),
					"WARNING drawStarWithCalcIndex objectIndex is 0 for calcIndexOfObjectIndex %d",
					calcIndex
			));
		}
		drawStar(objectIndex, x, y, distSq, score, mag, showName);
		return true;
	}

	/**
	 * Faint stars become points. Brighter stars update the nearest-bright distance, the center
	 * candidates and the alignment candidate, are painted, get a green ring when valid for
	 * calibration, and get their trivial name 2 degrees below them when names are on or in
	 * calibration.
	 */
	private void drawStar(int objectIndex, float x, float y, float distSq, float score, float mag, boolean showName) {
		float distance;
		
		if (mag > Constants.kStarDrawAsPointMagnitude) {
			drawSimplePoint(x, y);
			totalObjectCount++;
			return;
		}
		
		distance = objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + FIELD_IDX_DIST];
		
		if (mag < 4 && (distSq < minBrightObjectDistance)) {
			minBrightObjectDistance = distSq;
		}
		
		if (distSq < Constants.kCenterCircleRadiusRAD2) {
			centerObjectCandidates .add(objectIndex);
		}
		
		// Lowest score wins. In calibration only valid calibration objects may become the
		// alignment object.
		if (mag < Constants.kAlignmentStarsMagnitudeLimit && score < minAlignmentObjectDistance) {
			if (activeMode != Constants.kModeCalibration
					|| isValidCalibrationObject(objectIndex)) {
				minAlignmentObjectDistance = score;
				alignmentObject = objectIndex;
			}
		}
		
		totalObjectCount++;
		
		paintStar(x, y, "A", mag, distance);
		
		if (activeMode == Constants.kModeCalibration && isValidCalibrationObject(objectIndex)) {
			markObjectWithCircle(objectIndex, colorHelper.greenColor);
		}
		else if (!showName)
			return;
		
		String name = AstroDataLoader.getLocalizedTrivialName(objectIndex);
		if (!UtilHelper.isBlank(name)) {
			drawText(
					name,
					x, y - MathHelper.toRadians(2.0f), 1.0f,
					textLabelFontSize,
					textColor
			);
		}
	}

	/**
	 * Disc size is max(1, round(norm * 1.5 * (5.5 - mag))) pixels: magnitude 1 at norm 1 gives 7
	 * px, magnitude 5 gives 1 px, which draws a point. Opacity is alphaStars, raised 1.5 times (at
	 * most 1) while the device moves fast.
	 */
	private void paintStar(float x, float y, String kind, float mag, float dist) {
		float brightness = alphaStars;
		
		if (orientation.getMoveStatus() > Constants.kMoveStatusSlow) {
			brightness = MathHelper.MIN(1, brightness * 1.5f);
		}
		
		starColor = colorHelper.whiteColor;
		
		float scale = ScreenScaler.getPixelNormFactor();
		float size = MathHelper.MAX(1.0f, MathHelper.round(scale * 1.5f * (5.5 - mag)));
		float elongation = 0;
		
		// stereo mode
		if (activeMode == Constants.kMode3D) {
			if (stereoBrightStarCount > 0) {
				// Running mean: (mean * n + d) / (n + 1). For example, a mean of 20 over 2 stars
				// and a new distance of 50 give 30.
				stereoBrightStarMedian = (stereoBrightStarMedian * stereoBrightStarCount + dist) / (stereoBrightStarCount + 1);
			} else {
				stereoBrightStarMedian = dist;
			}
			stereoBrightStarCount++;
			if (stereoBrightStarCount == 1) {
				stereoBrightStarVariation = 0;
			} else if (stereoBrightStarCount == 2) {
				// For two stars the spread is |d2 - d1| / 2: distances 10 and 30 give a mean of 20
				// and a spread of 10.
				float _diff = dist - stereoBrightStarMedian;
				_diff = _diff * _diff * 2;
				stereoBrightStarVariation = MathHelper.sqrtf(_diff / stereoBrightStarCount);
			} else if (stereoBrightStarCount > 1) {
				// From the third star on, spread = sqrt(spread^2 + (d - mean)^2 / n).
				float _diff = dist-stereoBrightStarMedian;
				_diff = _diff * _diff;
				_diff /= stereoBrightStarCount;
				stereoBrightStarVariation = stereoBrightStarVariation * stereoBrightStarVariation + _diff;
				stereoBrightStarVariation=  MathHelper.sqrtf(stereoBrightStarVariation);
			}
			float factor = stereoSlope;
			if (factor != 0) {
				// Depth factor clamped to 0..1; with slope 0 every star gets depth 0.
				dist = MathHelper.MAX(0.0f, factor * dist + stereoStart);
				dist = MathHelper.MIN(1.0f, dist);
			}
			else {
				dist = 0;
			}
			// Stereo offset in pixels = preference * depth factor * realPixelFactorX; it is
			// applied to the non-dominant eye.
			elongation = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference);
			elongation *= dist;
			elongation *= realPixelFactorX;
		}
		
		if (size > 1) {
			drawFilledCircleWithPixelSize(x, y, elongation, size, starColor, brightness);
		}
		else
		{
			drawPoint(x, y, 0, starColor, brightness);
		}
	}

	private boolean drawConstellationWithCalcIndex(int calcIndex, boolean showName, boolean fade, boolean highLight) {
		float xSquared = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 2];
		float ySquared = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 3];
		// Constellations get 1.4 times the squared limits (about 18% wider angles), so their lines
		// and names appear before their center enters the canvas.
		if (xSquared > (canvasXSquared * 1.4)|| ySquared > (canvasYSquared*1.4)) {
			return false;
		}
		float distSq = xSquared+ySquared;
		int objectIndex = objectIndexOfCalcIndex[calcIndex];
		float x = objectCalcData[calcIndex * NO_OF_CALC_FIELDS];
		float y = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 1];
		
		drawConstellation(objectIndex, x, y, distSq, showName, fade, highLight);
		return true;
	}

    /**
     * Adds the constellation to the center candidates, draws up to 30 line pairs from
     * constellationStarsList (pairs with an index of 0 are skipped), then its name, and its
     * artwork when selected or close to the center.
     */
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

                    // In quiz mode the stars at both ends of each line are drawn as well, without
                    // names.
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

        // Art shows for the selected constellation, or when the squared distance is below
        // kMythologyDisplayRadiusDegrees2, if it has an image.
        if(showConstellationArt && ((selectedConstellation == constellationObjIndex) || objectDistanceSquared < Constants.kMythologyDisplayRadiusDegrees2)) {
	        String imageName = AstroDataLoader.getObjectImageName(constellationObjIndex);
	        if(!UtilHelper.isBlank(imageName))
	        	drawImageWithAlignmentPoints(imageName, AstroDataLoader.getConstellationImagePoints(constellationObjIndex), alphaConstellationArt);
		}

    }

    /**
     * Returns the localized name unless the Latin setting is on in expert mode. The Latin name
     * comes from the string key ID + "_LAT" and is also used when the localized name is blank.
     */
    private String getConstellationName(int constellationIndex){
        String constellationName = AstroDataLoader.getLocalizedObjectName(constellationIndex);
        // localized name unless the latin setting is on in mode 2
        boolean showConstellationNameLatin = AppSettings.getSettingBool(Constants.kShowConstellationNameLatin);
    	if(!showConstellationNameLatin || activeMode != Constants.kModeExpert) {
    		if(!UtilHelper.isBlank(constellationName))
    			return constellationName;
    	}
        // latin name, also used when there is no localized name
        String symbolKey = AstroDataLoader.getObjectID(constellationIndex)+"_LAT";
        return AstroDataLoader.getLocalizedString(symbolKey);
    } // getConstellationName

    /**
     * Draws one shortened line between two stars. Each end uses calc data when the star has it, or
     * is projected on the spot. The line is skipped when both ends are off the canvas or lie
     * within 1e-9 squared of each other. In 3D mode each end gets its own stereo offset, and ends
     * without calc data are also drawn as stars.
     */
    private void drawConnection(int starIndex1, int starIndex2, float constellationLineAlpha, boolean markAsValidConnection) {

        if (starIndex1 > 0 && starIndex2 > 0) {
            float s11, s12, s21, s22;
            boolean s1Invisible, s2Invisible;
            int colorToUse = 0;
            short calcIndexStar1 = calcIndexOfObjectIndex[starIndex1];
            // Without calc data the squares are computed from the fresh projection.
            if (calcIndexStar1 == 0) {
                getPositionForObject(starIndex1, tmpPos1);
                s11 = tmpPos1[0] * tmpPos1[0];
                s12 = tmpPos1[1] * tmpPos1[1];
            } else {
                int p = calcIndexStar1 * NO_OF_CALC_FIELDS;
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
                int p = calcIndexStar2 * NO_OF_CALC_FIELDS;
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
                    // Connections from checkCenterObject use the highlight color; table lines use
                    // the line color.
                    colorToUse = highlightColor;
                } else {
                    colorToUse = linesColor;
                }

                if (activeMode == Constants.kMode3D && this.stereoSlope != 0) {
                    float zDiff1 = this.objectFloatData[starIndex1 * NO_OF_FIELDS_FLOAT + FIELD_IDX_DIST];
                    float effZDiff1 = MathHelper.MIN(1, MathHelper.MAX(0, this.stereoSlope * zDiff1 + this.stereoStart));
                    zCoord1 = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference) * effZDiff1 * this.realPixelFactorX;

                    float zDiff2 = this.objectFloatData[starIndex2 * NO_OF_FIELDS_FLOAT + FIELD_IDX_DIST];
                    float effZDiff2 = MathHelper.MIN(1, MathHelper.MAX(0, this.stereoSlope * zDiff2 + this.stereoStart));
                    zCoord2 = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference) * effZDiff2 * this.realPixelFactorX;
                }

                drawLineShort(tmpPos1[0], tmpPos1[1], zCoord1, tmpPos2[0], tmpPos2[1], zCoord2, colorToUse, constellationLineAlpha, 1);

                if (calcIndexStar1 == 0) {
                    // Stars drawn here pass score 99 and names off; they have no calc data, so no
                    // other loop draws them.
                    drawStar(starIndex1, tmpPos1[0], tmpPos1[1], s11 + s12, 99, getObjectFloat(starIndex1, FIELD_IDX_MAG), false);
                }
                if (calcIndexStar2 == 0) {
                    drawStar(starIndex2, tmpPos2[0], tmpPos2[1], s21 + s22, 99, getObjectFloat(starIndex2, FIELD_IDX_MAG), false);
                }
            }
        }
    }

    /**
     * Fits constellation artwork onto the sky. Entries of the form "starKey:x-y" give image pixels
     * for stars. Each star that projects within 1.2 of the canvas pairs image and sky points. With
     * at least two pairs, a scale and a rotation are derived from the first two, and the image is
     * placed so its first point lands on its star.
     */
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
			    		int objectIndex = AstroDataLoader.getObjectIndexForStarWithKey(starName);
			    		if(objectIndex >= 0) {
				    		tmpVec3[0] = AstroDataLoader.objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT];
				    		tmpVec3[1] = AstroDataLoader.objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + 1];
				    		tmpVec3[2] = AstroDataLoader.objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + 2];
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

		    	// Radians per image pixel. For example, image points 100 px apart and stars 0.05
		    	// rad apart give 0.0005, so an 800 px wide image spans 0.4 rad.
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
		    	// The sign of the 2D cross product gives the direction of the rotation between the
		    	// image vector and the sky vector.
		    	float sign = tmpPos6[0] * tmpPos5[1] - tmpPos6[1] * tmpPos5[0];
		    	if(sign > 0)
		    		angle = -angle;
		    	float cosAngle2 = MathHelper.cosf(angle);
		    	float sinAngle = MathHelper.sinf(angle);
		    	float x = tmpPos1[0];
		    	float y = tmpPos1[1];
		    	tmpPos1[0] = x * cosAngle2 - y * sinAngle;
		    	tmpPos1[1] = x * sinAngle + y * cosAngle2;
                // The image center is the first star's sky position minus its rotated, scaled
                // image offset.
                tmpPos7[0] = tmpPos2[0] - tmpPos1[0];
                tmpPos7[1] = tmpPos2[1] - tmpPos1[1];
		        totalObjectCount++;
                drawMythologyImage(tmpPos7[0], tmpPos7[1], bitmap, tmpSize[0] * scaleFactor, tmpSize[1] * scaleFactor, false, -angle, alpha);
	    	}
		}
	}


    // returns true for on screen
    private boolean drawAstroObjectWithCalcIndex(int calcIndex, boolean isSelected) {
        // Same visibility test as for stars; returns true when the object was drawn.
        int baseIndex = calcIndex * NO_OF_CALC_FIELDS;
        float pixelDistanceSquaredX = objectCalcData[baseIndex + 2];
        float pixelDistanceSquaredY = objectCalcData[baseIndex + 3];
        if (!(pixelDistanceSquaredX > canvasXSquared || pixelDistanceSquaredY > canvasYSquared)) {
            drawAstroObject(objectIndexOfCalcIndex[calcIndex], objectCalcData[baseIndex], objectCalcData[baseIndex + 1], pixelDistanceSquaredX + pixelDistanceSquaredY, objectCalcData[baseIndex + 4], objectCalcData[baseIndex + 7], isSelected);
            return true;
        }
        return false;
    }

	/**
	 * Updates the center candidates, the nearest-bright distance and the alignment candidate, then
	 * draws an image, a symbol or a circle sized from the object's angular size. Labels appear for
	 * selected objects, the searched object and calibration objects.
	 */
	private void drawAstroObject(int objectIndex, float centerPixelX, float centerPixelY,
                                 float objectDistanceSquared, float magnitude, float score, boolean isSelected){
		
		char objectType = AstroDataLoader.objectTypeData[objectIndex];
		boolean showText = (objectIndex == _searchObject) || isSelected;
		if(objectDistanceSquared < Constants.kCenterCircleRadiusRAD2) {
            centerObjectCandidates.add(objectIndex);
        }
        // track the closest bright object
		if(magnitude < 4.0f && objectDistanceSquared < minBrightObjectDistance){
			minBrightObjectDistance = objectDistanceSquared;
        }
        if(magnitude < Constants.kAlignmentStarsMagnitudeLimit && score < minAlignmentObjectDistance) {
        	// must check first validity
        	if((this.activeMode != Constants.kModeCalibration) || isValidCalibrationObject(objectIndex)) {
                minAlignmentObjectDistance = score;
                alignmentObject = objectIndex;
            }
        }
        // size scaled by pi/10800 (arcminutes to radians)
        float objectSize = this.getObjectFloat(objectIndex, FIELD_IDX_FOV) * Constants.kDEGMIN2RAD;
        // The ratio equals the zoom factor, so objectSize * realPixelFactorX is the size in
        // current pixels. For example, 30 arc minutes (0.0087 rad) at zoom 2 with 1000 px/rad
        // gives about 17 px.
        float factor = canvasPixelFactorX / realPixelFactorX;
        objectSize *= factor;
        float zDiff = objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + FIELD_IDX_DIST];
        String imageName = UtilHelper.compare(AstroDataLoader.getObjectID(objectIndex), Constants.kMoon)
                ? AstroDataLoader.getObjectImageName(objectIndex)
                : AstroDataLoader.getObjectImageName(objectIndex);
        totalObjectCount++;
        float stereoEffect = 0;
        // stereo offset in mode 9
        if (this.activeMode == Constants.kMode3D && this.stereoSlope != 0) {
            float effZDiff = MathHelper.MIN(1, MathHelper.MAX(0, this.stereoSlope * zDiff + this.stereoStart));
            stereoEffect = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference) * effZDiff * this.realPixelFactorX;
        }
        // Objects smaller than kObjectCircleSize or without an image are drawn at that fixed size,
        // using their symbol, or a circle when there is no symbol.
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
        if( (this.activeMode == Constants.kModeCalibration) && isValidCalibrationObject(objectIndex)) {
            // mark this as a setting object (the objects representing a selection for calibration)
            markObjectWithCircle(objectIndex, colorHelper.greenColor);
            showText = true;
        }
        // drawing object name - first get name
        if(showText) {
            String name;
            // Type 'd' objects are labelled with their Messier designation when they have one,
            // else with their trivial name.
            if(objectType == 'd') {
                name = UtilHelper.isBlank(AstroDataLoader.getSkyObjectMessier(objectIndex)) ? AstroDataLoader.getLocalizedTrivialName(objectIndex) : AstroDataLoader.getSkyObjectMessier(objectIndex);
            }
            else
                name = AstroDataLoader.getLocalizedObjectName(objectIndex);

            drawText(name, centerPixelX, centerPixelY - MathHelper.toRadians(2), textLabelFontSize, paintLabelText);
        }
    }

    /**
     * Altitude circles every 10 degrees within 20 degrees of the view altitude, e.g. 20, 30, 40
     * and 50 degrees for a view altitude of 37. Each circle is sampled every 5 degrees of azimuth,
     * and consecutive visible samples are joined. At 80 degrees or more a 20 degree circle around
     * the zenith or nadir is drawn instead. Azimuth lines every 10 degrees span 30 degrees above
     * and below the view altitude, capped at ±80.
     */
    private void drawHorizontalGrid(){
        int gridStepping = 5;
        // get vector pointing to the center of our view in the horizontal system
        rotationMatrixH2E = Orientation.getRotationMatrixH2E();
        UtilHelper.convert2PolarV(Orientation.getViewPointHorizontalXYZ(), tmpPolar);
        float midAlt = MathHelper.toDegrees(tmpPolar[1]);
        tmpPos[0] = 0f;
        tmpPos[1] = 0f;
        // Starts at the view altitude rounded to tens, minus 20, and stops before plus 20, so four
        // circles are drawn.
        for (int h = MathHelper.round(midAlt / 10f) * 10 - 20; h < MathHelper.round(midAlt / 10f) * 10 + 20; h += 10) {
            if (h < 80) {
                boolean firstPass = true;
                for (float a = -180; a < 180; a += gridStepping) {
                    UtilHelper.convert2Rectangular(tmpPolar[0] + MathHelper.toRadians(a), MathHelper.toRadians(h), tmpHORXYZ);
                    // now convert back to equatorial
                    MatrixUtils.matrix3MultiplyVector3(rotationMatrixH2E, tmpHORXYZ, tmpEQXYZ);
                    float s = getPositionForEquatorialCoordinates(tmpEQXYZ, tmpPos1);
                    // Samples up to 1.3 are kept; the last kept sample is the start of the next
                    // segment.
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
            // A segment is drawn only when both ends are in front of the viewer.
            if(s1 < Constants.M_PI && s2 < Constants.M_PI) {
                drawLineSegment(tmpPos1[0], tmpPos1[1], 0, tmpPos2[0], tmpPos2[1], 0, gridColor, 1.0f);
            }
        }
    }


    /* drawEquatorialGrid */
    private void drawEquatorialGrid(){

        // Same layout as the horizontal grid in equatorial coordinates: declination circles
        // sampled every 5 degrees of right ascension around the view's own, and hour lines every
        // 10 degrees over ±30 degrees of declination. The pole circle uses the sign of the view
        // vector's z component.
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

            // Hour lines need both ends within 1.5 of the canvas, a looser limit than the
            // horizontal grid's front-of-viewer test.
            if (lowerPosition < 1.5 && higherPosition < 1.5){

                drawLineSegment(tmpPos1[0], tmpPos1[1], 0, tmpPos2[0], tmpPos2[1], 0, gridColor, 1);

            }

        }



    }



    /* markObjectWithCircle */
    private void markObjectWithCircle(int index, int markerInt){

        // Draws a 1.5 degree ring only when the object is fully inside the canvas (projection
        // result 0), at the unzoomed pixel scale.
        if(index > 0){


            int i = index * NO_OF_FIELDS_FLOAT;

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

        // The radius argument is a fraction of a full turn: 0.5 sweeps half a circle; the ring is
        // 3 degrees wide and appears only when the object is inside the canvas.
        if(index > 0){


            int i = index * NO_OF_FIELDS_FLOAT;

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




    /**
     * Maps angles to pixels per eye; for example, x = 0.01 rad at 2000 px/rad with a center of 512
     * gives 532. The non-dominant eye is shifted by pZ pixels, plus on the left and minus on the
     * right, and each eye draws only on its side of its border.
     */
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

    /**
     * Same mapping as drawPoint with the shared 3 px paint, no stereo shift and no alpha.
     */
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


    /**
     * Skips NaN input, zero-length lines and lines whose ends both lie beyond half the canvas
     * width. The stereo shift goes to the non-dominant eye, and each eye clips the line at its
     * border along y = slope * x + t. Example: (900, 100) to (1000, 200) with a border of 952 has
     * slope 1 and t = -800, so the end becomes (952, 152).
     */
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

    /**
     * Same as drawLine but without the off-canvas test, with the shared 1 px paint and no width
     * argument.
     */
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

            // Pixel shifts are divided by the pixel factor, so the direction is computed in
            // radians.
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

        // radialFit keeps markers at a fixed screen size while zoomed; otherwise they scale with
        // the zoom.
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

    /**
     * Draws an arc whose box side is halfArcWidthDegree times the pixel factor; callers pass
     * radians from toRadians. startAngle and endAngle are converted to degrees for Canvas.drawArc,
     * where endAngle acts as the sweep: PI draws half a circle clockwise from the 3 o'clock
     * position.
     */
    private void drawArc(float angleX, float angleY, float parallax, float startAngle, float endAngle, float halfArcWidthDegree, boolean adaptSize, int colorIndex, float alpha) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY)) {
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
            float posX = canvasCenterLeft[0] + canvasPixelFactorX * angleX + leftRef;

            if (posX < canvasBorderLeft) {
                rectF = new RectF(
                        (posX - (arcWidthPixel / 2)),
                        (canvasCenterLeft[1] + (canvasPixelFactorY * angleY) - (arcWidthPixel / 2)),
                        (posX + (arcWidthPixel / 2)),
                        (canvasCenterLeft[1] - (canvasPixelFactorY * angleY) + (arcWidthPixel / 2)));
                mCanvas.drawArc(rectF, MathHelper.toDegrees(startAngle), MathHelper.toDegrees(endAngle), false, paintArc);
            }
        }

        float rightRef = 0.0f;
        if (dominantEyeLeft) {
            rightRef = parallax;
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX) - rightRef ;

            if (posX > canvasBorderRight) {
                rectF = new RectF(
                        (posX - (arcWidthPixel / 2)),
                        (canvasCenterRight[1] + (canvasPixelFactorY * angleY) - (arcWidthPixel / 2)),
                        (posX + (arcWidthPixel / 2)),
                        (canvasCenterRight[1] - (canvasPixelFactorY * angleY) + (arcWidthPixel / 2)));
                mCanvas.drawArc(rectF, MathHelper.toDegrees(startAngle), MathHelper.toDegrees(endAngle), false, paintArc);
            }
        }
    }

    /**
     * circlePixelSize is a pixel diameter, not an angle, so stars keep their magnitude-based size
     * at any zoom.
     */
    private void drawFilledCircleWithPixelSize(float angleX, float angleY, float parallax, float circlePixelSize, int colorIndex, float alpha) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY)) {
            return;
        }

        paintFilledCircle.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        paintFilledCircle.setAlpha((int) (alpha * 255.0f));
        float leftRef = 0.0f;
        if (!dominantEyeLeft) {
            leftRef = parallax;
        }

        if (leftEye) {
            float posX = canvasCenterLeft[0] + canvasPixelFactorX * angleX + leftRef;

            if (posX < canvasBorderLeft) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterLeft[1] - (canvasPixelFactorY * angleY),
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
            float posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX) - rightRef;

            if (posX > canvasBorderRight) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterRight[1] - (angleY * canvasPixelFactorY),
                        circlePixelSize / 2,
                        paintFilledCircle
                );
            }
        }
    }

    /**
     * Draws only on the dominant eye's canvas, whatever leftEye and rightEye say; in 3D mode it
     * gives a single center mark.
     */
    private void drawCircleSingle(float angleX, float angleY, float circlePixelSize, boolean adaptSize, int colorIndex, float alpha) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY)) {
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
            float posX = canvasCenterLeft[0] + (canvasPixelFactorX * angleX);

            if (posX < canvasBorderLeft) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterLeft[1] - (angleY * canvasPixelFactorY),
                        circlePixelRadius / 2, paintCircle
                );
            }
        }

        if (!dominantEyeLeft) {
            float posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX);
            if (posX > canvasBorderRight) {
                mCanvas.drawCircle(
                        posX,
                        canvasCenterRight[1] - (angleY * canvasPixelFactorY),
                        circlePixelRadius / 2, paintCircle
                );
            }
        }
    }

    /**
     * Centers the text horizontally on the point, with its baseline textSize / 2 above it.
     * Left-eye text is drawn only if it ends before the left border, right-eye text only if it
     * starts after the right border.
     */
    private void drawText(String text, float angleX, float angleY, float alpha, float textSize, int colorIndex) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY) || UtilHelper.isBlank(text)) {
            return;
        }
        paintText.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        paintText.setAlpha((int) (alpha * 255.0f));
        paintText.setTextSize(textSize);
        final float lengthText = paintText.measureText(text);
        if (leftEye) {
            float posX = canvasCenterLeft[0] + (angleX * canvasPixelFactorX);

            if ((posX + (lengthText / 2)) < canvasBorderLeft) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterLeft[1] - (angleY * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX);

            if ((posX - (lengthText / 2)) > canvasBorderRight) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterRight[1] - (angleY * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }
    }

    /**
     * Like the other drawText, but with the caller's paint left unchanged and textHeight used for
     * the vertical offset.
     */
    private void drawText(String text, float angleX, float angleY, float textHeight, Paint paintFont) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY) || UtilHelper.isBlank(text)) {
            return;
        }
        final float lengthText = paintFont.measureText(text);

        if (leftEye) {
            float posX = canvasCenterLeft[0] + (angleX * canvasPixelFactorX);

            if ((posX + (lengthText / 2)) < canvasBorderLeft) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterLeft[1] - (angleY * canvasPixelFactorY) - (textHeight / 2),
                        paintFont
                );
            }
        }

        if (rightEye) {
            float posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX);

            if ((posX - (lengthText / 2)) > canvasBorderRight) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterRight[1] - (angleY * canvasPixelFactorY) - (textHeight / 2),
                        paintFont
                );
            }
        }
    }

    /**
     * Same layout as drawText, drawn on the dominant eye's canvas only.
     */
    private void drawTextSingle(String text, float angleX, float angleY, float alpha, float textSize, int colorIndex) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY) || UtilHelper.isBlank(text)) {
            return;
        }
        paintText.setColor(colorHelper.getColorObjectWithIndex(colorIndex));
        paintText.setAlpha((int) (alpha * 255.0f));
        paintText.setTextSize(textSize);
        final float lengthText = paintText.measureText(text);
        if (dominantEyeLeft) {
            float posX = canvasCenterLeft[0] + (angleX * canvasPixelFactorX);

            if ((posX + (lengthText / 2)) < canvasBorderLeft) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterLeft[1] - (angleY * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }

        if (!dominantEyeLeft) {
            float posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX);

            if ((posX - (lengthText / 2)) > canvasBorderRight) {
                mCanvas.drawText(
                        text,
                        posX - (lengthText / 2),
                        canvasCenterRight[1] - (angleY * canvasPixelFactorY) - (textSize / 2),
                        paintText
                );
            }
        }
    }

    /**
     * Draws a square bitmap centered on the point. Thumbnails are cached under the image name plus
     * pixel size, e.g. "TargetCross.png40", and created only when valid media files exist. Sizes
     * below 5 px are not drawn.
     */
    private void drawThumbImage(float angleX, float angleY, float parallax, String imageName, int imagePixelSize) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY) || imagePixelSize < 5) {
            return;
        }
        final String thumbKey = String.format(Locale.getDefault(), "%s%d", imageName, imagePixelSize);
        Bitmap drawImage = bitmapCache.getBitmapForKey(thumbKey);
        if (drawImage == null) {
            if (AppDelegate.hasValidMediafiles) {
                drawImage = bitmapCache.cacheImage(thumbKey, imageName, imagePixelSize);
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
            posX = canvasCenterLeft[0] + canvasPixelFactorX * angleX + refX;

            if (posX + (imagePixelSize * 0.5f) < canvasBorderLeft) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleY) - (imagePixelSize * 0.5f));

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
            posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX) - refX;

            if ((posX - (imagePixelSize * 0.5f)) > canvasBorderRight) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterRight[1] - (canvasPixelFactorY * angleY) - (imagePixelSize * 0.5f));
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

    /**
     * Gets the bitmap from bitmapCache.generateImage at the requested size on every call, with no
     * thumbnail key lookup; it is used for the object being zoomed.
     */
    private void drawImage(float angleX, float angleY, float parallax, String imageName, int imagePixelSize) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY)) {
            return;
        }
        Bitmap drawImage = null;
        if (AppDelegate.hasValidMediafiles) {
            drawImage = bitmapCache.generateImage(imageName, imagePixelSize);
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
            posX = canvasCenterLeft[0] + canvasPixelFactorX * angleX + refX;

            if (posX + (imagePixelSize * 0.5f) < canvasBorderLeft) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleY) - (imagePixelSize * 0.5f));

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
            posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX) - refX;

            if ((posX - (imagePixelSize * 0.5f)) > canvasBorderRight) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterRight[1] - (canvasPixelFactorY * angleY) - (imagePixelSize * 0.5f));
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

    /**
     * Same as drawThumbImage on the dominant eye's canvas only, without stereo shift or the
     * minimum size check.
     */
    private void drawThumbImageSingle(float angleX, float angleY, String imageName, int imagePixelSize) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY)) {
            return;
        }
        final String thumbKey = String.format(Locale.getDefault(), "%s%d", imageName, imagePixelSize);
        Bitmap drawImage = bitmapCache.getBitmapForKey(thumbKey);
        if (drawImage == null) {
            if (AppDelegate.hasValidMediafiles) {
                Rlog.d(TAG, String.format(Locale.getDefault(), "drawThumbImage -> CREATE NEW IMAGE %s", thumbKey));
                drawImage = bitmapCache.cacheImage(thumbKey, imageName, imagePixelSize);
            }
        }

        if (drawImage == null) {
            return;
        }
        float posX;
        if (dominantEyeLeft) {
            posX = canvasCenterLeft[0] + (canvasPixelFactorX * angleX);

            if (posX + (imagePixelSize * 0.5f) < canvasBorderLeft) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleY) - (imagePixelSize * 0.5f));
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
            posX = canvasCenterRight[0] + (angleX * canvasPixelFactorX);

            if ((posX - (imagePixelSize * 0.5f)) > canvasBorderRight) {
                tmpPosInt[0] = (int) (posX - (imagePixelSize * 0.5f));
                tmpPosInt[1] = (int) (canvasCenterRight[1] - (angleY * canvasPixelFactorY) - (imagePixelSize * 0.5f));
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

    /**
     * Width and height arrive as angles and become pixels at the zoomed scale, or the unzoomed one
     * when adaptSize is set. For a nonzero rotation the bitmap is rotated and enlarged by |sin| +
     * |cos|, e.g. 1.366 at 30 degrees, and the target rectangle grows by the same factor so the
     * rotated image fits.
     */
    private void drawMythologyImage(float angleX, float angleY, Bitmap bitmap, float imageWidth, float imageHeight, boolean adaptSize, float rotation, float alpha) {
        if (Float.isNaN(angleX) || Float.isNaN(angleY) || bitmap == null) {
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
        paintImage.setAlpha((int) (alpha * 255.0f));

        Bitmap drawImage = bitmap;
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
            tmpPosInt[0] = (int) (canvasCenterLeft[0] + (canvasPixelFactorX * angleX) - ((drawWidthRotated) * 0.5f));
            tmpPosInt[1] = (int) (canvasCenterLeft[1] - (canvasPixelFactorY * angleY) - ((drawHeightRotated) * 0.5f));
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
            tmpPosInt[0] = (int) (canvasCenterRight[0] + (canvasPixelFactorX * angleX) - ((drawWidthRotated) * 0.5f));
            tmpPosInt[1] = (int) (canvasCenterRight[1] - (canvasPixelFactorY * angleY) - ((drawHeightRotated) * 0.5f));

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

        // Notes that an artwork image was drawn; draw() resets this flag each frame.
        isMythologyImageDisplayed = true;
    }

    /**
     * In 3D mode the cross goes on the dominant eye only; otherwise it is drawn on each active
     * eye.
     */
    private void showTargetCrossPOV() {
        // show target cross at the center of the point of view
        if (activeMode == Constants.kMode3D) {
            drawThumbImageSingle(0, 0, "TargetCross.png", (int) (Constants.kTargetCrossSize * realPixelFactorX));
        } else {
            drawThumbImage(0, 0, 0, "TargetCross.png", (int) (Constants.kTargetCrossSize * realPixelFactorX));
        }
    }

    private void showTinyCirclePOV() {
        // mark the center of the point of view with a tiny green circle
        if (activeMode == Constants.kMode3D) {
            drawCircleSingle(0, 0, Constants.kTinyCircleSize, true, colorHelper.greenColor, 1.0f);
        } else {
            drawCircle(0, 0, 0, Constants.kTinyCircleSize, true, colorHelper.greenColor, 1.0f);
        }
    }

    /**
     * Closes any info frame first. If no zoom runs, it sets a target zoom at which the object
     * fills kZoomImageScaleFactor of the real field of view; for example, 0.96 rad * 0.5 / 0.0087
     * rad (30 arc minutes) gives about 55, and size 0 gives 100. If a zoom is already running, it
     * zooms back out instead.
     */
    private void initZoomToObject(int objectId) {
        if (zoomInfoFrameState > Constants.kZoomInfoFramePhaseStop) {
            startUnZoomObjectInfoFrame();
        }

        if (objectId > 0 && zoomToObjectState == Constants.kZoomToObjectPhaseStop) {
            this.zoomToObjectState = Constants.kZoomToObjectPhaseForward;
            this.zoomObject = objectId;
            this.zoomToObjectZoomFactor = _zoomFactor;
            // object size converted from arc minutes to radians
            float objSizeRadian = getObjectFloat(objectId, FIELD_IDX_FOV) * Constants.kDEGMIN2RAD;
            if (objSizeRadian != 0) {
                zoomToObjectFinalZoomFactor = realCanvasFieldOfView[0] * Constants.kZoomImageScaleFactor / objSizeRadian;
            } else {
                zoomToObjectFinalZoomFactor = 100f;
            }
            startZoomToObject(objectId);
        } else if (zoomToObjectState > Constants.kZoomToObjectPhaseStop) {
            startUnZoomFromObject();
        }
    }

    /**
     * Locks the view on the object so it stays centered while zooming.
     */
    private void startZoomToObject(int objectId){
        Rlog.d(TAG, "startZoomToObject");

        if(objectId <= 0) return;

        lockPointOfViewToObject(objectId);

        zoomObject = objectId;
        zoomToObjectState = Constants.kZoomToObjectPhaseForward;
    }

    /**
     * Each frame multiplies the zoom by (final - base)^kZoomToObjectSpeed, capped at the final
     * value. With base 1, final 55 and speed 0.05 the step is about 1.22, so about 20 frames. At
     * the end the object stays for kZoomToObjectStayTimeCycles frames and its audio starts.
     */
    private void zoomToObject() {
        if (zoomToObjectZoomFactor < zoomToObjectFinalZoomFactor) {
            zoomToObjectZoomFactor = zoomToObjectZoomFactor * MathHelper.pow(zoomToObjectFinalZoomFactor - _zoomFactor, Constants.kZoomToObjectSpeed);
            zoomToObjectZoomFactor = MathHelper.MIN(zoomToObjectZoomFactor, zoomToObjectFinalZoomFactor);
            setCanvasFieldOfView(zoomToObjectZoomFactor);
            return;
        }
        // zoomed in: keep the object for a while and play its audio
        zoomToObjectState = Constants.kZoomToObjectPhaseFinished;
        zoomToObjectStayCounter = Constants.kZoomToObjectStayTimeCycles;
        playAudioForObject(zoomObject);
    }

    /**
     * Only a running zoom can switch to zooming out; the stay counter is cleared so the zoom-out
     * is not held back.
     */
    private void startUnZoomFromObject() {
        if (zoomToObjectState > Constants.kZoomToObjectPhaseStop) {
            Rlog.d(TAG, "startUnZoomFromObject");
            zoomToObjectState = Constants.kZoomToObjectPhaseBackward;
            zoomToObjectStayCounter = 0L;
        }
    }

    /**
     * Divides by the same step as the zoom in until the base zoom is reached, then resets the zoom
     * state, disables selection for 50 frames, unlocks the view and clears the selected object.
     */
    private void unZoomFromObject() {
        if (zoomToObjectZoomFactor > _zoomFactor) {
            zoomToObjectZoomFactor = zoomToObjectZoomFactor / MathHelper.pow(zoomToObjectFinalZoomFactor - _zoomFactor, Constants.kZoomToObjectSpeed);
            zoomToObjectZoomFactor = MathHelper.MAX(zoomToObjectZoomFactor, _zoomFactor);
            Rlog.d(TAG, String.format(Locale.getDefault(), "unZoomFromObject with Zoom %3.3f", zoomToObjectZoomFactor));
            setCanvasFieldOfView(zoomToObjectZoomFactor);
            return;
        }
        Rlog.d(TAG, "unZoomFromObjectFinished");
        zoomObject = 0;
        zoomToObjectState = Constants.kZoomToObjectPhaseStop;
        zoomToObjectZoomFactor = _zoomFactor;
        selectionDisableTimeCounter = 50L;
        unlockPointOfView();
        unselectObject();
    }

    /**
     * Locks the view on the object, builds one info frame bitmap per eye, and starts the frame's
     * zoom-in. If guidance speech is running, it marks speechAdvancerIndex 2 and returns.
     */
    private void showInfoFrameForObject(int infoFrameObject) {
        if (infoFrameObject > 0) {
            this.infoFrameObject = infoFrameObject;
            // six float values per object
            int index = infoFrameObject * NO_OF_FIELDS_FLOAT;
            orientation.setLockPointEquatorialXYZ(objectFloatData[index], objectFloatData[index + 1], objectFloatData[index + 2], true);
            if (infoFrameLeft == null) {
                infoFrameLeft = new InfoFrame();
            }
            if (infoFrameRight == null) {
                infoFrameRight = new InfoFrame();
            }
            infoFrameLeft.initInfoFrame(this.infoFrameObject, true);
            infoFrameLeft.setAlpha(255);
            infoFrameRight.initInfoFrame(this.infoFrameObject, false);
            infoFrameRight.setAlpha(255);
            startZoomObjectInfoFrame();
            if (isGuidanceAudioOn && speechIsAvailable && speechHelper.isSpeaking()) {
                speechAdvancerIndex = 2;
                return;
            }
            startZoomObjectInfoFrame();
        }
    }

    /**
     * Starts only when no info frame and no object zoom are running. initInfoFrame leaves the
     * scale at exactly 1, which is reset here to 0.2 so the frame grows from small.
     */
    private void startZoomObjectInfoFrame() {
        if (zoomInfoFrameState == Constants.kZoomInfoFramePhaseStop && zoomToObjectState == Constants.kZoomToObjectPhaseStop) {
            if (delegate != null) {
                delegate.onDidCenterObject(true);
            }
            Rlog.d(TAG, "startZoomObjectInfoFrame");
            zoomInfoFrameState = Constants.kZoomInfoFramePhaseForward;
            if (infoFrameZoomFactor == 1.0F) {
                infoFrameZoomFactor = 0.2F;
                setInfoFrameSizeAndPosition();
            }
        }
    }

    /**
     * Multiplies the scale by kInfoFrameSpeed each frame, capped at 1, and switches to Zoomed once
     * it reaches 1; the frame is drawn at each step.
     */
    private void zoomObjectInfoFrame() {
        if (infoFrameZoomFactor < 1.0F) {
            infoFrameZoomFactor = infoFrameZoomFactor * Constants.kInfoFrameSpeed;
        } else {
            zoomInfoFrameState = Constants.kZoomInfoFramePhaseZoomed;
        }
        infoFrameZoomFactor = MathHelper.MIN(infoFrameZoomFactor, 1.0F);
        setInfoFrameSizeAndPosition();
    }

    /**
     * Unlocks the view and tells the delegate the object is no longer centered, even when no frame
     * was open.
     */
    private void startUnZoomObjectInfoFrame() {
        if (zoomInfoFrameState == Constants.kZoomInfoFramePhaseForward || zoomInfoFrameState == Constants.kZoomInfoFramePhaseZoomed) {
            Rlog.d(TAG, "startUnZoomObjectInfoFrame");
            zoomInfoFrameState = Constants.kZoomInfoFramePhaseBackward;
        }
        unlockPointOfView();
        if (delegate != null) {
            delegate.onDidCenterObject(false);
        }
    }

    /**
     * Shrinks by 5/6 per frame while the scale is 0.2 or more; from 1 this takes 9 frames, since
     * 0.833^9 is about 0.19. Then a found search ends and the frames are dropped.
     */
    private void unZoomObjectInfoFrame() {
        if (infoFrameZoomFactor >= 0.2) {
            infoFrameZoomFactor = infoFrameZoomFactor * 0.8333333F;
            setInfoFrameSizeAndPosition();
            return;
        }
        if (_searchObject > 0 && searchObjectFound) {
            _searchObject = 0;
            if (delegate != null) {
                delegate.onSetMenuState(true);
            }
        }
        clearInfoFrame();
    }

    private void clearInfoFrame() {
        zoomInfoFrameState = Constants.kZoomInfoFramePhaseStop;
        infoFrameObject = 0;
        infoFrameLeft = null;
        infoFrameRight = null;
    }

    /**
     * Draws the frames at the current infoFrameZoomFactor; InfoFrame.draw reads that scale itself.
     */
    private void setInfoFrameSizeAndPosition() {
        if (leftEye) {
            infoFrameLeft.draw(mCanvas);
        }
        if (rightEye) {
            infoFrameRight.draw(mCanvas);
        }
    }

    /**
     * Blank text is ignored. stayCycles of 0 means kInfoTextStayCycles, and the counter restarts,
     * so a new text shows for its full time.
     */
    public void showInfoTextWithText(String infoTextText, int stayCycles) {
        if (!UtilHelper.isBlank(infoTextText)) {
            this.infoTextText = infoTextText;
            if (stayCycles == 0) {
                infoTextStayCycles = Constants.kInfoTextStayCycles;
            } else {
                infoTextStayCycles = stayCycles;
            }
            infoTextStayCounter = 0L;
        }
    }

    private void drawInfoText() {
        // lines are separated by '|'
        String[] lines = infoTextText.split("\\x7C");
        for (int i = 0; i < lines.length; i++) {
            float fontSize = ScreenScaler.getPixelNormFactor() * 10.0F;
            drawText(lines[i], 0.0F, MathHelper.toRadians(1.0F - i * 2), 1.0F, fontSize * 1.5F, textColor);
        }
    }

    /**
     * A delay of 0 starts the label now; otherwise updateZoomLabel starts it after that many
     * frames. A stay of 0 means kZoomLabelStayCycles, and new text replaces the text of a label
     * already on screen.
     */
    public void showZoomLabelWithText(String zoomLabelText, int zoomLabelDelayCount, int stayCycles) {
        if (!UtilHelper.isBlank(zoomLabelText)) {
            this.zoomLabelText = zoomLabelText;
            if (zoomLabelDelayCount == 0) {
                activateZoomLabel();
            } else {
                this.zoomLabelDelayCount = zoomLabelDelayCount;
            }
            if (stayCycles == 0) {
                zoomLabelStayCycles = Constants.kZoomLabelStayCycles;
            } else {
                zoomLabelStayCycles = stayCycles;
            }
        }
    }

    private void activateZoomLabel() {
        if (!UtilHelper.isBlank(zoomLabelText)) {
            startZoomZoomLabel();
        }
    }

    /**
     * Starts at 1/8 scale only when no label is animating.
     */
    private void startZoomZoomLabel() {
        if (zoomLabelState == Constants.kZoomLabelPhaseStop) {
            Rlog.d(TAG, "startZoomZoomLabel");
            zoomLabelStayCounter = 0L;
            zoomLabelZoomFactor = 0.125F;
            setZoomLabelSizeAndPosition();
            zoomLabelState = Constants.kZoomLabelPhaseForward;
        }
    }

    // zoomLabelState: 1 = zooming in, 2 = showing, 3 = zooming out
    private void updateZoomLabel() {
        // A pending delay is counted down first, before any phase of the label runs.
        if (zoomLabelDelayCount > 0) {
            zoomLabelDelayCount--;
            if (zoomLabelDelayCount == 0) {
                activateZoomLabel();
            }
        } else if (zoomLabelState == Constants.kZoomLabelPhaseForward) {
            zoomZoomLabel();
        } else if (zoomLabelState == Constants.kZoomLabelPhaseZoomed) {
            zoomLabelStayCounter++;
            setZoomLabelSizeAndPosition();
            if (zoomLabelStayCounter > zoomLabelStayCycles) {
                zoomLabelStayCounter = 0L;
                startUnZoomZoomLabel();
            }
        } else if (zoomLabelState == Constants.kZoomLabelPhaseBackward) {
            unZoomZoomLabel();
        }
    }

    /**
     * Grows by kZoomLabelSpeed per frame up to 1, then switches to Zoomed and starts the stay
     * counter.
     */
    private void zoomZoomLabel() {
        if (zoomLabelZoomFactor < 1.0F) {
            zoomLabelZoomFactor = zoomLabelZoomFactor * Constants.kZoomLabelSpeed;
        } else {
            zoomLabelState = Constants.kZoomLabelPhaseZoomed;
            zoomLabelStayCounter = 0L;
        }
        zoomLabelZoomFactor = MathHelper.MIN(zoomLabelZoomFactor, 1.0F);
        setZoomLabelSizeAndPosition();
    }

    private void setZoomLabelSizeAndPosition() {
        if (!Float.isNaN(zoomLabelZoomFactor) && !UtilHelper.isBlank(zoomLabelText)) {
            float pixelNormFactor = ScreenScaler.getPixelNormFactor();
            // Font = max(5 norm px, scale * round(30 norm px)); at scale 0.125 and norm 1 this is
            // 5 px and at scale 1 it is 30 px.
            float fontSize = MathHelper.MAX(pixelNormFactor * 5.0F, zoomLabelZoomFactor * MathHelper.round(30.0F * pixelNormFactor));
            if (mCanvas != null) {
                // lines are separated by '|'
                String[] lines = zoomLabelText.split("\\x7C");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    paintText.setTextSize(fontSize);
                    float textWidth = paintText.measureText(line);
                    float lineFontSize = fontSize;
                    // shrink the font until the line fits into 80% of the canvas width
                    while (textWidth > canvasSize[0] * 0.8) {
                        lineFontSize = (float) (lineFontSize * 0.9);
                        paintText.setTextSize(lineFontSize);
                        textWidth = paintText.measureText(line);
                    }
                    // Lines are stacked around the center: line i sits at 0.5 * h * (n - 1) - h *
                    // i, so three lines go at h, 0 and -h, where h is 1.5 times the font size in
                    // radians.
                    float lineHeight = 1.5F * lineFontSize / canvasPixelFactorY;
                    drawText(line, 0.0F, 0.5F * lineHeight * (lines.length - 1) - lineHeight * i, 1.0F, lineFontSize, zoomLabelColor);
                }
            }
        }
    }

    private void startUnZoomZoomLabel() {
        if (zoomLabelState == Constants.kZoomLabelPhaseForward || zoomLabelState == Constants.kZoomLabelPhaseZoomed) {
            Rlog.d(TAG, "startUnZoomZoomLabel");
            zoomLabelState = Constants.kZoomLabelPhaseBackward;
        }
    }

    /**
     * Shrinks by 5/6 per frame until the scale falls below 1/8, then stops and drops the text.
     */
    private void unZoomZoomLabel() {
        if (zoomLabelZoomFactor >= 0.125F) {
            zoomLabelZoomFactor = zoomLabelZoomFactor * 0.8333333F;
        } else {
            zoomLabelState = Constants.kZoomLabelPhaseStop;
            zoomLabelText = null;
        }
        setZoomLabelSizeAndPosition();
    }

    /**
     * Unknown modes fall back to starter mode. Only the regular viewing modes are saved as the
     * last mode, and setEyes runs afterwards because its calibration rule reads activeMode.
     */
    public void setMode(int mode) {
        switch (mode) {
            case Constants.kModeDiscovery:
                activateDiscoveryMode();
                break;
            case Constants.kModeExpert:
                activateExpertMode();
                break;
            case Constants.kModeMythology:
                activateMythologyMode();
                break;
            case Constants.kModeDeepSky:
                activateDeepSkyMode();
                break;
            case Constants.kModeQuiz:
                activateQuizMode();
                break;
            case Constants.kMode3D:
                activate3DMode();
                break;
            case Constants.kModeStarmap:
                activateStarmapMode();
                break;
            case Constants.kModeCalibration:
                activateCalibrationMode();
                break;
            case Constants.kModeTest:
                activateTestMode();
                break;
            default:
                activateStarterMode();
                break;
        }
        // remember only the regular viewing modes
        if (mode == Constants.kModeStarter || mode == Constants.kModeDiscovery || mode == Constants.kModeMythology || mode == Constants.kModeDeepSky || mode == Constants.kMode3D || mode == Constants.kModeExpert) {
            AppSettings.setSettingInteger(mode, Constants.kSettingLastActiveMode);
        }
        setEyes();
    }

    public int getActiveMode() {
        return activeMode;
    }

    /**
     * Each activate method first calls resetDrawSkyViewParameters, which turns all display flags
     * off, and then turns on its own.
     */
    private void activateTestMode() {
        Rlog.d(TAG, "activateTestMode");
        activeMode = Constants.kModeTest;
        resetDrawSkyViewParameters();
        showStars = true;
        showPlanets = true;
        showSkyObjects = true;
    }

    private void activateStarmapMode() {
        Rlog.d(TAG, "activateStarmapMode");
        activeMode = Constants.kModeStarmap;
        resetDrawSkyViewParameters();
        orientation.resetCorrections();
        orientation.clearAlignmentPosition();
        showStars = true;
        showStarInfo = true;
        showConstellations = true;
        showConstellationName = true;
        showConstellationLines = true;
        showPlanets = true;
        showPlanetName = true;
        showSkyObjects = true;
        showSkyObjectName = true;
        showObjectInfo = true;
        showMeteors = false;
    }

    /**
     * Limits stars to magnitude 2.9, plays the intro the first time with object audio blocked,
     * clears the collected points, refreshes the calibration list and restarts the timers, so the
     * first frame's time step is small.
     */
    private void activateCalibrationMode() {
        Rlog.d(TAG, "activateCalibrationMode");
        activeMode = Constants.kModeCalibration;
        resetDrawSkyViewParameters();
        SkyCalc.starMagMax = 2.9F;
        if (!AppSettings.getSettingBool(Constants.kAltitudeCalibrationHelp)) {
            doNotInterruptAudio = false;
            if (useSpeechHelp) {
                if (speechHelper != null) {
                    speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_STAR_CALIBRATION_INTRO"), "SPEECH_STAR_CALIBRATION_INTRO");
                }
            } else {
                audioManager.playInfo(Constants.kAltitudeCalibrationFilename);
            }
            blockAudio = true;
        }
        calibrationModeSingleObject = 0;
        calibrationPointsCount = 0;
        calibrationPointsList = new ArrayList<>();
        AstroDataLoader.updateCalibrationList();
        orientation.beginAltitudeCalibration();
        objectCenterTime = 0.0F;
        updateTimeStamp.setTimeStamp();
        showStars = true;
        showPlanets = true;
    }

    /**
     * The mode label starts after a 3-frame delay.
     */
    private void activateStarterMode() {
        Rlog.d(TAG, "activateStarterMode");
        activeMode = Constants.kModeStarter;
        resetDrawSkyViewParameters();
        showStars = true;
        showConstellations = true;
        showConstellationName = true;
        showConstellationLines = true;
        showPlanets = true;
        showPlanetName = true;
        showInvisiblePlanets = true;
        showObjectInfo = true;
        // Meteors only during the days isPerseidTime accepts.
        showMeteors = isPerseidTime();
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("STARTER-MODE"), 3, 0);
    }

    private void activateDiscoveryMode() {
        Rlog.d(TAG, "activateDiscoveryMode");
        activeMode = Constants.kModeDiscovery;
        resetDrawSkyViewParameters();
        showStars = true;
        showStarInfo = true;
        showObjectInfo = true;
        showConstellations = true;
        showConstellationName = true;
        showConstellationLines = true;
        showPlanets = true;
        showPlanetName = true;
        showInvisiblePlanets = true;
        showMeteors = isPerseidTime();
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("DISCOVERY-MODE"), 3, 0);
    }

    private void activateExpertMode() {
        Rlog.d(TAG, "activateExpertMode");
        activeMode = Constants.kModeExpert;
        resetDrawSkyViewParameters();
        applyDrawParametersFromSettings();
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("EXPERT-MODE"), 3, 0);
    }

    private void activateMythologyMode() {
        Rlog.d(TAG, "activateMythologyMode");
        activeMode = Constants.kModeMythology;
        resetDrawSkyViewParameters();
        showStars = true;
        showConstellations = true;
        showConstellationArt = true;
        showConstellationName = true;
        showConstellationLines = true;
        // Lines at 60% of the preferred opacity so the artwork stands out.
        alphaConstellationLines = AppSettings.getPreferenceFloat(Constants.kAlphaConstellationLines_preference) * 0.6F;
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("MYTHOLOGY-MODE"), 3, 0);
    }

    private void activateDeepSkyMode() {
        Rlog.d(TAG, "activateDeepSkyMode");
        activeMode = Constants.kModeDeepSky;
        resetDrawSkyViewParameters();
        showStars = true;
        showStarInfo = true;
        showSkyObjects = true;
        showObjectInfo = true;
        showPlanets = true;
        showPlanetName = true;
        showInvisiblePlanets = true;
        showComets = true;
        showSpecials = true;
        showConstellations = true;
        showConstellationLines = true;
        // Stars at 70% and lines at 60% of their preferred opacity.
        alphaStars = AppSettings.getPreferenceFloat(Constants.kAlphaStars_preference) * 0.7F;
        alphaConstellationLines = AppSettings.getPreferenceFloat(Constants.kAlphaConstellationLines_preference) * 0.6F;
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("DEEP-SKY-MODE"), 3, 0);
    }

    private void activate3DMode() {
        Rlog.d(TAG, "activate3DMode");
        activeMode = Constants.kMode3D;
        resetDrawSkyViewParameters();
        showStars = true;
        showStarInfo = true;
        showPlanets = true;
        showSkyObjects = true;
        showObjectInfo = true;
        showConstellations = true;
        showConstellationLines = true;
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("3D-MODE"), 3, 0);
    }

    /**
     * Closes any info frame, builds the quiz from the constellations now above the horizon, and
     * plays the introduction the first time. It sets doNotInterruptAudio so draw() waits for it
     * before the first question.
     */
    private void activateQuizMode() {
        Rlog.d(TAG, "activateQuizMode");
        activeMode = Constants.kModeQuiz;
        resetDrawSkyViewParameters();
        showStars = true;
        clearInfoFrame();
        showConstellations = true;
        showConstellationLines = true;
        initQuizArrays();
        isFirstQuizConstellation = true;
        if (!AppSettings.getSettingBool(Constants.kQuizIntroductionHelp)) {
            doNotInterruptAudio = true;
            if (useSpeechHelp) {
                if (speechHelper != null) {
                    speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_QUIZ_INTRO"), "SPEECH_QUIZ_INTRO");
                }
            } else {
                audioManager.playInfo(Constants.kQuizIntroductionFilename);
            }
        }
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("QUIZ-MODE"), 3, 0);
    }

    /**
     * True from the 11th to the 13th of August on the device calendar; Calendar.MONTH counts from
     * 0, hence the +1.
     */
    private boolean isPerseidTime() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return (calendar.get(Calendar.MONTH) + 1) == 8 && day >= 11 && day <= 13;
    }

    /**
     * Clears the search list, which also empties SkyCalc's shared list, and turns every display
     * flag off. It stores kShowStarAll and kShowStarMag8 as false, reloads the unscaled opacities,
     * restores the star magnitude limit of 5.5 and unlocks the view.
     */
    private void resetDrawSkyViewParameters() {

        searchObjectList.clear();

        showStars = false;
        showStarName = false;
        showStarColor = false;
        showStarInfo = false;
        showInfoForAllStars = false;
        AppSettings.setSettingBool(false, Constants.kShowStarAll);
        showStarAll = false;
        AppSettings.setSettingBool(false, Constants.kShowStarMag8);

        showstarMag8 = false;

        showStarImageInInfo = false;

        showConstellations = false;
        showConstellationName = false;
        showConstellationNameLatin = false;
        showConstellationLines = false;
        showConstellationArt = false;

        showObjectInfo = false;
        showSkyObjects = false;
        showSkyObjectName = false;

        showHorizontalGrid = false;
        showEquatorialGrid = false;

        showPlanets = false;
        showPlanetName = false;
        showInvisiblePlanets = false;
        showComets = false;
        showCometName = false;
        showSatellites = false;
        showSatelliteName = false;
        showSpecials = false;
        showSpecialName = false;
        showMeteors = false;


        alphaStars = AppSettings.getPreferenceFloat(Constants.kAlphaStars_preference );
        alphaConstellationLines =
                AppSettings.getPreferenceFloat( Constants.kAlphaConstellationLines_preference );
        alphaConstellationArt =
                AppSettings.getPreferenceFloat( Constants.kAlphaMythology_preference );
        alphaDeepSky = AppSettings.getPreferenceFloat( Constants.kAlphaDeepSky_preference );
        alphaLabels = AppSettings.getPreferenceFloat( Constants.kAlphaLabels_preference );

        SkyCalc.starMagMax = 5.5f;

        orientation.unlockPointOfView();
        unlockPointOfView();
    }

    /**
     * Expert mode's flags all come from the stored settings; meteors need both the setting and the
     * Perseid days.
     */
    public void applyDrawParametersFromSettings() {

        // essential "context" parameters
        showStars = AppSettings.getSettingBool(Constants.kShowStars);
        showStarName = AppSettings.getSettingBool(Constants.kShowStarName);
        showStarColor = AppSettings.getSettingBool(Constants.kShowStarColor);
        showStarInfo = AppSettings.getSettingBool(Constants.kShowStarInfo);
        showInfoForAllStars = AppSettings.getSettingBool(Constants.kShowInfoForAllStars);
        showStarImageInInfo = AppSettings.getSettingBool(Constants.kShowStarImageInInfo);
        showstarMag8 = AppSettings.getSettingBool(Constants.kShowStarMag8);
        showStarAll = AppSettings.getSettingBool(Constants.kShowStarAll);
        starImageType = AppSettings.getSettingInteger(Constants.kStarImageType);

        showConstellations = AppSettings.getSettingBool(Constants.kShowConstellations);
        showConstellationName = AppSettings.getSettingBool(Constants.kShowConstellationName);
        showConstellationNameLatin = AppSettings.getSettingBool(Constants.kShowConstellationNameLatin);
        showConstellationLines = AppSettings.getSettingBool(Constants.kShowConstellationLines);
        showConstellationArt = AppSettings.getSettingBool(Constants.kShowConstellationArt);

        showObjectInfo = AppSettings.getSettingBool(Constants.kShowObjectInfo);

        showSkyObjects = AppSettings.getSettingBool(Constants.kShowSkyObjects);
        showSkyObjectName = AppSettings.getSettingBool(Constants.kShowSkyObjectName);
        showSkyObjectNGCAll = AppSettings.getSettingBool(Constants.kShowSkyObjectNGCALL);

        showPlanets = AppSettings.getSettingBool(Constants.kShowPlanets);
        showPlanetName = AppSettings.getSettingBool(Constants.kShowPlanetName);
        showInvisiblePlanets = AppSettings.getSettingBool(Constants.kShowInvisiblePlanets);
        showComets = AppSettings.getSettingBool(Constants.kShowComets);
        showCometName = AppSettings.getSettingBool(Constants.kShowCometName);
        showSatellites = AppSettings.getSettingBool(Constants.kShowSatellites);
        showSatelliteName = AppSettings.getSettingBool(Constants.kShowSatelliteName);
        showSpecials = AppSettings.getSettingBool(Constants.kShowSpecials);
        showSpecialName = AppSettings.getSettingBool(Constants.kShowSpecialName);

        showHorizontalGrid = AppSettings.getSettingBool(Constants.kShowHorizontalGrid);
        showEquatorialGrid = AppSettings.getSettingBool(Constants.kShowEquatorialGrid);

        // meteors are only shown if the meteor setting is active
        // and it is the time of the Perseid meteor shower
        showMeteors = (isPerseidTime() && AppSettings.getSettingBool(Constants.kMeteor_preference));

    }

    /**
     * Clears the solved flags and collects, in catalog order, the constellations whose position is
     * above the horizon right now, up to 88. quizIndex -1 lets draw() pick the first question.
     */
    public void initQuizArrays() {
        int i;
        int j;
        int idx;

        for (i=0; i < MAX_QUIZ_CONSTELLATIONS; i++) {
            solvedQuizConstellations[i] = 0; // prepare to try all constellations
        }
        quizConstellationCount = 0;
        quizSolvedCount = 0;

        for (j=0; j < AstroDataLoader.constellationDataList.length; j++) {

            idx = AstroDataLoader.constellationDataList[j] * NO_OF_FIELDS_FLOAT;
            tmpVec3[0] = objectFloatData[idx];
            tmpVec3[1] = objectFloatData[idx + 1];
            tmpVec3[2] = objectFloatData[idx + 2];
            // no quiz for constellations below horizon
            if (Orientation.isEquatorialPositionAboveHorizon(tmpVec3)) {
                if (quizConstellationCount < MAX_QUIZ_CONSTELLATIONS) {
                    quizConstellations[quizConstellationCount] = AstroDataLoader.constellationDataList[j];  //contains the constellation index
                    quizConstellationCount++;
                }
            }
        }
        quizIndex = -1;
    }

    /**
     * Picks a random unsolved slot, up to 2000 tries; with one unsolved slot in 88, failing all of
     * them is practically impossible. When all are solved, or none were above the horizon, it
     * shows the final message and the delegate rebuilds the quiz after 3000 ms.
     */
    private void initQuizConstellation() {
        int quizConstellationIndex;
        int constellationIdx;
        int tryCount = 0;

        Rlog.d(TAG,"initQuizConstellation");
        if (quizSolvedCount < quizConstellationCount) {
            quizIndex = -1;
            do {
                quizConstellationIndex = MathHelper.MAX(MathHelper.MIN(new Random().nextInt(quizConstellationCount), quizConstellationCount-1), 0);
                if (solvedQuizConstellations[quizConstellationIndex] == 0) {
                    quizIndex = quizConstellationIndex;
                }
                tryCount++;
            }
            while (quizIndex < 0 && tryCount < 2000);
            // All tries missed: the quiz ends and discovery mode starts.
            if (tryCount >= 2000) {  // no unsolved constellation found
                showZoomLabelWithText("END QUIZ MODE!", 0, 0);
                activateDiscoveryMode();
                cancelActions();
                quizIndex = -1;
                return;
            }
            if (quizIndex >= 0) {  // we found a constellation
                constellationIdx = quizConstellations[quizIndex];
                audioManager.playSound("bloopUp.mp3");
                // Locks the view on the quiz constellation, resets the hold timer and, at the easy
                // level, shows its name; answers are then blocked for 5000 ms.
                lockPointOfViewToObject(constellationIdx);
                quizFalseTrys = 0;
                orientation.resetPositionHoldTime();
                if (quizLevel == Constants.kQuizLevelEasy) {
                    showZoomLabelWithText(getConstellationName(constellationIdx), 0, 0);
                }
                if (delegate != null) {
                    blockQuizCheck = true;
                    delegate.onStartUnblockQuizCheckTimer(5000);
                }
            }
            return;
        }
        showZoomLabelWithText("YOU ARE A HERO!", 0, 0);
        quizIndex = -1;

        if (delegate != null) {
            delegate.onStartInitQuizArraysTimer(3000);
        }
    }

    public void unblockQuizCheck() {
        blockQuizCheck = false;
    }

    /**
     * Compares the magnetic/gravity yaw and pitch with the quiz constellation's azimuth and
     * altitude. They are 0 when it has no calc data. Within 0.6 rad azimuth and 0.1 rad altitude
     * the answer counts as correct.
     */
    private void checkQuizStatus () {
        int constellationIdx;
        short calcIndex;
        float centerObjectTargetAzi;
        float centerObjectTargetAlt;
        float deltaAzi;
        float deltaAlt;

        if (!blockQuizCheck) {

            if (quizIndex >= 0) {
                constellationIdx = quizConstellations[quizIndex];
                calcIndex = calcIndexOfObjectIndex[constellationIdx];
                if (calcIndex > 0 ) {  // object has calculated data

                    centerObjectTargetAzi = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 5];
                    centerObjectTargetAlt = objectCalcData[calcIndex * NO_OF_CALC_FIELDS + 6];
                } else {
                    centerObjectTargetAzi = 0.0f;
                    centerObjectTargetAlt = 0.0f;
                }
                deltaAzi = UtilHelper.deltaAzimuthRAD(Orientation.getYprMagGrav()[0], centerObjectTargetAzi);
                deltaAlt = Orientation.getYprMagGrav()[1] - centerObjectTargetAlt;
                if (MathHelper.fabs(deltaAzi) < 0.6f && MathHelper.fabs(deltaAlt) < 0.1) { // correct

                    showZoomLabelWithText(AstroDataLoader.getLocalizedString("CORRECT"), 0, 0);
                    audioManager.playSound("bloopDown.mp3");
                    if (!doNotInterruptAudio) {
                        if (useSpeechHelp) {
                            if (speechHelper != null) {
                                speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_QUIZ_SUCCESS"), "SPEECH_QUIZ_SUCCESS");
                            }
                        } else {
                            audioManager.playInfo(Constants.kQuizSuccessFilename);
                        }
                        doNotInterruptAudio = true;
                    }
                    // A correct answer marks the slot solved and clears quizIndex, so draw() asks
                    // the next question.
                    solvedQuizConstellations[quizIndex] = 1;
                    quizSolvedCount++;
                    quizIndex = -1;
                    return;

                } else { // wrong

                    showZoomLabelWithText(AstroDataLoader.getLocalizedString("WRONG"), 0, 0);
                    quizFalseTrys++;
                    // On the third wrong answer the question is dropped unsolved, so it can come
                    // up again. The first and second wrong answers only play hints, and only while
                    // isFirstQuizConstellation is set.
                    if (quizFalseTrys > 2) {
                        audioManager.playSound("Electric.mp3");
                        if (isFirstQuizConstellation) {
                            isFirstQuizConstellation = false;
                            if (!doNotInterruptAudio) {
                                if (useSpeechHelp) {
                                    if (speechHelper != null) {
                                        speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_QUIZ_FAILURE_LONG"), "SPEECH_QUIZ_FAILURE_LONG");
                                    }
                                } else {
                                    audioManager.playInfo(Constants.kQuizFailureFinalFilename);
                                }
                                doNotInterruptAudio = true;
                            }
                        } else {
                            if (!doNotInterruptAudio) {
                                if (useSpeechHelp) {
                                    if (speechHelper != null) {
                                        speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_QUIZ_FAILURE"), "SPEECH_QUIZ_FAILURE");
                                    }
                                } else {
                                    audioManager.playInfo(Constants.kQuizFailureFinal2Filename);
                                }
                                doNotInterruptAudio = true;
                            }
                        }
                        quizIndex = -1;
                    } else if (quizFalseTrys > 1) {
                        audioManager.playSound("Electric.mp3");
                        if (isFirstQuizConstellation) {
                            if (!doNotInterruptAudio) {
                                if (useSpeechHelp) {
                                    if (speechHelper != null) {
                                        speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_QUIZ_SECOND_TRY"), "SPEECH_QUIZ_SECOND_TRY");
                                    }
                                } else {
                                    audioManager.playInfo(Constants.kQuizFailure1Filename);
                                }
                                doNotInterruptAudio = true;
                            }
                        }
                    } else {
                        audioManager.playSound("Electric.mp3");
                        if (isFirstQuizConstellation) {
                            if (!doNotInterruptAudio) {
                                if (useSpeechHelp) {
                                    if (speechHelper != null) {
                                        speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_QUIZ_FIRST_TRY"), "SPEECH_QUIZ_FIRST_TRY");
                                    }
                                } else {
                                    audioManager.playInfo(Constants.kQuizFailure2Filename);
                                }
                                doNotInterruptAudio = true;
                            }
                        }
                    }
                }
                // After any wrong answer, checking pauses for 5000 ms.
                if (delegate != null) {
                    blockQuizCheck = true;
                    delegate.onStartUnblockQuizCheckTimer(5000);
                }
            }
        }
    }

    public void endSpecial() {
        zoomToObjectStayCounter = 0;
        specialIsOn = false;
    }

    private void createMeteor(float[] originEQ) {
        meteor = new MeteorObject(originEQ);
    }

    /**
     * Draws the segment from the meteor's position before advance() to the one after. Its gray
     * level is brightness * 255 and its width max(3 * brightness, 1) px. Returns false once the
     * meteor has no more steps.
     */
    private boolean drawMeteor(MeteorObject meteor) {
        if (meteor == null) {
            return false;
        }
        float[] t0EQ = meteor.getCurrentEQ();
        boolean moreToGo = meteor.advance();
        if (!moreToGo) {
            return false;
        }

        float[] tEQ = meteor.getCurrentEQ();

        getPositionForEquatorialCoordinates(t0EQ, tmpPos1);
        getPositionForEquatorialCoordinates(tEQ, tmpPos2);

        int white = (int) (meteor.getBrightness() * 255.0);
        float lineWidth = MathHelper.MAX(meteor.getBrightness() * 3f, 1f);

        colorHelper.setCustomColor(255, white, white, white);
        drawLine(
                tmpPos1[0], tmpPos1[1], 0f,
                tmpPos2[0], tmpPos2[1], 0f,
                colorHelper.customColor,
                1.0f,
                lineWidth
        );

        return true;
    }

    /**
     * A running zoom-to-object counts as media playing, so no new audio or zoom starts during it.
     */
    public boolean mediaIsPlaying() {
        return ((zoomToObjectState > Constants.kZoomToObjectPhaseStop) || audioManager.infoIsPlaying());
    }

    public boolean audioIsPlaying() {
        return (audioManager.infoIsPlaying());
    }

    /**
     * Lets a finished zoom zoom out, clears the selection so the same object can play again, and
     * clears the audio blocks. It marks the quiz intro or shake help as heard, plays the audio
     * held back by the shake help, and forwards the event to the delegate.
     */
    @Override
    public void onDidEndAudio(final String filename, String audioType, boolean completed) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "onDidEndAudio  filename %s  completed  %b", filename, completed));

        if (zoomToObjectState == Constants.kZoomToObjectPhaseFinished) {
            zoomToObjectState = Constants.kZoomToObjectPhaseFinishedAudio;
        }
        if (zoomToObjectStayCounter <= 0) {
            startUnZoomFromObject(); // must follow the setting of zoomToObjectState=3
        }
        selectedConstellation = 0;
        selectedObject = 0;

        doNotInterruptAudio = false;
        blockAudio = false;
        if (UtilHelper.compare(audioType, Constants.kAudioTypeInfo)) {
            if (UtilHelper.compare(filename, Constants.kQuizIntroductionFilename)) {
                AppSettings.setSettingBool(true, Constants.kQuizIntroductionHelp);
            }
            if (UtilHelper.compare(filename, Constants.kShakeHelpFilename)) {
                AppSettings.setSettingBool(true, Constants.kShakeHelp);
                int nextAudio = nextAudioObject;
                if (nextAudio > 0) {
                    playAudioForObject(nextAudio);
                }
            }
        }

        if (delegate != null) {
            delegate.onDidEndAudio(filename, audioType, completed);
        }
    }

    private float getObjectFloat(int object, int offset) {
        // Returns 0 for object indices of 0 or less and for offsets of 6 or more.
        if ((object > 0) && (offset < NO_OF_FIELDS_FLOAT)) {
            return objectFloatData[object * NO_OF_FIELDS_FLOAT + offset];
        } else {
            return 0f;
        }
    }

    private String getObjectFloatAsString(int object, int offset) {
        return UtilHelper.getStringFromFloat(getObjectFloat(object, offset));
    }

    /**
     * Ends a spoken sequence and lets draw() and the guidance tone run again.
     */
    private void stopSpeakSequence() {
        speechAdvancerIndex = 0;
        sleep = false;
        blockTone= false;
        if (speechIsAvailable && speechHelper != null) {
            speechHelper.stopSpeakSequence();
        }
    }

    private void speakInfo(final String info) {
        if (!UtilHelper.isBlank(info)) {
            Rlog.d(TAG, String.format(Locale.getDefault(),"Speak the Info %s", info));
            toneGenerator.stopTone();
            blockTone = true;

            if (speechIsAvailable && speechHelper != null) {
                speechHelper.speakInfo(info);
            }
        }
    }

    /**
     * Speaks only with guidance audio on, and drops the name if speech is already running.
     */
    private void speakName(final String name) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "speakName %s", name));

        if (isGuidanceAudioOn) {
            if (speechHelper != null && !speechHelper.isSpeaking()) {
                toneGenerator.stopTone();
                blockTone = true;

                if (speechIsAvailable && speechHelper != null) {
                    speechHelper.speakName(name);
                }
                lastSpeech = name;
            }
        }
    }

    /**
     * Like speakName, but passes the name to speakNameInterrupt even while speech is running.
     */
    private void speakNameInterrupt(final String name) {
        if (isGuidanceAudioOn) {
                toneGenerator.stopTone();
                blockTone = true;

                if (speechIsAvailable && speechHelper != null) {
                    speechHelper.speakNameInterrupt(name);
                }
                lastSpeech = name;
        }
    }


    /**
     * Splits the info text at newlines and speaks the first line. sleep is set, so draw() shows
     * only the black screen until speakNextItem reaches the end.
     */
    private void speakInfoFrameInfo(final String info) {
        if (!UtilHelper.isBlank(info)) {
            sleep = true;
            blockTone= true;

            speeches = info.split("\n");
            speakIndex = 0;
            speechAdvancerIndex = 1;
            speakName(speeches[speakIndex]);
        }
    }


    /**
     * Speaks the next line; after the last, it re-enables drawing and the tone and plays the
     * centered object's audio if it differs from the selected one.
     */
    private void speakNextItem() {
        speakIndex++;
        if (speakIndex < speeches.length) {
            speechAdvancerIndex = 1;
            speakName(speeches[speakIndex]);
        } else {
            blockTone = false;
            sleep = false;
            if (centerObject != selectedObject) {
                Rlog.d(TAG, String.format(Locale.getDefault(),"play audio for selected object %s", AstroDataLoader.getObjectID(centerObject)));
                selectedObject = centerObject;
                playAudioForObject(selectedObject);
            }
        }
    }


    /**
     * Clears doNotInterruptAudio and the advancer flag, stores that a one-time help was heard,
     * speaks the current quiz constellation's name after the quiz intro, and plays the audio held
     * back by the shake help.
     */
    @Override
    public void onDidFinishSpeechOfText(String msg, String key) {
        Rlog.d(TAG, String.format(Locale.getDefault(),"onDidFinishSpeechOfText %s", key));

        doNotInterruptAudio = false;
        if (speechAdvancerIndex == 1) {
            speechAdvancerIndex = 0;
        } else if (speechAdvancerIndex == 2) {
            speechAdvancerIndex = 0;
        }

        if (UtilHelper.compare(key, "SPEECH_QUIZ_INTRO")) {
            AppSettings.setSettingBool(true, Constants.kQuizIntroductionHelp);
            if (quizIndex >= 0) {
                speakName(getConstellationName(quizConstellations[quizIndex]));
            }
        }

        if (UtilHelper.compare(key, "SPEECH_SHAKE_CANCEL")) {
            AppSettings.setSettingBool(true, Constants.kShakeHelp);

            int nextAudio = nextAudioObject;
            if (nextAudio > 0) {
                playAudioForObject(nextAudio);
            }
        }

        if (UtilHelper.compare(key, "SPEECH_STAR_CALIBRATION_INTRO")) {
            AppSettings.setSettingBool( true, Constants.kAltitudeCalibrationHelp);
        }
    }


    /**
     * Object card drawn into an offscreen bitmap of infoFrameSize, then drawn onto mCanvas scaled
     * by infoFrameZoomFactor beside the eye center. One instance exists per eye.
     */
    class InfoFrame extends Drawable {
        private Bitmap bitmap;
        Canvas infoFrameCanvas;
        private boolean isLeft;

        /**
         * Layout, for a 160 px wide frame with an 80 px image: the title font is 20 px with its
         * baseline at 80 + 10 + 3 = 93, the divider at 106, and info lines of 16 px starting at
         * 131.2, each 24 px apart.
         */
        public void initInfoFrame(int objectIndex, boolean isLeftIn) {
            isLeft = isLeftIn;

            float pixelNormFactor = ScreenScaler.getPixelNormFactor();
            bitmap = Bitmap.createBitmap(infoFrameSize[0] , infoFrameSize[1], Bitmap.Config.RGB_565);
            infoFrameCanvas = new Canvas(bitmap);

            // Sets the shared scale to 1, which startZoomObjectInfoFrame looks for to restart the
            // zoom-in at 0.2.
            infoFrameZoomFactor = 1;

            infoFrameCanvas.drawColor(colorHelper.halfTransparentColor);

            Paint paint = new Paint();

            // image
            int size = (int)(Constants.kInfoFrameImageWidth * pixelNormFactor);
            if (!UtilHelper.isBlank(getObjectImageName(objectIndex))) {
                tmpRect.set(0, 0, size, size);
                // add a transparent fallback layer
                infoFrameCanvas.drawColor(colorHelper.transparentColor);
                if (AppDelegate.hasValidMediafiles) {
                    Bitmap image = bitmapCache.generateImage(getObjectImageName(objectIndex));
                    if (image != null) infoFrameCanvas.drawBitmap(image, null, tmpRect, paint);
                }
            }

            // font and text
            paint.setAntiAlias(true);
            float textSize = MathHelper.round(infoFrameSize[0] / 8.0f);
            String text = getObjectInfoTitle(objectIndex);
            paint.setTextSize(textSize);
            paint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.yellowColor));
            paint.setTextAlign(Paint.Align.LEFT);

            float titleY;

            titleY = 0;

            // the title is placed below the image area
            titleY += size + (textSize * 0.5f) + 3;

            infoFrameCanvas.drawText(text, 0, titleY, paint);

            // draw a small line to divide title and info
            paint.setStrokeWidth(ScreenScaler.getPixelNormFactor() * 2.0f);
            paint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.redColor));
            float lineY = titleY + (textSize * 0.5f + 3);
            // The red divider covers 70% of the frame width.
            infoFrameCanvas.drawLine(/*x0*/0, /*y0*/lineY, /*x1*/infoFrameSize[0] * 0.7f, /*y1*/lineY, paint);

            // draw info string
            paint.setAntiAlias(true);
            textSize = MathHelper.round(infoFrameSize[0] / 10.0f);
            String textStr = getObjectInfoString(objectIndex, false);
            paint.setTextSize(textSize);
            paint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.yellowColor));
            float infoY = (float)(lineY + (textSize * 1.2 + 3 + 3));

            //draw multiline String
            String textSplit[] = textStr.split("\\x0A");
            int i = 0;
            int lineCount = textSplit.length;
            while (i < lineCount) {
                infoFrameCanvas.drawText(textSplit[i], 0, infoY + (i * 1.5f) * textSize, paint);
                i++;
            }
        }

        /**
         * Draws into mCanvas, the canvas of the current onDraw, at about 70% opacity (alpha 178).
         * The frame is vertically centered on the eye center and offset to the right by a fraction
         * of kAlignmentCircleSize.
         */
        @Override
        public void draw(Canvas canvas) {
            paintImage.setAlpha(178);

            float pixelNormFactor = ScreenScaler.getPixelNormFactor();
            tmpSizeInt[0] = (int)(infoFrameSize[0] * infoFrameZoomFactor);
            tmpSizeInt[1] = (int)(infoFrameSize[1] * infoFrameZoomFactor);

            int xOffset = (int)(Constants.kAlignmentCircleSize * 0.2 * realPixelFactorX * pixelNormFactor);
            int yOffset = (int)(-(tmpSizeInt[1]) * 0.5f);

            if (isLeft) {
                tmpRect.set((int) (canvasCenterLeft[0] + xOffset),
                            (int) (canvasCenterLeft[1] + yOffset),
                            (int) (canvasCenterLeft[0] + xOffset + tmpSizeInt[0]),
                            (int) (canvasCenterLeft[1] + yOffset + tmpSizeInt[1]));

                mCanvas.drawBitmap(bitmap, null, tmpRect, paintImage);
            }

            if (!isLeft) {
                tmpRect.set((int) (canvasCenterRight[0] + xOffset),
                            (int) (canvasCenterRight[1] + yOffset),
                            (int) (canvasCenterRight[0] + xOffset + tmpSizeInt[0]),
                            (int) (canvasCenterRight[1] + yOffset + tmpSizeInt[1]));

                mCanvas.drawBitmap(bitmap, null, tmpRect, paintImage);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Stars get a color image by the first letter of their spectrum when star images are
         * enabled: O and B blue, A white, F and G yellow, K orange, M and L red. A blank spectrum
         * counts as A, and other letters get "Star.png". Other objects use their catalog image,
         * else their symbol, else null.
         */
        private String getObjectImageName(int objectIndex) {
            String image = null;
            if (objectIndex > 0) {
                // star
                if (AstroDataLoader.isStar(objectIndex)) {
                    if (!showStarImageInInfo) {
                        return null;
                    }
                    String starClass = "A";
                    String spec = AstroDataLoader.getObjectSpectrum(objectIndex);
                    if (!UtilHelper.isBlank(spec) && spec.length() > 0) {
                        starClass = spec.substring(0, 1);
                    }
                    if (!UtilHelper.isBlank(starClass)) {
                        if (UtilHelper.compare(starClass, "O")) {
                            image = "blueStar.png";
                        } else if (UtilHelper.compare(starClass, "B")) {
                            image = "blueStar.png";
                        } else if (UtilHelper.compare(starClass, "A")) {
                            image = "whiteStar.png";
                        } else if (UtilHelper.compare(starClass, "F")) {
                            image = "yellowStar.png";
                        } else if (UtilHelper.compare(starClass, "G")) {
                            image = "yellowStar.png";
                        } else if (UtilHelper.compare(starClass, "K")) {
                            image = "orangeStar.png";
                        } else if (UtilHelper.compare(starClass, "M")) {
                            image = "redStar2.png";
                        } else if (UtilHelper.compare(starClass, "L")) {
                            image = "redStar.png";
                        }
                    }
                    if (UtilHelper.isBlank(image)) {
                        image = "Star.png";
                    }
                } else {
                    // get an external image
                    image = AstroDataLoader.getObjectImageName(objectIndex);
                    if (!UtilHelper.isBlank(image)) {
                        return image;
                    }
                    // when no image exists => get an image symbol
                    String symbol = AstroDataLoader.getObjectSymbol(objectIndex);
                    if (!UtilHelper.isBlank(symbol)) {
                        return symbol;
                    }
                    return null;
                }
            }

            return image;
        }


        /**
         * Title rules: sky objects show "Messier | ID" or just the ID; comets named "X (Y)" show
         * Y, else X; planets and moons show the localized name; stars show the trivial name or
         * "HIP " plus ID; anything else shows the trivial name or the localized name.
         */
        private String getObjectInfoTitle(int objectIndex) {
            if (objectIndex > 0) {
                String trivialName;
                trivialName = AstroDataLoader.getLocalizedTrivialName(objectIndex);
                // skyobjects, with NGC, IC and TRIVIALNAME
                if (AstroDataLoader.isSkyObject(objectIndex)) {
                    String msName = AstroDataLoader.getSkyObjectMessier(objectIndex);
                    if (UtilHelper.isBlank(msName)) {
                        // return ID when no Messier
                        return AstroDataLoader.getObjectID(objectIndex);
                    } else {
                        // return Messier - separator - id
                        return String.format(Locale.getDefault(), "%s | %s", msName, AstroDataLoader.getObjectID(objectIndex));
                    }
                }
                // comets
                if (AstroDataLoader.isComet(objectIndex)) {
                    String nameCom = AstroDataLoader.getObjectName(objectIndex);

                    if (!UtilHelper.isBlank(nameCom)) {
                        String nameLocal = "";
                        String localeName = null;
                        int locationOpenBracket = nameCom.indexOf("(");
                        if (locationOpenBracket > -1) {
                            nameLocal = nameCom.substring(0, locationOpenBracket);
                            localeName = nameCom.substring(locationOpenBracket + 1);
                            int locationEndBracketEnd = localeName.indexOf(")");
                            if (locationEndBracketEnd > -1) {
                                localeName = localeName.substring(0, locationEndBracketEnd);
                            }
                            nameCom = nameLocal;
                        }
                        if (!UtilHelper.isBlank(localeName)) {
                            // return name local
                            return localeName;
                        } else {
                            // return name com
                            return nameCom;
                        }
                    } else {
                        // else return local name
                        return AstroDataLoader.getLocalizedObjectName(objectIndex);
                    }
                }
                // planet or moon
                if (AstroDataLoader.isPlanet(objectIndex) || AstroDataLoader.isMoon(objectIndex)) {
                    // id/common name
                    return AstroDataLoader.getLocalizedObjectName(objectIndex);
                }
                if (AstroDataLoader.isStar(objectIndex)) {
                    // id (HIP) or trivial name
                    String msString = String.format(Locale.getDefault(), "HIP %s", AstroDataLoader.getObjectID(objectIndex));
                    if (UtilHelper.isBlank(trivialName)) {
                        // return HIP id
                        return msString;
                    } else {
                        return trivialName;
                    }
                } else {
                    if (UtilHelper.isBlank(trivialName)) {
                        return AstroDataLoader.getLocalizedObjectName(objectIndex);
                    } else {
                        return trivialName;
                    }
                }
            }
            return null;
        }

        /**
         * Builds newline-separated info lines. First a name line, by object kind. Then the type
         * and, for sky objects, a size comparison. Then distance and magnitude in expert form, or
         * light travel time and a visibility class. Stars end with their spectral type in expert
         * form, or their color, luminosity class and estimated radius.
         */
        private String getObjectInfoString(int objectId, boolean expert) {
            String result = null;
            if (objectId > 0) {
                String objectName = AstroDataLoader.getLocalizedTrivialName(objectId);
                if (AstroDataLoader.isSkyObject(objectId)) {
                    result = addLineToInfoString(result, objectName, "");
                }
                else if (AstroDataLoader.isComet(objectId)) {
                    String name = AstroDataLoader.getObjectName(objectId);
                    if (!UtilHelper.isBlank(name)) {
                        int index = name.indexOf("(");
                        String designatedName = "";
                        String discoverers = "";
                        if (index > -1) {
                            designatedName = name.substring(0, index);

                            discoverers = name.substring(index + 1);
                            index = discoverers.indexOf(")");
                            if (index > -1) {
                                discoverers = discoverers.substring(0, index);
                            }
                        }
                        else {
                            designatedName = name; }

                        if (!UtilHelper.isBlank(discoverers)) result = addLineToInfoString(result, designatedName, "");
                    }
                }
                else if (AstroDataLoader.isStar(objectId)) {
                    if (activeMode == Constants.kModeExpert) {
                        // add catalog name of star
                        if (!UtilHelper.isBlank(objectName)) {
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "HIP %s", AstroDataLoader.getObjectID(objectId)), "");
                        }
                    }
                }
                else {
                    if (AstroDataLoader.isPlanet(objectId) || AstroDataLoader.isMoon(objectId)) {
                        // no special naming rules
                    }
                    else {
                        if (!UtilHelper.isBlank(objectName)) {
                            objectName = AstroDataLoader.getObjectID(objectId);
                            result = addLineToInfoString(result, objectName, "");
                        }
                    }
                }
                float distance = getObjectFloat(objectId, FIELD_IDX_DIST);
                float magnitude = getObjectFloat(objectId, FIELD_IDX_MAG);
                float size = getObjectFloat(objectId, FIELD_IDX_FOV);
                float brightness = magnitude * size;
                if (AstroDataLoader.isSkyObject(objectId)) {
                    result = addLineToInfoString(result, AstroDataLoader.getSkyObjectTypeLocalizedName(objectId), "");
                    if (expert) {
                        result = addLineToInfoString(result, getObjectFloatAsString(objectId, FIELD_IDX_FOV), AstroDataLoader.getLocalizedString("FOV-SHORT"));
                    }
                    else {
                        float diameter = 0;
                        if (distance > 0 && size > 0) diameter = MathHelper.sinf(size / 60.0f) * distance * 9.461E06f;
                        // Picks the largest unit the value exceeds; for example, 4.2E12 prints as
                        // 4 TRILLION x SUN.
                        if (diameter > 1E15f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-15f, AstroDataLoader.getLocalizedString("QUADRILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 1E12f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-12f, AstroDataLoader.getLocalizedString("TRILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 1E09f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-9f,  AstroDataLoader.getLocalizedString("BILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 999999.9f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-6f, AstroDataLoader.getLocalizedString("MILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 0)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0fx%s", diameter, AstroDataLoader.getLocalizedString("SUN")), "");
                    }
                }
                else {
                    result = addLineToInfoString(result, AstroDataLoader.getObjectTypeLocalizedName(objectId), "");
                }
                if (expert) {
                    // Expert distances in light years: under 1e-7 in km, under 0.001 in million
                    // km, under 10 with one decimal, under 10000 as a whole number, under 1e6 in
                    // kpc, else in Mpc.
                    if (distance > 0) {
                        result = addLineToInfoString(result,
                                (distance < 0.0000001f) ?
                                        String.format(Locale.getDefault(), "%.0f %s", Constants.lj2km * distance, AstroDataLoader.getLocalizedString("KM")) :
                                        (distance < 0.001f) ?
                                                String.format(Locale.getDefault(), "%.1f %s", 9.46073E06f * distance, AstroDataLoader.getLocalizedString("MKM")) :
                                                (distance < 10.0f) ?
                                                        String.format(Locale.getDefault(), "%.1f %s", distance, AstroDataLoader.getLocalizedString("LY")) :
                                                        (distance < 10000.0f) ?
                                                                String.format(Locale.getDefault(), "%.0f %s", distance, AstroDataLoader.getLocalizedString("LY")) :
                                                                (distance < 1000000.0f) ?
                                                                        String.format(Locale.getDefault(), "%.1f %s", Constants.lj2kpc * distance, AstroDataLoader.getLocalizedString("KPC")) :
                                                                        String.format(Locale.getDefault(), "%.1f %s", Constants.lj2mpc * distance, AstroDataLoader.getLocalizedString("MPC")),
                                "DISTANCE-SHORT");
                    }
                    result = addLineToInfoString(result, getObjectFloatAsString(objectId, FIELD_IDX_MAG), "MAGNITUDE-SHORT");
                }
                else {
                    // distance as light travel time
                    if (distance > 0) {
                        // Light travel time: the distance in light years times the per-year
                        // constant of the chosen unit, e.g. 0.01 becomes days, 5 stays years with
                        // one decimal, and 2e6 becomes 2.0 million years.
                        result = addLineToInfoString(result,
                                (distance < 0.000000001f) ?
                                        String.format(Locale.getDefault(), "%.0f %s", Constants.milliSecondsPerYear * distance, AstroDataLoader.getLocalizedString("MILLISECONDS")) :
                                        (distance < 0.0000001f) ?
                                                String.format(Locale.getDefault(), "%.1f %s", Constants.secondsPerYear * distance, AstroDataLoader.getLocalizedString("SECONDS")) :
                                                (distance < 0.0000005f) ?
                                                        String.format(Locale.getDefault(), "%.0f %s", Constants.secondsPerYear * distance, AstroDataLoader.getLocalizedString("SECONDS")) :
                                                        (distance < 0.0001f) ?
                                                                String.format(Locale.getDefault(), "%.1f %s", Constants.minutesPerYear * distance, AstroDataLoader.getLocalizedString("MINUTES")) :
                                                                (distance < 0.002f) ?
                                                                        String.format(Locale.getDefault(), "%.1f %s", Constants.hoursPerYear * distance, AstroDataLoader.getLocalizedString("HOURS")) :
                                                                        (distance < 0.05f) ?
                                                                                String.format(Locale.getDefault(), "%.1f %s", Constants.daysPerYear * distance, AstroDataLoader.getLocalizedString("DAYS")) :
                                                                                (distance < 10.0f) ?
                                                                                        String.format(Locale.getDefault(), "%.1f %s", distance, AstroDataLoader.getLocalizedString("YEARS")) :
                                                                                        (distance < 50000.0f) ?
                                                                                                String.format(Locale.getDefault(), "%.0f %s", distance, AstroDataLoader.getLocalizedString("YEARS")) :
                                                                                                (distance < 1000000000.0f) ?
                                                                                                        String.format(Locale.getDefault(), "%.1f %s", 0.000001f * distance, AstroDataLoader.getLocalizedString("MILLION_YEARS")) :
                                                                                                        String.format(Locale.getDefault(), "%.0f %s", distance * 0.000000001f, AstroDataLoader.getLocalizedString("BILLION_YEARS")),
                                "DISTANCE-LIGHT");
                    }
                    if (AstroDataLoader.isStar(objectId)) {
                        // Magnitudes of 40 or more get no visibility line. Stars are ranked by the
                        // sky needed: under 3 city, under 4 village, under 5 rural, under 6.5
                        // dark; fainter ones add nothing, since a null line is skipped.
                        if (magnitude < 40.0f) {
                            result = addLineToInfoString(result,
                                    (magnitude < 3.0f) ?
                                            AstroDataLoader.getLocalizedString("CITY_SKY") :
                                            (magnitude < 4.0f) ?
                                                    AstroDataLoader.getLocalizedString("VILLAGE_SKY") :
                                                    (magnitude < 5.0f) ?
                                                            AstroDataLoader.getLocalizedString("RURAL_SKY") :
                                                            (magnitude < 6.5f) ?
                                                                    AstroDataLoader.getLocalizedString("DARK_SKY") :
                                                                    null, "");
                        }
                    }
                    else {
                        if (magnitude < 40.0f) {
                            // Magnitude times size decides binoculars. For example, magnitude 7
                            // and size 10 give 70, so binoculars; size 60 gives 420, so a
                            // telescope.
                            result = addLineToInfoString(result,
                                    (magnitude < 6.0f) ?
                                            AstroDataLoader.getLocalizedString("NAKED_EYE") :
                                            ((magnitude < 8.0f && brightness < 400.0f && size > 1.0f) ?
                                                    AstroDataLoader.getLocalizedString("BINOCULAR") :
                                                    ((magnitude < 11.0f) ?
                                                            AstroDataLoader.getLocalizedString("TELESCOPE") :
                                                            AstroDataLoader.getLocalizedString("PHOTOGRAPHIC"))),
                                    "");
                        }
                    }
                }

                if (AstroDataLoader.isStar(objectId)) {
                    String spectralType = AstroDataLoader.getObjectSpectrum(objectId);
                    String sClass = spectralType.length() > 0 ? spectralType.substring(0,1) : "";

                    if (!UtilHelper.isBlank(sClass)) {
                        String sLuminosity = "";
                        String sColor = "";

                        float temperature = 0;
                        // The first spectral letter gives color, a typical temperature and a
                        // default luminosity; O and G fall back to hypergiant and main star when
                        // no luminosity class is found.
                        if (UtilHelper.compare(sClass, "O")) { sLuminosity = getLuminosityType(spectralType); if (sLuminosity == null) sLuminosity = "HYPERGIANT"; sColor = "BLUE"; temperature = 40000.0f; }
                        else if (UtilHelper.compare(sClass, "B")) { sLuminosity = getLuminosityType(spectralType); sColor = "BLUE"; temperature = 20000.0f; }
                        else if (UtilHelper.compare(sClass, "A")) { sLuminosity = getLuminosityType(spectralType); sColor = "WHITE"; temperature = 8500.0f; }
                        else if (UtilHelper.compare(sClass, "F")) { sLuminosity = getLuminosityType(spectralType); sColor = "YELLOW"; temperature = 6600.0f; }
                        else if (UtilHelper.compare(sClass, "G")) { sLuminosity = getLuminosityType(spectralType); if (sLuminosity == null) sLuminosity = "MAINSTAR"; sColor = "YELLOW"; temperature = 5500.0f; }
                        else if (UtilHelper.compare(sClass, "K")) { sLuminosity = getLuminosityType(spectralType); sColor = "RED"; temperature = 4200.0f; }
                        else if (UtilHelper.compare(sClass, "M")) { sLuminosity = getLuminosityType(spectralType); sColor = "RED"; temperature = 2800.0f; }
                        else if (UtilHelper.compare(sClass, "L")) { sLuminosity = "DWARF"; sColor = "BROWN"; temperature = 1700.0f; }
                        else if (UtilHelper.compare(sClass, "T")) { sLuminosity = "DWARF"; sColor = "BROWN"; temperature = 1000.0f; }
                        else if (UtilHelper.compare(sClass, "Y")) { sLuminosity = "DWARF"; sColor = "INFRARED"; temperature = 400.0f; }
                        else if (UtilHelper.compare(sClass, "R")) { sLuminosity = "GIANT"; sColor = "RED"; temperature = 1700.0f; }
                        else if (UtilHelper.compare(sClass, "N")) { sLuminosity = "GIANT"; sColor = "RED"; temperature = 2800.0f; }
                        else if (UtilHelper.compare(sClass, "S")) { sLuminosity = "GIANT"; sColor = "RED"; temperature = 2400.0f; }

                        float starRadius = AstroDataLoader.getObjectStarSize(objectId);

                        if (starRadius == 0.0f && temperature > 0.0f) {
                            // estimate radius in solar radii from luminosity and temperature, rounded to one significant digit
                            float radius = (MathHelper.sqrtf(MathHelper.pow(10, ((4.8f - (magnitude - 5.0f * MathHelper.log10(distance / 32.615f))) / 2.5f)) * 3.85E26f / (MathHelper.pow(temperature, 4.0f) * Constants.fourPiSigma)) / 6.96E08f);
                            int exponent2 = (int)MathHelper.floor(MathHelper.log10(radius)) + 1;
                            // Keeps one significant digit: 2.37 becomes 2 and 23.7 becomes 20.
                            starRadius = MathHelper.round(10.0f * radius / MathHelper.pow(10, exponent2)) * MathHelper.pow(10, exponent2) * 0.1f;
                        }
                        if (expert) {
                            result = addLineToInfoString(result, spectralType, AstroDataLoader.getLocalizedString("SPECTRAL-TYPE-SHORT"));
                        }
                        else {
                            if (!UtilHelper.isBlank(sLuminosity)) {
                                result = addLineToInfoString(result, AstroDataLoader.getLocalizedString(sColor) + " " + AstroDataLoader.getLocalizedString(sLuminosity), "");
                            }
                            if (starRadius > 0) {
                                result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0fx%s", starRadius, AstroDataLoader.getLocalizedString("SUN")), "");
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * The luminosity class starts at index 2, or at 4 when index 2 holds a '.'. The longest
         * codes are tested first: "K0III" gives GIANT, "B8.5III" GIANT, "M1Iab" SUPERGIANT, "G2V"
         * DWARF.
         */
        private String getLuminosityType(String spectralType) {
            if (UtilHelper.isBlank(spectralType)) return null;
            int start = 2;
            if (spectralType.length() >= 3 && UtilHelper.compare(spectralType.substring(2, 3), ".")) start = 4;
            String type = spectralType.length() >= (start + 3) ? spectralType.substring(start, start + 3) : "";
            if (UtilHelper.compare(type, "III")) return "GIANT";
            if (UtilHelper.compare(type, "VII")) return "WHITE_DWARF";
            if (spectralType.length() >= (start + 2)) type = spectralType.substring(start, start + 2);
            if (UtilHelper.compare(type, "II")) return "GIANT";
            if (UtilHelper.compare(type, "IV")) return "SUBGIANT";
            if (UtilHelper.compare(type, "Ia")) return "SUPERGIANT";
            if (UtilHelper.compare(type, "Ib")) return "SUPERGIANT";
            if (spectralType.length() >= (start + 1)) type = spectralType.substring(start, start + 1);
            if (UtilHelper.compare(type, "I")) return "HYPERGIANT";
            if (UtilHelper.compare(type, "V")) return "DWARF";
            return null;
        }

        /**
         * Appends a line with a newline unless the result is still blank. A blank value leaves the
         * result unchanged, and a nonblank parameter is used as a localization key for a "label:
         * value" prefix.
         */
        private String addLineToInfoString(String infoString, String sInfo, String parameter) {
            String result = infoString;
            if (!UtilHelper.isBlank(sInfo)) {
                String dl = !UtilHelper.isBlank(infoString) ? String.format(Locale.getDefault(), "%s\n", infoString) : "";
                if (!UtilHelper.isBlank(parameter))
                    result = String.format(Locale.getDefault(), "%s%s: %s", dl, AstroDataLoader.getLocalizedString(parameter), sInfo);
                else
                    result = String.format(Locale.getDefault(), "%s%s", dl, sInfo);
            }
            return result;
        }
    }

}
