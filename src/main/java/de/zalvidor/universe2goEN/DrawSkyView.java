package de.zalvidor.universe2goEN;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.data.MeteorObject;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * View that draws the sky.
 */
public class DrawSkyView extends View implements AudioManager.AudioManagerCallback,
                                                 SpeechHelper.SpeechHelperCallback,
                                                 ToneGenerator.ToneGeneratorCallback {
    // field indices and field counts of the object data arrays
    private static final int FIELD_IDX_DIST = 3;
    private static final int FIELD_IDX_FOV = 5;
    private static final int FIELD_IDX_MAG = 4;
    private static final int FIELD_IDX_X = 0;
    private static final int FIELD_IDX_Y = 1;
    private static final int FIELD_IDX_Z = 2;
    private static final int NO_OF_CALC_FIELDS = 8;
    private static final int NO_OF_FIELDS_FLOAT = 6;

    private String TAG = "RDEBUG" + getClass().getSimpleName();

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
	private float[] rotationMatrixE2Canvas = new float[9];

    private float[] rotationMatrixH2E = new float[9];
    private final float[] viewAreaSize = new float[2];
    private final float[] canvasSize = new float[2];
    private final float[] realCanvasFieldOfView = new float[2];
    private final float[] canvasFieldOfView = new float[2];
    private final float[] canvasCenterLeft = new float[2];
    private final float[] canvasCenterRight = new float[2];

    private float canvasBorderLeft, canvasBorderRight, canvasBorderRadiusInPoints;
    private boolean bothEyes;
    // assigned in setEyes()
    private boolean rightEye, leftEye;
    private final float[] canvasOffsetLeft = new float[2];
    private final float[] canvasOffsetRight = new float[2];


    private final float[] searchPointPosition = new float[2];
    private final int[] infoFrameSize = new int[2];

    private ArrayList<Integer> searchObjectList;

    // the next variables are related to Earth satellites
    private float[] issPosition = new float[2];
    private boolean isISSVisible;
    private boolean showISSAlert;

    private int zoomObject;
    private boolean pointOfViewIsLocked;
    private float inclinationPixel, scanInclinationPixel;
    private boolean scanInclinationHasBounced;
    private boolean scanInclinationWaitForConfirmation;
    private boolean blockQuizCheck;
    private boolean blockTone;



    private boolean isScreenBrightened;

    public int calibrationModeSingleObject;

    private int totalObjectCount;
    private float[] objectFloatData;
    private float[] objectCalcData;
    private short[] calcIndexOfObjectIndex;
    private int[] objectIndexOfCalcIndex;

    private static final float[] northPoleUnitVector = {0, 0, 1};
    private static final float[] southPoleUnitVector = {0, 0, -1};

    // the next three variables store brightness properties of all bright stars
    private float stereoBrightStarMedian;
    private float stereoBrightStarVariation;
    private int stereoBrightStarCount;

    private int selectedConstellation;
    private int centerConstellationID;

    private int selectedObject;
    private int centerObject;
    private float centerObjectMagnitude;
    private float objectCenterTime;

    public boolean blockAudio;
	private int activeMode;
	private boolean isMythologyImageDisplayed;
	private float constellationCenterTime;

	private int gridColor;


	private boolean quaternionIsValid;
	private boolean alignAtDaytime;
	private boolean isGuidanceAudioOn;
	private boolean specialIsOn;
	private int calibrationObjectCount;
	private int[] calibrationObjectList;
	private int[] calibrationObjectAmbiguityList;
	private int calibrationPointsCount;
	private ArrayList<Integer> calibrationPointsList;


	private boolean isFirstQuizConstellation;
	private int quizConstellationCount;
	private int quizFalseTrys;
	private int quizIndex;
	private int quizLevel;
	private int quizSolvedCount;


	private int infoFrameObject;
	private InfoFrame infoFrameLeft;
	private InfoFrame infoFrameRight;

    // display options
    private boolean showCometName;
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
    private int starImageType;

    // transparency values read from the preferences
    private float alphaConstellationArt;
    private float alphaConstellationLines;
    private float alphaDeepSky;
    private float alphaLabels;
    private float alphaStars;

    // these variables describe, how the stereo brightness values will be calculated
    private float stereoStart;
    private float stereoSlope;

    private long cycleCounter;


    private boolean isPauseInclinationScan;


    private boolean lockPointOfViewToObject;

    private float minBrightStarDistance;
    private float minBrightObjectDistance;
    private float maxBrightStarDistance;
    private float minAlignmentObjectDistance;


    private TimeHelper frameRateTimeStamp;
    private TimeHelper updateTimeStamp;


    // these variables are canvas colors
    private int highlightColor;
    private int textColor;
    private int linesColor;
    private int starColor;

    // these are the variables that are needed for canvas drawing
    private Canvas mCanvas;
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
    private long pfTime;
    private int pfTimeCount;
    private int pfTimeMin;
    private int pfTimeMax;

    public static final int PERFORMANCE_LOG_COUNT = 1000;
	public static final int MAX_QUIZ_CONSTELLATIONS = 88;

	private static int[] quizConstellations = new int[MAX_QUIZ_CONSTELLATIONS];
	private static int[] solvedQuizConstellations = new int[MAX_QUIZ_CONSTELLATIONS];
	private boolean useSpeechHelp;
	private boolean speechIsAvailable;
	private int speakIndex;
	private String[] speeches;
	private boolean waitForSpeech;
	private String lastSpeech;
	private int speechAdvancerIndex;
	private boolean doNotInterruptAudio;
	public float alpha;

    private int nextAudioObject;
    ArrayList<Integer> centerObjectCandidates;

    public float _zoomFactor;

	public interface DrawSkyViewCallback {
		void      onInvalidateToneTimer();
		void      onStartUnblockToneTimer(int MsTime);
		void      onStartUnblockQuizCheckTimer(int MsTime);
		void      onDidEndAudio (String centerObjectName, String mCalibObjectName, boolean doRepeat);
		void      onSetMenuState (boolean enable);
		void      onSetMinimumScreenBrightnessForReadability();
		void      onDimScreenBrightness();
		void      onDisplayObjectRotation(int quaternionNow);
		void      onDidFinishDrawing();
		void      onDidCenterObject(boolean isLongClick);
		void      onStartInitQuizArraysTimer(int time);
		void      onSetCanvasFieldOfView(float fieldOfView);
		void      onDidFinishStarCalibration(boolean didRotate);
	};

	DrawSkyViewCallback delegate;
	private boolean debug;
	private boolean searchObjectFound;

	private int _searchObject;

	private Orientation orientation;
	private AudioManager audioManager;
	private SpeechHelper speechHelper;
	private ToneGenerator toneGenerator;
	public boolean sleep;
	private boolean _busy;
	private int zoomLabelState;
	private int zoomToObjectState;
	private float zoomToObjectFinalZoomFactor;
	private long zoomToObjectStayCounter;
	private int zoomLabelDelayCount;
	private int zoomInfoFrameState;
	private float zoomToObjectZoomFactor;
	private MeteorObject meteor;
	private float zoomLabelZoomFactor;
	private long zoomLabelStayCounter;
	private long zoomLabelStayCycles;
	private String zoomLabelText;
	private int zoomLabelColor;
	private float infoFrameZoomFactor;
	private String infoTextText;
	private long infoTextStayCounter;
	private long infoTextStayCycles;
	private int textLabelFontSize;
	BitmapCache bitmapCache;
	private long selectionDisableTimeCounter;
	private HashMap<String, Integer> playedAudioList;

    private ColorHelper colorHelper;
    private float offsetX;
    private float offsetY;
    private float tiltOffset;
    private boolean dominantEyeLeft;
    private float canvasXSquared, canvasYSquared; // square of half the canvasFieldOfView
    private float realPixelFactorX, realPixelFactorY; // used to calculate real angle on canvas based on canvas pixel
    private float canvasPixelFactorX, canvasPixelFactorY; // used to calculate relative position on canvas based on angle
    private float mInfoLabelFontSize;
    private float canvasFieldOfViewBorder; // 0.75 of the larger canvas field of view
    private String alignmentObjectName;
    private Rect tmpRect;
	private int alignmentObject;

	public DrawSkyView(Context contextArg) {
		super(contextArg);
	}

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

		infoFrameSize[0] =  (int) (180 * pixelNormFactor);
		infoFrameSize[1] =  (int) (324 * pixelNormFactor);

		resetCanvasFieldOfView(scale);

		initViewVariables();
	}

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

        final float margin = 8 * pixelNormFactor;
        canvasBorderLeft = 0.5f * viewAreaSize[0] - margin;
        canvasBorderRight = 0.5f * viewAreaSize[0] + margin;

        bothEyes = AppSettings.getPreferenceBool(Constants.kBothEyes_preference);
        dominantEyeLeft = AppSettings.getPreferenceBool(Constants.kLefteye_preference);

        if (ScreenScaler.isSimulationMode()) { // no 3D mode for smartphone
            bothEyes = false;
            dominantEyeLeft = true;
        }
        setEyes();

        offsetX = AppSettings.getSettingFloat(Constants.kSettingOffsetX);
        offsetY = AppSettings.getSettingFloat(Constants.kSettingOffsetY);
        tiltOffset = AppSettings.getSettingFloat(Constants.kSettingTiltOffset);

        setInclination();

        infoFrameSize[0] = MathHelper.round(100 * pixelNormFactor);
        infoFrameSize[1] = MathHelper.round(180 * pixelNormFactor);

        resetCanvasFieldOfView(scale);

        initViewVariables();
	}

	public void setDelegate(final DrawSkyViewCallback delegate) {
		this.delegate = delegate;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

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
            useSpeechHelp = UtilHelper.compare(language, "_es");

        } else {
		    useSpeechHelp = false;
        }

        toneGenerator = ToneGenerator.getInstance(ContextArg);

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

	public void setEyes() {
        rightEye = (!dominantEyeLeft || bothEyes);
        leftEye = (dominantEyeLeft || bothEyes);
        // mode 12 uses only the dominant eye until the eye calibration was done
        if (activeMode == 12 && !AppSettings.getSettingBool(Constants.kEyeCalibrationWasDone)) {
            rightEye = !dominantEyeLeft;
            leftEye = dominantEyeLeft;
        }
    }


    private void initViewVariables() {

		final float pixelNormFactor = ScreenScaler.getPixelNormFactor();

		textLabelFontSize = MathHelper.round(11 * pixelNormFactor);

		if (Orientation.isStarmapMode()) {
			textLabelFontSize = (int) (1.5f * textLabelFontSize);
		}

		searchPointPosition[0] = 0;
		searchPointPosition[1] = 0;
		searchObjectList = new ArrayList<>();
		_searchObject = 0;

		isMythologyImageDisplayed = false;

		constellationCenterTime = 0.0f;

		zoomToObjectState = 0;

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

        paintText = new TextPaint();
		mInfoLabelFontSize = MathHelper.round(11 * pixelNormFactor);
		paintText.setAntiAlias(true);
		paintText.setTextSize(mInfoLabelFontSize);
		paintText.setColor(colorHelper.getColorObjectWithIndex(textColor));

        paintLabelText = new TextPaint();
		mInfoLabelFontSize = MathHelper.round(11 * pixelNormFactor);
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

    private void resetCanvasFieldOfView(final float zoomFactor) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "resetCanvasFieldOfView  zoomFactor: %3.3f", zoomFactor));

        _zoomFactor = zoomFactor;
        setCanvasFieldOfView(_zoomFactor);
    }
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

        if (delegate != null) {
             delegate.onSetCanvasFieldOfView(zoomFactor);
        }

        frameRateTimeStamp.setTimeStamp();
    }

}
