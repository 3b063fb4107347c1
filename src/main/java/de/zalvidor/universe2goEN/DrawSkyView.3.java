package de.zalvidor.universe2goEN;
import android.view.View;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback,
        SpeechHelper.SpeechHelperCallback, ToneGenerator.ToneGeneratorCallback {

    private int activeMode;
    public int calibrationModeSingleObject;
    public boolean blockAudio = false;
    private long selectionDisableTimeCounter = 0;
    private final float[] tmpVec3 = new float[3];
    private String TAG = "RDEBUG" + this.getClass().getSimpleName();
    private AudioManager audioManager;
    private float[] rotationMatrixE2Canvas = new float[9];
    private final float[] canvasFieldOfView = new float[2]; // x: azimuth (phi), y: altitude (theta)
    private float canvasYSquared = 0;
    private float canvasXSquared = 0;
    private float[] objectFloatData;
    private int textColor;
    private Orientation orientation;
    private int alignmentObject = 0;
    private ArrayList<Integer> calibrationPointsList;
    private int calibrationPointsCount = 0;
    private HashMap<String, Integer> playedAudioList = null;
    private boolean doNotInterruptAudio = false;
    private float objectCenterTime = 0.0f;
    private boolean blockTone = false;
    private SpeechHelper speechHelper;
    private boolean speechIsAvailable = false;
    private int selectedObject = 0;
    private int zoomToObjectState;
    private long zoomToObjectStayCounter = 0;
    DrawSkyViewCallback delegate = null;
    private boolean searchObjectFound = false;
    private boolean useSpeechHelp;
    private ArrayList<Integer> searchObjectList;
    private int _searchObject;
    private int nextAudioObject;
    private ColorHelper colorHelper;
    private float realPixelFactorX;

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

                if (orientation.getPositionHoldTime() >= objectTime + holdTime) {
                    // SINGLE OBJECT CALIBRATION FINISHED
                    Rlog.d(TAG, "Finish single object calibration");
                    finished = true;
                    successfully = true;

                    // 6 floats per object, position vector in the first three
                    tmpVec3[0] = objectFloatData[calibrationModeSingleObject * 6];
                    tmpVec3[1] = objectFloatData[calibrationModeSingleObject * 6 + 1];
                    tmpVec3[2] = objectFloatData[calibrationModeSingleObject * 6 + 2];

                    // Add the calibration object and perform calibration
                    orientation.addCalibrationPoint(object, tmpVec3);
                    orientation.calibrateWithSinglePoint();
                }
            }
        } else {

            for (int i = 0; i < calibrationPointsCount; i++) {
                String n = UtilHelper.getStringFromInt(i + 1);
                float k = (i * 2.0f - 2.0f);
                drawText(n, MathHelper.toRadians(k), MathHelper.toRadians(-5.0f), 1, 10 * ScreenScaler.getPixelNormFactor(), textColor);
            }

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
                if (isValidCalibrationObject(object) && !doNotInterruptAudio) {
                    float holdTime = 1.0f;

                    if (object == alignmentObject) {
                        objectCenterTime += dt;
                    }

                    int remTime = 6;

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

                            if (objectCenterTime >= remTime) {
                                boolean addPoint = true;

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
                                    tmpVec3[0] = objectFloatData[object * 6];
                                    tmpVec3[1] = objectFloatData[object * 6 + 1];
                                    tmpVec3[2] = objectFloatData[object * 6 + 2];

                                    // Play event tone
                                    audioManager.playSound("bloop.wav");

                                    orientation.addCalibrationPoint(object, tmpVec3);
                                }

                                // now get the collected data and filter it
                                if (calibrationPointsCount >= 3) {
                                    finished = true;
                                    successfully = true;
                                    Rlog.d(TAG, "Collection of calibration points finished with success");

                                    // Prepare acquired calibration points
                                    orientation.analyseCalibrationPoints();
                                }

                            } else {
                                drawText(AstroDataLoader.getLocalizedString("CALIBRATING_STAR"), 0, MathHelper.toRadians(3.0f), 1, 15 * ScreenScaler.getPixelNormFactor(), textColor);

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

                String infoText = String.format(Locale.getDefault(),"%s|%s: %s|%s: %s||%s",AstroDataLoader.getLocalizedString("FINISHED"), AstroDataLoader.getLocalizedString("COMPASS_QUAL"), qAz, AstroDataLoader.getLocalizedString("ACCEL_QUAL"), qAlt,readyText);
                showInfoTextWithText(infoText, 0);
                AppSettings.setSettingBool(true, Constants.kStarCalibrationWasDone);

            } else {
                Rlog.d(TAG, "Calibration is finishing without success");
                showInfoTextWithText("CALIBRATION_FAILED", 0);
            }

            // back to last mode
            setMode(AppSettings.getSettingInteger(Constants.kSettingLastActiveMode));

            blockAudio = false;
            playStartSound();
            if (delegate != null) {
                delegate.onDidFinishStarCalibration(true);
            }

        }
    }

    private void unselectObject() {
        Rlog.d(TAG, "Object unselected");
        selectedObject = 0;
    }

    private void playAudioForObject(int objectIndex) {
        String audioName = "";
        if (!blockAudio && !doNotInterruptAudio) {
            // as long as the shake help was not shown, play it instead of the object audio
            boolean slideShakeHelp = true;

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
                if (activeMode == 3) {
                    audioName = AstroDataLoader.getObjectMythology(objectIndex);
                } else {
                    audioName = AstroDataLoader.getObjectAudioName(objectIndex);
                }

                if (!UtilHelper.isBlank(audioName)) {

                    if (delegate != null) {
                        delegate.onInvalidateToneTimer();
                    }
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
                    if (zoomToObjectState == 2) {
                        zoomToObjectState = 3;
                    }
                    if (zoomToObjectStayCounter <= 0) {
                        startUnZoomFromObject();
                    }
                }
            }
        } else {
            // zoom stay -> zoom out
            if (zoomToObjectState == 2) {
                zoomToObjectState = 3;
            }
            if (zoomToObjectStayCounter <= 0) {
                startUnZoomFromObject();
            }

        }
    }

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
        return getPositionForEquatorialCoordinates(objectFloatData[6 * object], objectFloatData[6 * object + 1], objectFloatData[6 * object + 2], outBuffer);
    }

    private float getPositionForEquatorialCoordinates(float[] a, float[] outBuffer) {
        return getPositionForEquatorialCoordinates(a[0], a[1], a[2], outBuffer);
    }

    private float getPositionForEquatorialCoordinates(float x, float y, float z, float outBuffer[]) {
        float rz = calculateCanvasPosition(x, y, z, outBuffer);

        if (rz < 0.0f) {
            return (float) Math.PI;
        }

        float qx = outBuffer[0] * outBuffer[0];
        float qy = outBuffer[1] * outBuffer[1];

        if (qx > 0.040000003f) {
            outBuffer[0] = MathHelper.asinf(outBuffer[0]);
        }

        if (qy > 0.040000003f) {
            outBuffer[1] = MathHelper.asinf(outBuffer[1]);
        }

        if (qx > canvasXSquared) {
            return MathHelper.fabs(outBuffer[0]) / canvasFieldOfView[0];

        } else if (qy > canvasYSquared) {
            return MathHelper.fabs(outBuffer[1]) / canvasFieldOfView[1];
        }

        return 0.0f;
    }

    private void removeObjectIndexFromList(int objectIndex, ArrayList<Integer> list) {
        if (list.size() == 0) {
            return;
        }

        if (list.contains(objectIndex)) {

            int index = list.indexOf(objectIndex);

            list.remove(index);
        }
    }

    public interface DrawSkyViewCallback {
        void onDisplayObjectRotation(int rotation);

        void onStartUnblockToneTimer(int delay);

        void onDidEndAudio(String audioName, String objectId, boolean finished);

        void onDidCenterObject(boolean set);

        void onSetMenuState(boolean b);

        void onInvalidateToneTimer();

        void onDidFinishStarCalibration(boolean success);

        void onDidFinishDrawing();

        void onSetCanvasFieldOfView(float fov);

        void onSetMinimumScreenBrightnessForReadability();

        void onDimScreenBrightness();

        void onStartUnblockQuizCheckTimer(int delay);

        void onStartInitQuizArraysTimer(int delay);
    }

}
