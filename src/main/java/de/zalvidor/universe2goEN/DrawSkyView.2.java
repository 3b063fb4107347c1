package de.zalvidor.universe2goEN;
import android.view.View;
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
import java.util.HashMap;
import java.util.Locale;

public class DrawSkyView extends View implements
        AudioManager.AudioManagerCallback,
        SpeechHelper.SpeechHelperCallback,
        ToneGenerator.ToneGeneratorCallback
 {
    private String TAG = "RDEBUG" + this.getClass().getSimpleName();


    private final float[] tmpVec3 = new float[3];
    private final float[] tmpPos = new float[2];
    private final float[] viewAreaSize = new float[2];
    private final float[] canvasSize = new float[2];
    private final float[] canvasCenterLeft = new float[2];
    private final float[] canvasCenterRight = new float[2];

    private final float[] canvasOffsetLeft = new float[2];
    private final float[] canvasOffsetRight = new float[2];

    private Orientation orientation;
    private float alphaConstellationLines;

    private HashMap<String, Integer> playedAudioList;

    private ColorHelper colorHelper;

    private float inclinationPixel; // signed number describing left -> right deviation in pixel
    private float tiltOffset;

    private int selectedConstellation;
    private int selectedObject;

    private long selectionDisableTimeCounter;
    private AudioManager audioManager;
    private boolean alignAtDaytime;
    private int textColor;
    private boolean isGuidanceAudioOn;
    private boolean showInfoForAllStars;
    private boolean showStarInfo;
    private boolean showObjectInfo;
    private boolean showConstellationName;

    private ToneGenerator toneGenerator;
    private SpeechHelper speechHelper;
    private TimeHelper updateTimeStamp;
    private float constellationCenterTime;
    private float objectCenterTime;
    private int centerConstellationID;
    private float minBrightObjectDistance;
    private boolean blockTone;

    private boolean searchObjectFound;
    private int _searchObject;
    private int centerObject;

    private int infoFrameObject;
    private int zoomToObjectState;
    private int zoomLabelState;
    private int zoomInfoFrameState;
    private int activeMode;
    private int alignmentObject;
    private String alignmentObjectName;

    public int calibrationModeSingleObject;

    ArrayList<Integer> centerObjectCandidates;
    private float centerObjectMagnitude;
    private float[] objectFloatData;
    private int totalObjectCount;

    private int[] calibrationObjectList;
    private int calibrationObjectCount;
    private int[] calibrationObjectAmbiguityList;

    private boolean doNotInterruptAudio;

    private boolean lockPointOfViewToObject;
    private boolean pointOfViewIsLocked;

    DrawSkyViewCallback delegate;

    public interface DrawSkyViewCallback {
        void onSetMenuState(boolean menuOn);

        void onDisplayObjectRotation(int number);

        void onDidFinishStarCalibration(boolean finished);

        void onStartInitQuizArraysTimer(int delay);

        void onInvalidateToneTimer();

        void onSetMinimumScreenBrightnessForReadability();

        void onDimScreenBrightness();

        void onStartUnblockToneTimer(int delay);

        void onStartUnblockQuizCheckTimer(int delay);

        void onDidEndAudio(String idfrom,String idto,boolean completed);

        void onDidCenterObject(boolean complete);

        void onDidFinishDrawing();

        void onSetCanvasFieldOfView(float fov);
    }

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


        if(orientation.getPositionHoldTime() > 2.0f && !Orientation.isCalibrationMode) {
            if (orientation.isCompassCorrectionOverflow) {
                drawText("COMPASS DISTORTION", 0.0f, MathHelper.toRadians(-1.0f), 1.0f, sizeFac, textColor);
            }
            if (orientation.isGravCorrectionOverflow) {
                drawText("ACCEL DISTORTION", 0.0f, MathHelper.toRadians(1.0f), 1.0f, sizeFac, textColor);
            }
        }

        if(MatrixUtils.vector3LengthSquared(Orientation.getAlignmentPointEquatorialXYZ()) > 0.0f) {
            float courseDeltaAlign = UtilHelper.deltaAzimuthRAD(Orientation.getAlignemtPointHorizontalPolar()[0],Orientation.getViewPointHorizontalPolar()[0]);
            float altDeltaAlign = Orientation.getAlignemtPointHorizontalPolar()[1] - Orientation.getYprMagGrav()[1];
            float courseDeltaGravAlign = UtilHelper.deltaAzimuthRAD(Orientation.getAlignemtPointHorizontalPolar()[0],Orientation.getYprMagGrav()[0]);
            float altDeltaGravAlign = Orientation.getAlignemtPointHorizontalPolar()[1] - Orientation.getYprMagGrav()[1];

            alignmentObjectName = AstroDataLoader.getLocalizedObjectName(alignmentObject);
            drawText(alignmentObjectName, 0.0f, MathHelper.toRadians(-10.0f), 1.0f, sizeFac, textColor);

            textLine = String.format(Locale.getDefault(),"Az: %3.1f      Alt: %3.1f",
                    MathHelper.toDegrees(UtilHelper.truncAngleRAD(Orientation.getAlignemtPointHorizontalPolar()[0])),
                    MathHelper.toDegrees(Orientation.getAlignemtPointHorizontalPolar()[1]));
            drawText(textLine, 0.0f, MathHelper.toRadians(-12.0f), 1.0f, sizeFac, textColor);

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

    public void lockPointOfViewToObject(int objectIndex) {
        pointOfViewIsLocked = true;
        objectIndex *= 6; // -> calculate offset into array
        orientation.setLockPointEquatorialXYZ(objectFloatData[objectIndex],objectFloatData[objectIndex + 1],objectFloatData[objectIndex + 2],false);
    }

    private void unlockPointOfView() {
        Rlog.d(TAG, "drawSkyView.unlockPointOfView");
        pointOfViewIsLocked = false;
    }

     public void cancelInfoAudio () {
        if(!doNotInterruptAudio) {
            audioManager.cancelInfoAudio();
            blockTone = false;
        }
    }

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
        if(zoomToObjectState > 0) {
            startUnZoomFromObject();
        }
        _searchObject = 0; // cancel search
        if(activeMode == 12) {
            orientation.cancelAltitudeCalibration();
            setMode(AppSettings.getSettingInteger(Constants.kSettingLastActiveMode));
            selectionDisableTimeCounter = 50; // deactivate object selection
            playStartSound();
            if(delegate != null) {
                delegate.onDidFinishStarCalibration(false);
            }
        }
        if(activeMode == 5) {
            initQuizConstellation();
        }
    }

    private void checkAlignment() {
        if (activeMode != 12) {
            if (alignmentObject > 0 && (SkyCalc.isSunBelowHorizon || alignAtDaytime)) {
                // cancel alignment when switching from center object info mode
                if (infoFrameObject > 0 && infoFrameObject != alignmentObject) {
                    orientation.clearAlignmentPosition();
                } else if (orientation.getPositionHoldTime() > 1.0f && centerConstellationID <= 0) {
                    if (AppSettings.getPreferenceBool(Constants.kShowCompassDebugInfo_preference)) {
                        markObjectWithCircle(alignmentObject, colorHelper.yellowColor);
                    }
                    int offset = alignmentObject * 6; // offset into objectFloatData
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
                int offset = alignmentObject * 6; // offset into objectFloatData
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
        if(calibrationModeSingleObject > 0) {
            return index == calibrationModeSingleObject;
        } else {
            for (int i = 0; i < calibrationObjectCount; i++) {
                if (index == calibrationObjectList[i] && calibrationObjectAmbiguityList[i] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkCenterObject() {
        String objectID;
        float deltaSec = updateTimeStamp.getMillisSinceLastTimeStamp(true) * 1.0e-3f;
        if(isGuidanceAudioOn && !blockTone) {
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
        float minObjectDistance = 999.0f;
        for(int i = 0; i < centerObjectCandidates.size(); i++) {
            int objectIndex = centerObjectCandidates.get(i);
            if(AstroDataLoader.isConstellation(objectIndex)) {
                didStartNewConstellation = false;
                if(objectIndex == _searchObject) {
                    selectedConstellation = objectIndex;
                    didStartNewConstellation = true;
                }
                // check if pov is still inside constellation area
                if(centerConstellationID == objectIndex) {
                    // with guidance audio react quickly, otherwise wait a little before playing audio
                    constellationCenterTime += deltaSec;
                    objectID = AstroDataLoader.getObjectID(objectIndex);
                    cpos = 0.4f;
                    if(playedAudioList.get(objectID) != null) {
                        // play second+ time with longer pause before playing audio
                        cpos = 1.4f;
                    }
                    cpos = isGuidanceAudioOn ? 0.1f : cpos;
                    if(constellationCenterTime > cpos && selectedConstellation != objectIndex) {
                        selectedConstellation = objectIndex;
                        if(activeMode != 4 && activeMode != 2) {
                            didStartNewConstellation = true;
                        }
                    }
                } else {
                    constellationCenterTime = 0.0f;
                }
                if(didStartNewConstellation && !doNotInterruptAudio) {
                    if(showConstellationName && zoomLabelState == 0) {
                        showZoomLabelWithText(getConstellationName(objectIndex), 0,0);
                    }
                    speakName(getConstellationName(objectIndex));
                    playAudioForObject(objectIndex);
                }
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
                if(objectIndex == _searchObject) {
                    nearestObject = objectIndex;
                } else {
                    tmpVec3[0] = objectFloatData[objectIndex * 6];
                    tmpVec3[1] = objectFloatData[objectIndex * 6 + 1];
                    tmpVec3[2] = objectFloatData[objectIndex * 6 + 2];
                    getPositionForEquatorialCoordinates(tmpVec3, tmpPos);
                    cpos = MatrixUtils.vector2LengthSquared(tmpPos);
                    // compensate for larger object field with a small offset
                    if(AstroDataLoader.isSkyObject(objectIndex)) {
                        cpos *= 0.2f;
                    }  // a slightly smaller distance should make it easier to choose from round shaped object area
                    if(cpos < minObjectDistance) {
                        nearestObject = objectIndex;
                        minObjectDistance = cpos;
                    }
                }
            }
        }
        centerConstellationID = constellation;

        if (nearestObject <= 0) {
            objectCenterTime = 0.0f;
            centerObjectMagnitude = 99.0f;
        } else {
            centerObjectMagnitude = getObjectFloat(nearestObject, 4);
        }
        // check calibration mode first because treat object differently than in normal mode
        if(activeMode == 12) {
            handleCalibrationObject(nearestObject,deltaSec);
        } else {
            if (nearestObject <= 0) {
                if (zoomInfoFrameState == 1 || zoomInfoFrameState == 2) {
                    startUnZoomObjectInfoFrame();
                }
                if (zoomLabelState == 0) {
                    showTinyCirclePOV();
                }
                centerObject = 0;
            } else {
                boolean showInfoFrame = showObjectInfo;
                if (AstroDataLoader.isStar(nearestObject)) {
                    showInfoFrame = showStarInfo;
                    if(showInfoFrame) {
                        if(UtilHelper.isBlank(AstroDataLoader.getLocalizedTrivialName(nearestObject))) {
                            // star without trivial name -> show only if all stars are enabled or it is bright enough
                            showInfoFrame = showInfoForAllStars || (centerObjectMagnitude < 4.0f);
                        }
                    }
                }
                if (nearestObject == _searchObject) {
                    showInfoFrame = true;
                    speakName(AstroDataLoader.getLocalizedString("FOUND"));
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
                        if(zoomToObjectState == 0) {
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
                        if (selectionDisableTimeCounter <= 0) {
                            if (!mediaIsPlaying()) {
                                if(activeMode != 10) {
                                    if(!isGuidanceAudioOn && AstroDataLoader.hasImage(centerObject) ) {
                                        if (objectCenterTime > 2.2f) {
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
                    showTinyCirclePOV();
                }
            }
        }
    }



}
