package de.zalvidor.universe2goEN;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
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
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback,
        SpeechHelper.SpeechHelperCallback,
        ToneGenerator.ToneGeneratorCallback {

    private static int[] quizConstellations = new int[88];

    private String TAG= "RDEBUG" + getClass().getSimpleName();

    /////////////////////////
    private final float[] tmpPos1 = new float[2];
    private final float[] tmpPos2 = new float[2];
    private final float[] tmpVec3 = new float[3];
    /////////////////////////

    // public
    public boolean sleep;
    public boolean blockAudio;
    /////////////////////////

    private boolean doNotInterruptAudio;
    private boolean useSpeechHelp;
    private boolean isGuidanceAudioOn;
    private boolean blockTone;

    private AudioManager audioManager;
    private SpeechHelper speechHelper;
    private boolean speechIsAvailable;
    private ColorHelper colorHelper;


    /////////////////////////
    // quiz mode
    private int quizSolvedCount;
    private static int[] solvedQuizConstellations = new int[88];  // 88 constellations maximal
    private int quizLevel;
    private boolean specialIsOn;
    private boolean blockQuizCheck;

    private boolean isFirstQuizConstellation;
    private int quizConstellationCount;
    private int quizIndex;
    private int quizFalseTrys;



    /////////////////////////
    DrawSkyViewCallback delegate;
    /////////////////////////
    private boolean showSkyObjects;
    private boolean showSkyObjectName;
    private boolean showSkyObjectNGCAll;
    /////////////////////////
    private boolean showstarMag8;
    /////////////////////////
    private boolean showStarAll;
    /////////////////////////
    private boolean showConstellations;
    private boolean showConstellationName;
    private boolean showConstellationNameLatin;
    private boolean showConstellationLines;
    private boolean showConstellationArt;
    /////////////////////////
    private boolean showPlanets;
    private boolean showPlanetName;
    private boolean showInvisiblePlanets;
    private boolean showComets;
    private boolean showCometName;
    /////////////////////////
    private boolean showSatellites;
    private boolean showSatelliteName;
    /////////////////////////
    private boolean showSpecials;
    private boolean showSpecialName;
    /////////////////////////
    private boolean showHorizontalGrid;
    private boolean showEquatorialGrid;
    private boolean showStars;
    private boolean showStarName;
    private boolean showStarColor;
    private boolean showStarImageInInfo;
    private boolean showStarInfo;
    private boolean showInfoForAllStars;
    private boolean showObjectInfo;
    private boolean lockPointOfViewToObject;
    private int starImageType;
    private boolean showMeteors;
    private ArrayList<Integer> searchObjectList;

    private int centerObject; //index of current center object
    private int selectedObject; //sky object currently selected
    private int nextAudioObject;
    private int zoomToObjectState;
    private long zoomToObjectStayCounter;
    private int selectedConstellation; //constellation currently selected

    private float alphaStars;
    private float alphaConstellationLines;
    private float alphaConstellationArt;
    private float alphaDeepSky;
    private float alphaLabels;

    private ToneGenerator toneGenerator;
    private MeteorObject meteor;

    private short[] calcIndexOfObjectIndex;
    private float[] objectFloatData;
    private float[] objectCalcData;
    private Orientation orientation;

    private boolean isPerseidTime() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return (calendar.get(Calendar.MONTH) + 1) == 8 && day >= 11 && day <= 13;
    }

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

    public void initQuizArrays() {
        int i;
        int j;
        int idx;

        for (i=0; i < 88; i++) {
            solvedQuizConstellations[i] = 0; // prepare to try all constellations
        }

        for (j=0; j < AstroDataLoader.constellationDataList.length; j++) {

            idx = AstroDataLoader.constellationDataList[j] * 6;
            tmpVec3[0] = objectFloatData[idx];
            tmpVec3[1] = objectFloatData[idx + 1];
            tmpVec3[2] = objectFloatData[idx + 2];
            // no quiz for constellations below horizon
            if (Orientation.isEquatorialPositionAboveHorizon(tmpVec3)) {
                if (quizConstellationCount < 88) {
                    quizConstellations[quizConstellationCount] = AstroDataLoader.constellationDataList[j];  //contains the constellation index
                    quizConstellationCount++;
                }
            }
        }
        quizIndex = -1;
    }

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
            if (tryCount >= 2000) {  // no unsolved constellation found
                showZoomLabelWithText("END QUIZ MODE!", 0, 0);
                cancelActions();
                activateDiscoveryMode();
                quizIndex = -1;
                return;
            }
            if (quizIndex >= 0) {  // we found a constellation
                constellationIdx = quizConstellations[quizIndex];
                audioManager.playSound("bloopUp.mp3");
                lockPointOfViewToObject(constellationIdx);
                quizFalseTrys = 0;
                orientation.resetPositionHoldTime();
                if (quizLevel == 1) {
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

    private void checkQuizStatus () {
        int constellationIdx;
        short idx;
        float centerObjectTargetAzi;
        float centerObjectTargetDec;
        float deltaAzi;
        float deltaDec;

        if (!blockQuizCheck) {

            if (quizIndex >= 0) {
                constellationIdx = quizConstellations[quizIndex];
                idx = calcIndexOfObjectIndex[constellationIdx];
                if (idx > 0 ) {  // object has calculated data

                    centerObjectTargetAzi = objectCalcData[idx * 8 + 5];
                    centerObjectTargetDec = objectCalcData[idx * 8 + 6];
                } else {
                    centerObjectTargetAzi = 0.0f;
                    centerObjectTargetDec = 0.0f;
                }
                deltaAzi = UtilHelper.deltaAzimuthRAD(Orientation.getYprMagGrav()[0], centerObjectTargetAzi);
                deltaDec = Orientation.getYprMagGrav()[1] - centerObjectTargetDec;
                if (MathHelper.fabs(deltaAzi) < 0.6f && MathHelper.fabs(deltaDec) < 0.1) { // correct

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
                    solvedQuizConstellations[quizIndex] = 1;
                    quizIndex = -1;
                    return;

                } else { // wrong

                    showZoomLabelWithText(AstroDataLoader.getLocalizedString("WRONG"), 0, 0);
                    quizFalseTrys++;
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
        float lumENE = MathHelper.MAX(meteor.getBrightness() * 3f, 1f);

        colorHelper.setCustomColor(255, white, white, white);
        drawLine(
                tmpPos1[0], tmpPos1[1], 0f,
                tmpPos2[0], tmpPos2[1], 0f,
                colorHelper.customColor,
                1.0f,
                lumENE
        );

        return true;
    }

    public boolean mediaIsPlaying() {
        return ((zoomToObjectState > 0) || audioManager.infoIsPlaying());
    }

    public boolean audioIsPlaying() {
        return (audioManager.infoIsPlaying());
    }

    @Override
    public void onDidEndAudio(final String filename, String audioType, boolean completed) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "onDidEndAudio  filename %s  completed  %b", filename, completed));

        if (zoomToObjectState == 2) {
            zoomToObjectState = 3;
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
        if ((object > 0) && (offset <= 6)) {
            return objectFloatData[object * 6 + offset];
        } else {
            return 0f;
        }
    }

    private String getObjectFloatAsString(int object, int offset) {
        return UtilHelper.getStringFromFloat(getObjectFloat(object, offset));
    }

    /**** Speech / Speak ******/

    private String lastSpeech;
    private String[] speeches;

    private int speakIndex;
    private int speechAdvancerIndex; // 0 = none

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

    private void speakName(final String name) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "speakName %s", name));

        if (isGuidanceAudioOn) {
            if (!speechHelper.isSpeaking()) {
                toneGenerator.stopTone();
                blockTone = true;

                if (speechIsAvailable && speechHelper != null) {
                    speechHelper.speakName(name);
                }
                lastSpeech = name;
            }
        }
    }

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
            speakName(getConstellationName(quizConstellations[quizIndex]));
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

    class InfoFrame extends Drawable {
        Canvas infoFrameCanvas;
        private Bitmap bitmap;
        private boolean isLeft;

    }

    public interface DrawSkyViewCallback {

        void onDidEndAudio(final String filename, String audioType, boolean completed);

        void onDidFinishDrawing();

        void onDimScreenBrightness();

        void onDisplayObjectRotation(int degrees);

        void onInvalidateToneTimer();  // Signal to invalidate the ToneGenerator

        void onSetCanvasFieldOfView(float degrees);

        void onSetMenuState(boolean open);

        void onSetMinimumScreenBrightnessForReadability();

        void onStartUnblockQuizCheckTimer(int milliSeconds);

        void onStartInitQuizArraysTimer(int milliSeconds);

        void onStartUnblockToneTimer(int milliSeconds);

        void onDidCenterObject(boolean startingup);

        void onDidFinishStarCalibration(boolean bAutoCalib);
    }
}
