package de.zalvidor.universe2goEN;
import android.graphics.Canvas;
import android.view.View;
import de.zalvidor.universe2goEN.data.MeteorObject;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.Locale;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback, SpeechHelper.SpeechHelperCallback, ToneGenerator.ToneGeneratorCallback {

	private Orientation orientation;
	private boolean debug = false;
	public boolean sleep;
	private boolean leftEye;
	private boolean rightEye;
	private float realPixelFactorX;
	private boolean doNotInterruptAudio;
	private boolean specialIsOn;
	private AudioManager audioManager;
	private boolean isMythologyImageDisplayed;
	private ColorHelper colorHelper;
	private Canvas mCanvas;
	private short[] calcIndexOfObjectIndex;
	private int[] objectIndexOfCalcIndex;
	private float[] objectCalcData;
	private float[] objectFloatData;
	private boolean _busy;
	private String TAG = "RDEBUG" + getClass().getSimpleName();
	private long cycleCounter;
	private long selectionDisableTimeCounter;
	private float minBrightObjectDistance;
	private float maxBrightStarDistance;
	private float minBrightStarDistance;
	private float[] rotationMatrixE2Canvas = new float[9];
	private final float[] tmpVec3 = new float[3];
	private int activeMode;
	DrawSkyViewCallback delegate;
	private int totalObjectCount;
	private int _searchObject;
	private boolean searchObjectFound;
	private ArrayList<Integer> searchObjectList;
	private MeteorObject meteor;
	private int alignmentObject;
	private float minAlignmentObjectDistance;
	ArrayList<Integer> centerObjectCandidates;
	private int textColor;
	private int textLabelFontSize;
	private boolean showSkyObjectName;
	private boolean showCometName;
	private boolean showPlanetName;
	private boolean showStarName;
	private boolean showSatelliteName;
	private boolean showSkyObjects;
	private boolean showHorizontalGrid;
	private boolean showEquatorialGrid;
	private boolean showStars;
	private boolean showPlanets;
	private boolean showComets;
	private boolean showSatellites;
	private boolean showConstellationName;
	private boolean showConstellations;
	private boolean showMeteors;
	private boolean lockPointOfViewToObject;
	private float alphaStars;
	private float stereoSlope;
	private float stereoStart;
	private float stereoBrightStarMedian;
	private float stereoBrightStarVariation;
	private int stereoBrightStarCount;
	private int starColor;
	private boolean isScreenBrightened;
	private int quizIndex;
	private int[] calibrationObjectAmbiguityList;
	private int[] calibrationObjectList;
	private int calibrationObjectCount;
	private boolean showISSAlert;
	
	private static int[] quizConstellations;
	
	static
	{
		quizConstellations = new int[88];
	}
	
	private long infoTextStayCounter;
	private long infoTextStayCycles;
	private String infoTextText;
	private InfoFrame infoFrameLeft;
	private InfoFrame infoFrameRight;
	private float canvasPixelFactorX;
	private float canvasPixelFactorY;
	private float canvasXSquared;
	private float canvasYSquared;
	private final float[] canvasSize = new float[2];
	private final float[] searchPointPosition = new float[2];
	private float canvasBorderRadiusInPoints;
	private int zoomInfoFrameState;
	private int zoomLabelState;
	private int zoomObject;
	private int zoomToObjectState;
	private long zoomToObjectStayCounter;
	private float zoomToObjectZoomFactor;
	
	public interface DrawSkyViewCallback {

		void onDimScreenBrightness();

		void onSetMinimumScreenBrightnessForReadability();

		void onSetCanvasFieldOfView(float fov);

		void onDidFinishDrawing();

		void onDisplayObjectRotation(int rotation);

		void onSetMenuState(boolean isInCompassMode);

		void onDidCenterObject(boolean didCenterObject);

		void onDidFinishStarCalibration(boolean possible);

		void onStartUnblockQuizCheckTimer(int delay);
		void onStartInitQuizArraysTimer(int delay);

		void onInvalidateToneTimer();

		void onStartUnblockToneTimer(int delay);

		void onDidEndAudio(String who, String filename, boolean isQuestion);
	}
	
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
		
		SkyCalc.calculatePositions();
		
		totalObjectCount = 0;
		
		int zoom = (zoomToObjectState != 0 || zoomInfoFrameState != 0 || zoomLabelState != 0) ? 1 : 0;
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
		int[] searchObjectList = SkyCalc.searchCalcObjectList;
		
		objectIndexOfCalcIndex = SkyCalc.objectIndexOfCalcIndex;
		
		int constellationCount = SkyCalc.constellationCalcCount;
		int starCount = SkyCalc.starCalcCount;
		int objectCount = SkyCalc.skyObjectCalcCount;
		int planetCount = SkyCalc.planetCalcCount;
		int cometCount = SkyCalc.cometCalcCount;
		int ISSCount = SkyCalc.satelliteCalcCount;
		int searchObjectCount = SkyCalc.searchCalcCount;
		
		rotationMatrixE2Canvas = Orientation.getRotationMatrixE2CA_Corrected();
		
		// quiz mode
		if (activeMode == 5) {
			orientation.clearAlignmentPosition();
		
			updateZoomLabel();
			if (zoomLabelState == 0) {
				if (quizIndex >= 0) {
					int constellationIndex = quizConstellations[quizIndex];
					short searchCalcIndex = calcIndexOfObjectIndex[constellationIndex];
					if (searchCalcIndex > 0) {
						drawConstellationWithCalcIndex(searchCalcIndex, true, false, true);
					}
					if (orientation.getPositionHoldTime() > 2.0f) {
						checkQuizStatus();
					}
				} else {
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
		
		if (zoomToObjectState != 0) {
			float pxnf = ScreenScaler.getPixelNormFactor();
			String text = String.format(
					Locale.getDefault(),
					"Zoom: %dx",
					(int)zoomToObjectZoomFactor
			);
			drawText(
					text,
					0,
					110.0f * pxnf / canvasPixelFactorY,
					1.0f,
					textLabelFontSize,
					textColor
			);
			
			if (zoomToObjectState == 1) {
				zoomToObject();
			}
			else if (zoomToObjectState == 4) {
				unZoomFromObject();
			}
			else if (zoomToObjectState == 2 || zoomToObjectState == 3) {
				
				if (zoomToObjectStayCounter > 0)
					zoomToObjectStayCounter--;
				
				if (zoomToObjectStayCounter <= 0 && zoomToObjectState == 3) {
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
							(int)(canvasSize[0]*0.4f)
					);
					_busy = false;
					return;
				}
			}
		}
		
		if (selectionDisableTimeCounter > 0) {
			selectionDisableTimeCounter--;
		}
		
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
			if (showISSAlert==false && activeMode != 12) {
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
			if(showISSAlert) {
				removeObjectIndexFromList(SkyCalc.issObjectIndex, this.searchObjectList);
				_searchObject = 0;
			}
			showISSAlert = false;
		}
		
		if (showMeteors) {
			if (meteor == null) {
				int meteorRadiant = AstroDataLoader.getObjectIndexForConstellationWithKey("PER");
				if (meteorRadiant > 0) {
					drawObject = meteorRadiant * 5;
					float decl = objectFloatData[drawObject];
					float rasc = objectFloatData[drawObject + 1];
					float distRA = objectFloatData[drawObject + 2];
					float[] radiant = {decl, rasc, distRA};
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
				float mag = objectCalcData[calcIndex * 8 + 4];
				if (mag < 5.0f) {
					drawStarWithCalcIndex(calcIndex, showStarName);
				}
				else {
					float x = objectCalcData[calcIndex * 8];
					float y = objectCalcData[calcIndex * 8 + 1];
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
		
		boolean zoomedInAndfast =
				(orientation.getMoveStatus() <= 0 && zoom == 0) ? true : false;
		
		boolean fade =
				(orientation.getMoveStatus() > 1 && zoomToObjectState == 0 && !zoomedInAndfast) ? true : false;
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
				int calcIndex = searchObjectList[drawObject];
				int _oi = objectIndexOfCalcIndex[calcIndex];
				if (AstroDataLoader.isStar(_oi)) {
					drawStarWithCalcIndex(calcIndex, true);
				}
				else if (AstroDataLoader.isConstellation(_oi)) {
					drawConstellationWithCalcIndex(calcIndex, true, false, false);
				}
				else {
					drawAstroObjectWithCalcIndex(calcIndex, true);
				}
			}
		}
		
		//Draw search arrows
		if (_searchObject > 0 && !searchObjectFound) {
			
			drawObject = _searchObject * 6;
			tmpVec3[0] = objectFloatData[drawObject];
			tmpVec3[1] = objectFloatData[drawObject + 1];
			tmpVec3[2] = objectFloatData[drawObject + 2];
			
			calculateCanvasPosition(tmpVec3, searchPointPosition);
			
			float xp = searchPointPosition[0] * canvasPixelFactorX;
			float yp = searchPointPosition[1] * canvasPixelFactorY;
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

		minBrightStarDistance = stereoBrightStarMedian - stereoBrightStarVariation;
		maxBrightStarDistance = stereoBrightStarMedian + stereoBrightStarVariation;
		if(maxBrightStarDistance - minBrightStarDistance > 1) {
			stereoSlope = -0.99f/(maxBrightStarDistance - minBrightStarDistance);
		}
		else {
			stereoSlope = 0.00f;
		}
		stereoStart = 1-stereoSlope*minBrightStarDistance;
		if (lockPointOfViewToObject == false) {
			checkCenterObject();
			if (activeMode != 10)
				checkAlignment();
		}
		
		if (zoomInfoFrameState == 1) {
			zoomObjectInfoFrame();
		}
		else if (zoomInfoFrameState == 3) {
			unZoomObjectInfoFrame();
		}
		else if (zoomInfoFrameState == 2) {
			if (leftEye)
				infoFrameLeft.draw(mCanvas);
			if (rightEye)
				infoFrameRight.draw(mCanvas);
		}
		
		updateZoomLabel();
		
		_busy = false;
	}

	private boolean drawStarWithCalcIndex(int calcIndex, boolean showName) {
		float x = objectCalcData[calcIndex * 8 + 2];
		float y = objectCalcData[calcIndex * 8 + 3];
		if (x > canvasXSquared || y > canvasYSquared) {
			return false;
		}
		float distSq = x+y;
		int objectIndex = objectIndexOfCalcIndex[calcIndex];
		float mag = objectCalcData[calcIndex * 8 + 4];
		float test_y = objectCalcData[calcIndex * 8];
		float test_x = objectCalcData[calcIndex * 8 + 1];
		float dist = objectCalcData[calcIndex * 8 + 7];
		if (objectIndex == 0) {
			Rlog.d(TAG, String.format(
					Locale.getDefault(),
					"WARNING drawStarWithCalcIndex objectIndex is 0 for calcIndexOfObjectIndex %d",
					calcIndex
			));
		}
		drawStar(objectIndex, test_y, test_x, distSq, dist, mag, showName);
		return true;
	}

	private void drawStar(int objectIndex, float rasc, float decl, float dist, float distSq, float mag, boolean showName) {
		float size;
		
		if (mag > 5.0f) {
			drawSimplePoint(rasc, decl);
			totalObjectCount++;
			return;
		}
		
		size = objectFloatData[objectIndex * 6 + 3];
		
		if (mag < 4 && (dist < minBrightObjectDistance)) {
			minBrightObjectDistance = dist;
		}
		
		if (dist < Constants.kCenterCircleRadiusRAD2) {
			centerObjectCandidates .add(objectIndex);
		}
		
		if (mag < 2.9f && distSq < minAlignmentObjectDistance) {
			if (activeMode != 12
					|| isValidCalibrationObject(objectIndex)) {
				minAlignmentObjectDistance = distSq;
				alignmentObject = objectIndex;
			}
		}
		
		totalObjectCount++;
		
		paintStar(rasc, decl, "A", mag, size);
		
		if (activeMode == 12 && isValidCalibrationObject(objectIndex)) {
			markObjectWithCircle(objectIndex, colorHelper.greenColor);
		}
		else if (!showName)
			return;
		
		String name = AstroDataLoader.getLocalizedTrivialName(objectIndex);
		if (!UtilHelper.isBlank(name)) {
			drawText(
					name,
					rasc, decl - MathHelper.toRadians(2.0f), 1.0f,
					textLabelFontSize,
					textColor
			);
		}
	}

	private void paintStar(float x, float y, String kind, float mag, float dist) {
		float brightness = alphaStars;
		
		if (orientation.getMoveStatus() > 1) {
			brightness = MathHelper.MIN(1, brightness * 1.5f);
		}
		
		starColor = colorHelper.whiteColor;
		
		float scale = ScreenScaler.getPixelNormFactor();
		float size = MathHelper.MAX(1.0f, MathHelper.round(scale * 1.5f * (5.5 - mag)));
		float elongation = 0;
		
		// stereo mode
		if (activeMode == 9) {
			if (stereoBrightStarCount > 0) {
				stereoBrightStarMedian = (stereoBrightStarMedian * stereoBrightStarCount + dist) / (stereoBrightStarCount + 1);
			} else {
				stereoBrightStarMedian = dist;
			}
			stereoBrightStarCount++;
			if (stereoBrightStarCount == 1) {
				stereoBrightStarVariation = 0;
			} else if (stereoBrightStarCount == 2) {
				float _diff = dist - stereoBrightStarMedian;
				_diff = _diff * _diff * 2;
				stereoBrightStarVariation = MathHelper.sqrtf(_diff / stereoBrightStarCount);
			} else if (stereoBrightStarCount > 1) {
				float _diff = dist-stereoBrightStarMedian;
				_diff = _diff * _diff;
				_diff /= stereoBrightStarCount;
				stereoBrightStarVariation = stereoBrightStarVariation * stereoBrightStarVariation + _diff;
				stereoBrightStarVariation=  MathHelper.sqrtf(stereoBrightStarVariation);
			}
			float factor = stereoSlope;
			if (factor != 0) {
				dist = MathHelper.MAX(0.0f, factor * dist + stereoStart);
				dist = MathHelper.MIN(1.0f, dist);
			}
			else {
				dist = 0;
			}
			elongation = AppSettings.getPreferenceFloat(Constants.kStereoEffect_preference);
			elongation *= dist;
			elongation *= realPixelFactorX;
		}
		
		float x1 = x;
		float y1 = y;
		if (size > 1) {
			drawFilledCircleWithPixelSize(x1, y1, elongation, size, starColor, brightness);
		}
		else
		{
			drawPoint(x1, y1, 0, starColor, brightness);
		}
	}

	private boolean drawConstellationWithCalcIndex(int calcIndex, boolean showName, boolean fade, boolean highLight) {
		float x = objectCalcData[calcIndex * 8 + 2];
		float y = objectCalcData[calcIndex * 8 + 3];
		if (x > (canvasXSquared * 1.4)|| y > (canvasYSquared*1.4)) {
			return false;
		}
		float distSq = x+y;
		int objectIndex = objectIndexOfCalcIndex[calcIndex];
		float test_y = objectCalcData[calcIndex * 8];
		float test_x = objectCalcData[calcIndex * 8 + 1];
		
		drawConstellation(objectIndex, test_y, test_x, distSq, showName, fade, highLight);
		return true;
	}
}
