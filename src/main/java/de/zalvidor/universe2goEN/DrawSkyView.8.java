package de.zalvidor.universe2goEN;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.Locale;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback, SpeechHelper.SpeechHelperCallback, ToneGenerator.ToneGeneratorCallback {

    // Callback
    public interface DrawSkyViewCallback {
        void onDidFinishDrawing();
        void onDidEndAudio(String type_object, String audio_filename, boolean is_description);
        void onDidCenterObject(boolean active);
        void onSetMinimumScreenBrightnessForReadability();
        void onDimScreenBrightness();
        void onSetCanvasFieldOfView(float zoom_factor);
        void onDisplayObjectRotation(int rotation);
        void onStartInitQuizArraysTimer(int delay);
        void onStartUnblockQuizCheckTimer(int delay);
        void onStartUnblockToneTimer(int delay);
        void onInvalidateToneTimer();
        void onDidFinishStarCalibration(boolean to_planets);
        void onSetMenuState(boolean active);
    }

    private String TAG = "RDEBUG" + getClass().getSimpleName();

    private float canvasPixelFactorY;
    private final float[] canvasSize = new float[2];

    // Drawing
    private int infoFrameObject, speechAdvancerIndex;

    private int zoomObject;
    private float zoomToObjectZoomFactor, zoomToObjectFinalZoomFactor, infoFrameZoomFactor;
    private int zoomToObjectState, zoomInfoFrameState;
    private long zoomToObjectStayCounter;

    private String zoomLabelText;
    private int zoomLabelState, zoomLabelColor, zoomLabelDelayCount;
    private float zoomLabelZoomFactor;
    private long zoomLabelStayCounter, zoomLabelStayCycles;
    private String infoTextText;
    private long infoTextStayCounter, infoTextStayCycles;

    private InfoFrame infoFrameLeft;
    private InfoFrame infoFrameRight;
    private boolean leftEye;
    private boolean rightEye;
    private int textColor;

    private float objectCenterTime;

    private ArrayList<Integer> calibrationPointsList;
    private int calibrationPointsCount;
    public int calibrationModeSingleObject;

    private int activeMode;

    private int _searchObject;
    public float _zoomFactor;

    private float alphaStars;
    private float alphaConstellationLines;

    private Orientation orientation;
    private AudioManager audioManager;
    private SpeechHelper speechHelper;
    private float[] objectFloatData;
    private boolean searchObjectFound;
    private Canvas mCanvas;

    // AudioManager Parameters

    public boolean blockAudio;

    private boolean isGuidanceAudioOn;
    private boolean useSpeechHelp;
    private boolean speechIsAvailable;

    private boolean doNotInterruptAudio;

    private long selectionDisableTimeCounter;

    // Draw Parameters - set by the activate...Mode() methods
    private boolean showStars;
    private boolean showPlanets;
    private boolean showInvisiblePlanets;
    private boolean showSpecials;
    private boolean showComets;
    private boolean showMeteors;
    private boolean showConstellations;
    private boolean showConstellationLines;
    private boolean showConstellationName;
    private boolean showConstellationArt;
    private boolean showSkyObjects;
    private boolean showPlanetName;
    private boolean showSkyObjectName;
    private boolean showStarInfo;
    private boolean showObjectInfo;

    private boolean isFirstQuizConstellation;

    private TimeHelper updateTimeStamp;

    TextPaint paintText;
    DrawSkyViewCallback delegate;

    private void zoomToObject() {
        if (zoomToObjectZoomFactor < zoomToObjectFinalZoomFactor) {
            zoomToObjectZoomFactor = zoomToObjectZoomFactor * MathHelper.pow(zoomToObjectFinalZoomFactor - _zoomFactor, 0.05F);
            zoomToObjectZoomFactor = MathHelper.MIN(zoomToObjectZoomFactor, zoomToObjectFinalZoomFactor);
            setCanvasFieldOfView(zoomToObjectZoomFactor);
            return;
        }
        // zoomed in: keep the object for a while and play its audio
        zoomToObjectState = 2;
        zoomToObjectStayCounter = 120L;
        playAudioForObject(zoomObject);
    }

    private void startUnZoomFromObject() {
        if (zoomToObjectState > 0) {
            Rlog.d(TAG, "startUnZoomFromObject");
            zoomToObjectState = 4;
            zoomToObjectStayCounter = 0L;
        }
    }

    private void unZoomFromObject() {
        if (zoomToObjectZoomFactor > _zoomFactor) {
            zoomToObjectZoomFactor = zoomToObjectZoomFactor / MathHelper.pow(zoomToObjectFinalZoomFactor - _zoomFactor, 0.05F);
            zoomToObjectZoomFactor = MathHelper.MAX(zoomToObjectZoomFactor, _zoomFactor);
            Rlog.d(TAG, String.format(Locale.getDefault(), "unZoomFromObject with Zoom %3.3f", zoomToObjectZoomFactor));
            setCanvasFieldOfView(zoomToObjectZoomFactor);
            return;
        }
        Rlog.d(TAG, "unZoomFromObjectFinished");
        zoomObject = 0;
        zoomToObjectState = 0;
        zoomToObjectZoomFactor = _zoomFactor;
        selectionDisableTimeCounter = 50L;
        unlockPointOfView();
        unselectObject();
    }

    private void showInfoFrameForObject(int infoFrameObject) {
        if (infoFrameObject > 0) {
            this.infoFrameObject = infoFrameObject;
            // six float values per object
            int index = infoFrameObject * 6;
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

    private void startZoomObjectInfoFrame() {
        if (zoomInfoFrameState == 0 && zoomToObjectState == 0) {
            if (delegate != null) {
                delegate.onDidCenterObject(true);
            }
            Rlog.d(TAG, "startZoomObjectInfoFrame");
            zoomInfoFrameState = 1;
            if (infoFrameZoomFactor == 1.0F) {
                infoFrameZoomFactor = 0.2F;
                setInfoFrameSizeAndPosition();
            }
        }
    }

    private void zoomObjectInfoFrame() {
        if (infoFrameZoomFactor < 1.0F) {
            infoFrameZoomFactor = infoFrameZoomFactor * 1.2F;
        } else {
            zoomInfoFrameState = 2;
        }
        infoFrameZoomFactor = MathHelper.MIN(infoFrameZoomFactor, 1.0F);
        setInfoFrameSizeAndPosition();
    }

    private void startUnZoomObjectInfoFrame() {
        if (zoomInfoFrameState == 1 || zoomInfoFrameState == 2) {
            Rlog.d(TAG, "startUnZoomObjectInfoFrame");
            zoomInfoFrameState = 3;
        }
        unlockPointOfView();
        if (delegate != null) {
            delegate.onDidCenterObject(false);
        }
    }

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
        zoomInfoFrameState = 0;
        infoFrameObject = 0;
        infoFrameLeft = null;
        infoFrameRight = null;
    }

    private void setInfoFrameSizeAndPosition() {
        if (leftEye) {
            infoFrameLeft.draw(mCanvas);
        }
        if (rightEye) {
            infoFrameRight.draw(mCanvas);
        }
    }

    public void showInfoTextWithText(String infoTextText, int stayCycles) {
        if (!UtilHelper.isBlank(infoTextText)) {
            this.infoTextText = infoTextText;
            if (stayCycles == 0) {
                infoTextStayCycles = 120L;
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

    public void showZoomLabelWithText(String zoomLabelText, int zoomLabelDelayCount, int stayCycles) {
        if (!UtilHelper.isBlank(zoomLabelText)) {
            this.zoomLabelText = zoomLabelText;
            if (zoomLabelDelayCount == 0) {
                activateZoomLabel();
            } else {
                this.zoomLabelDelayCount = zoomLabelDelayCount;
            }
            if (stayCycles == 0) {
                zoomLabelStayCycles = 5L;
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

    private void startZoomZoomLabel() {
        if (zoomLabelState == 0) {
            Rlog.d(TAG, "startZoomZoomLabel");
            zoomLabelStayCounter = 0L;
            zoomLabelZoomFactor = 0.125F;
            setZoomLabelSizeAndPosition();
            zoomLabelState = 1;
        }
    }

    // zoomLabelState: 1 = zooming in, 2 = showing, 3 = zooming out
    private void updateZoomLabel() {
        if (zoomLabelDelayCount > 0) {
            zoomLabelDelayCount--;
            if (zoomLabelDelayCount == 0) {
                activateZoomLabel();
            }
        } else if (zoomLabelState == 1) {
            zoomZoomLabel();
        } else if (zoomLabelState == 2) {
            zoomLabelStayCounter++;
            setZoomLabelSizeAndPosition();
            if (zoomLabelStayCounter > zoomLabelStayCycles) {
                zoomLabelStayCounter = 0L;
                startUnZoomZoomLabel();
            }
        } else if (zoomLabelState == 3) {
            unZoomZoomLabel();
        }
    }

    private void zoomZoomLabel() {
        if (zoomLabelZoomFactor < 1.0F) {
            zoomLabelZoomFactor = zoomLabelZoomFactor * 1.2F;
        } else {
            zoomLabelState = 2;
            zoomLabelStayCounter = 0L;
        }
        zoomLabelZoomFactor = MathHelper.MIN(zoomLabelZoomFactor, 1.0F);
        setZoomLabelSizeAndPosition();
    }

    private void setZoomLabelSizeAndPosition() {
        if (!Float.isNaN(zoomLabelZoomFactor) && !UtilHelper.isBlank(zoomLabelText)) {
            float pixelNormFactor = ScreenScaler.getPixelNormFactor();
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
                    float lineHeight = 1.5F * lineFontSize / canvasPixelFactorY;
                    drawText(line, 0.0F, 0.5F * lineHeight * (lines.length - 1) - lineHeight * i, 1.0F, lineFontSize, zoomLabelColor);
                }
            }
        }
    }

    private void startUnZoomZoomLabel() {
        if (zoomLabelState == 1 || zoomLabelState == 2) {
            Rlog.d(TAG, "startUnZoomZoomLabel");
            zoomLabelState = 3;
        }
    }

    private void unZoomZoomLabel() {
        if (zoomLabelZoomFactor >= 0.125F) {
            zoomLabelZoomFactor = zoomLabelZoomFactor * 0.8333333F;
        } else {
            zoomLabelState = 0;
            zoomLabelText = null;
        }
        setZoomLabelSizeAndPosition();
    }

    public void setMode(int mode) {
        switch (mode) {
            case 1:
                activateDiscoveryMode();
                break;
            case 2:
                activateExpertMode();
                break;
            case 3:
                activateMythologyMode();
                break;
            case 4:
                activateDeepSkyMode();
                break;
            case 5:
                activateQuizMode();
                break;
            case 9:
                activate3DMode();
                break;
            case 10:
                activateStarmapMode();
                break;
            case 12:
                activateCalibrationMode();
                break;
            case 13:
                activateTestMode();
                break;
            default:
                activateStarterMode();
                break;
        }
        // remember only the regular viewing modes
        if (mode == 0 || mode == 1 || mode == 3 || mode == 4 || mode == 9 || mode == 2) {
            AppSettings.setSettingInteger(mode, Constants.kSettingLastActiveMode);
        }
        setEyes();
    }

    public int getActivateMode() {
        return activeMode;
    }

    private void activateTestMode() {
        Rlog.d(TAG, "activateTestMode");
        activeMode = 13;
        resetDrawSkyViewParameters();
        showStars = true;
        showPlanets = true;
        showSkyObjects = true;
    }

    private void activateStarmapMode() {
        Rlog.d(TAG, "activateStarmapMode");
        activeMode = 10;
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

    private void activateCalibrationMode() {
        Rlog.d(TAG, "activateCalibrationMode");
        activeMode = 12;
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

    private void activateStarterMode() {
        Rlog.d(TAG, "activateStarterMode");
        activeMode = 0;
        resetDrawSkyViewParameters();
        showStars = true;
        showConstellations = true;
        showConstellationName = true;
        showConstellationLines = true;
        showPlanets = true;
        showPlanetName = true;
        showInvisiblePlanets = true;
        showObjectInfo = true;
        showMeteors = isPerseidTime();
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("STARTER-MODE"), 3, 0);
    }

    private void activateDiscoveryMode() {
        Rlog.d(TAG, "activateDiscoveryMode");
        activeMode = 1;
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
        activeMode = 2;
        resetDrawSkyViewParameters();
        applyDrawParametersFromSettings();
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("EXPERT-MODE"), 3, 0);
    }

    private void activateMythologyMode() {
        Rlog.d(TAG, "activateMythologyMode");
        activeMode = 3;
        resetDrawSkyViewParameters();
        showStars = true;
        showConstellations = true;
        showConstellationArt = true;
        showConstellationName = true;
        showConstellationLines = true;
        alphaConstellationLines = AppSettings.getPreferenceFloat(Constants.kAlphaConstellationLines_preference) * 0.6F;
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("MYTHOLOGY-MODE"), 3, 0);
    }

    private void activateDeepSkyMode() {
        Rlog.d(TAG, "activateDeepSkyMode");
        activeMode = 4;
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
        alphaStars = AppSettings.getPreferenceFloat(Constants.kAlphaStars_preference) * 0.7F;
        alphaConstellationLines = AppSettings.getPreferenceFloat(Constants.kAlphaConstellationLines_preference) * 0.6F;
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("DEEP-SKY-MODE"), 3, 0);
    }

    private void activate3DMode() {
        Rlog.d(TAG, "activate3DMode");
        activeMode = 9;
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

    private void activateQuizMode() {
        Rlog.d(TAG, "activateQuizMode");
        activeMode = 5;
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
                audioManager.playInfo(Constants.kQuizIntroductionHelp);
            }
        }
        showZoomLabelWithText(AstroDataLoader.getLocalizedString("QUIZ-MODE"), 3, 0);
    }
}
