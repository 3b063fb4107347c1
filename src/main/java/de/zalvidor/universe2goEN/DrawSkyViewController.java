/*
 * Runs the sky-viewer screen: it builds a full-screen frame around a DrawSkyView, wires the
 * orientation sensor, audio player and optional speech engine to it as their callback target, and
 * switches to the menu or start screen when the user tilts the view below the horizon or taps the
 * back button. Lifecycle calls drive the shared state: onResume starts orientation and shows the
 * sky view, while onPause and every screen switch go through prepareForClosing, which stops
 * calculation, sensors and audio. java.util.Timer tasks, each posting its work back to the UI
 * thread, time the help audios, menu and shake lockouts, search timeout and a multi-stage Mars
 * special sequence of image rotations and a steerable panorama. A line-script simulator moves the
 * point of view step by step for demonstrations.
 */
package de.zalvidor.universe2goEN;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.GraphicsHelper;
import de.zalvidor.universe2goEN.tools.MatrixUtils;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as delegate for four sources: Orientation (new orientations, tilt and shake), DrawSkyView
 * (redraw, timers, brightness, special sequence), AudioManager (end of audio) and SpeechHelper
 * (end of speech). Most of their callbacks arrive off the UI thread, so anything touching views is
 * wrapped in runOnUiThread.
 */
public class DrawSkyViewController extends Activity implements Orientation.OrientationCallback,
        DrawSkyView.DrawSkyViewCallback, AudioManager.AudioManagerCallback, SpeechHelper.SpeechHelperCallback {


	/**
	 * Log tag built from the runtime class name, so a subclass would log under its own name.
	 */
	private String TAG = "RDEBUG" + this.getClass().getSimpleName();

	private DrawSkyView drawSkyView;
	private FrameLayout.LayoutParams skyViewLayoutParams;
	private Orientation orientation;
	private AudioManager audioManager;
	/**
	 * Shared sky calculator singleton; started in showSkyView and stopped in prepareForClosing.
	 */
	SkyCalc skyCalc;
	/**
	 * Created lazily on the first unblocked below-horizon event and reset to null when the menu
	 * opens, so the 5000 ms wait in onViewBelowHorizon restarts each time.
	 */
	private TimeHelper menuActivationTimestamp;
	boolean isPausing; // set to false onResume() and to true onPause()
	/**
	 * True once prepareForClosing has run; onPause and onStop skip their shutdown work while it is
	 * set, and onResume clears it.
	 */
	private boolean preparedForClosing;
	private FrameLayout screenFrame; // will be used to add subviews
	private ImageView blackScreenImageView;
	/**
	 * Canvas size in pixels from ScreenScaler, used for the field of view and to size the
	 * special-sequence images and labels.
	 */
	private float[] canvasSize;
	/**
	 * While true, tilting below the horizon cannot open the menu and a shake cannot end the
	 * special sequence; set by blockMenuForShortTime and cleared by the FreeMenuBlock timer task.
	 */
	private boolean menuBlock;
	/**
	 * While true, onShakeDetected returns at once; every accepted shake and every showSkyView set
	 * it for a few seconds.
	 */
	private boolean shakeBlock;
	private boolean speechIsAvailable;
	private boolean useSpeechHelp;
	private boolean waitForSpeech;
	private SpeechHelper speechHelper;

	// home-made simulator variables:
	ArrayList<String> simulationScript = new ArrayList<>();
	/**
	 * Index of the next script line to read; advanced by getNextLineFromSimulatorScript and set
	 * back by a RESTART line.
	 */
	int simulationScriptIndex;
	Timer timerSimulation;

	float incrementX;
	float incrementY;
	boolean demoPOVIsMoving;

	private boolean isGuidanceAudioOn;

	/**
	 * Set while an introduction audio must finish; activateMenuView refuses to leave the screen
	 * and the help-audio timers postpone themselves while it is true. Cleared at the end of any
	 * audio or speech.
	 */
	private boolean doNotInterruptAudio;
	Timer timerLabel;

	private Timer timerSpeech;
	private Timer timerTone;
	private Timer timerQuiz;
	private Timer timerMenuActivationBlock;
	private Timer timerShakeActivationBlock;
	private Timer timerSearchAutoDeactivation;
	private Timer timerHelpAudio;
	private Timer timerSpecial;

	private boolean isEyeCalibrationHintOn;
	private ImageView eyeCalibrationHintImageView;
	/**
	 * Mode to enable after the first introduction audio; -1 means none, so activateModeAfterAudio
	 * does nothing.
	 */
	private int nextModeAfterAudio;
	private int speechAdvancerIndex;
	boolean waitForAudioToFinish;
	int simulationCounter;
	/**
	 * Simulation counter value at which movePOV reads the next script line; a negative value stops
	 * movePOV entirely.
	 */
	int simulationCounterStop;
	/**
	 * Current simulated point of view as two polar values, moved towards targetCoords by
	 * incrementX and incrementY on each simulator tick.
	 */
	float[] horCoords = new float[2];
	float[] targetCoords = new float[2];
	float referenceYaw;

	float[] horCoordsCorrection = new float[2];

	/**
	 * Static scratch buffers shared by every instance; each call overwrites them, so a result must
	 * be used before the next call that fills the same buffer.
	 */
	private static final float[] tmpVec3 = new float[3];
	private static final float[] tmpVec3_1 = new float[3];
	private static final float[] tmpVec3_2 = new float[3];
	private static final float[] tmpPos = new float[2];
	private static final float[] tmpPolar = new float[2];

	/**
	 * Selects what the shared special timer does on each tick: 0 next rotation frame, 1 panorama
	 * update, 2 and 4 start the escape image timer with rover or rocket, 3 next escape frame, 5
	 * end of panorama; -1 means idle.
	 */
	int specialTimerTaskIndex;
	int wayPointCounter;

	boolean specialIsOn;
	boolean rotationIsOn;
	boolean panoramaIsOn;
	int noOfRotationPics;
	int noOfDescendPics;
	int noOfFlightPics;
	int noOfPathPics;
	int specialObjectIndex;
	String imageList[];
	int imageListIndex;
	/**
	 * Counts finished rotations in the Mars sequence: 0 leads to the descent frames, 1 to the
	 * panorama, 2 to the end of the special.
	 */
	int rotatorNextStepIndex;

	/**
	 * On-screen size of one panorama slice: the full image width divided by noOfPanoSlices, times
	 * the pixel norm factor.
	 */
	float[] panoramaSize;
	float[] panoramaImageSize;
	FrameLayout leftView;
	FrameLayout rightView;
	float[] canvasCenterLeft;
	float[] canvasCenterRight;
	ImageView leftPanoramaImageView;
	ImageView rightPanoramaImageView;
	ImageView leftPanoramaImageView2;
	ImageView rightPanoramaImageView2;
	ImageView leftImageView;
	ImageView rightImageView;
	ImageView leftCenterImageView;
	ImageView rightCenterImageView;
	ImageView leftTargetImageView;
	ImageView rightTargetImageView;
	TextView leftPanoramaInfoLabel;
	TextView rightPanoramaInfoLabel;
	TextView leftSpecialLabel;
	TextView rightSpecialLabel;

	/**
	 * Horizontal and vertical field of view of the canvas in radians at zoom 1; canvasFieldOfView
	 * below holds the same after dividing by the zoom.
	 */
	private final float[] realCanvasFieldOfView = new float[2];
	private final float[] canvasFieldOfView = new float[2];

	float inclination;

	int noOfPanoSlices = 5; // Number of slices per panorama image file
	/**
	 * Slice index each panorama view shows now; movePanorama compares against it so a bitmap is
	 * only set again when the slice changes.
	 */
	int panoCurrentSliceIndexLeft = 0;
	int panoCurrentSliceIndexRight = 0;
	int panoCurrentSliceIndexLeft2 = 0;
	int panoCurrentSliceIndexRight2 = 0;
	/**
	 * One bitmap per panorama slice, filled by loadPanorama only when valid media files exist;
	 * entries stay null otherwise.
	 */
	Bitmap[] panoBitmaps = new Bitmap[5];

	/**
	 * Size and top-left margins of the drawing area in viewer mode; only filled in onCreate when
	 * not in starmap mode.
	 */
	private final float[] viewAreaSize = new float[2];
	private final float[] viewAreaMargins = new float[2];


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up sensors, audio and the view hierarchy, then reads the launching intent's extras
		// to choose the mode and an optional follow-up action.
		super.onCreate(savedInstanceState);

		Rlog.d(TAG, "************************************************");
		Rlog.d(TAG, "                  onCreate");
		Rlog.d(TAG, "************************************************");
				
		// Orientation is a shared instance; the delegate is only attached later in onResume, so no
		// sensor callback reaches this object before the activity resumes.
		orientation = Orientation.getInstance(this);
		
		audioManager = new AudioManager();
		audioManager.setDelegate(this);
		

		// Speech is attached only when a stored setting reports the engine as available;
		// useSpeechHelp stays false on both paths, so the speech stop in prepareForClosing is
		// skipped.
		if(AppSettings.getSettingBool(Constants.kSpeechEngineIsAvailable)) {
			speechHelper = SpeechHelper.getInstance(this);
			speechHelper.setDelegate(this);
			speechIsAvailable = true;
			useSpeechHelp = false;
		}
		else
		{
			speechIsAvailable = false;
			useSpeechHelp = false;
		}
				

		screenFrame = new FrameLayout(this);

		screenFrame.setBackgroundColor(Color.BLACK); // Supports RGB Colors,
														// Simply, #AARRGGBB
														// color format.	
		skyCalc = SkyCalc.getInstance();
				
		// Starmap mode draws one view twice the canvas width at the canvas offset with zoom 1.6;
		// viewer mode uses the separate view area, its margins and the inclination in pixels at
		// zoom 1.0.
		canvasSize = ScreenScaler.getCanvasSize();
		float canvasOffset[] = ScreenScaler.getCanvasOffset();
		float zoomFactor;

		if(Orientation.isStarmapMode())
		{
			skyViewLayoutParams = new FrameLayout.LayoutParams((int) (canvasSize[0] * 2), (int) canvasSize[1]);
			skyViewLayoutParams.setMargins((int) canvasOffset[0], (int) canvasOffset[1], 0, 0);
			zoomFactor = 1.6f;
			drawSkyView = new DrawSkyView(this, canvasSize, zoomFactor);
		}
		else
		{
			ScreenScaler.getViewAreaSize(viewAreaSize);
			ScreenScaler.getViewAreaMargins(viewAreaMargins);
			skyViewLayoutParams = new FrameLayout.LayoutParams((int) viewAreaSize[0], (int) viewAreaSize[1]);
			skyViewLayoutParams.setMargins((int) viewAreaMargins[0], (int) viewAreaMargins[1], 0, 0);
			zoomFactor = 1.0f;
			float inclinationInPixel = ScreenScaler.getInclinationPixel();
			drawSkyView = new DrawSkyView(this, viewAreaSize, viewAreaSize, canvasSize, inclinationInPixel, zoomFactor);
			drawSkyView.setBackgroundColor(Color.BLACK);
		}
		drawSkyView.setDelegate(this);

		// Must follow canvasSize being set, because the field of view is derived from it and
		// published to SkyCalc before any drawing.
		onSetCanvasFieldOfView(zoomFactor);

		setContentView(screenFrame);

		// The very first opening of the sky view resets the ISS warning time stamp, records that
		// the view has been shown and blocks the menu for 8 s instead of 3 s.
		isGuidanceAudioOn = AppSettings.getPreferenceBool(Constants.kGuidanceAudio_preference);
		float initMenuBlockTimeInSeconds;
		if (!AppSettings.getSettingBool(Constants.kSkyViewWasOnBefore)) {
			AppSettings.setSettingLong(0L, Constants.kLastISSWarningTimeStamp);
			AppSettings.setSettingBool(true, Constants.kSkyViewWasOnBefore);
			initMenuBlockTimeInSeconds = 8f;
		} else
			initMenuBlockTimeInSeconds = 3f;

		blockMenuForShortTime(initMenuBlockTimeInSeconds);

		nextModeAfterAudio = -1;

		// Without extras no mode is set here. Bundle.getInt returns 0 for a missing key, so "mode"
		// and "action" fall back to 0.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// activate the mode
			int requestedMode = extras.getInt("mode");
			int newMode = requestedMode;
			// A negative requested mode means: starmap mode if the device is in starmap mode, else
			// the last active mode from settings.
			if(requestedMode < 0)
				newMode = Orientation.isStarmapMode() ? Constants.kModeStarmap :
						AppSettings.getSettingInteger(Constants.kSettingLastActiveMode);
			
			// Until the first introduction has been heard in viewer mode, the starter mode runs
			// with audio blocked and the menu locked by doNotInterruptAudio; the requested mode is
			// kept in nextModeAfterAudio and enabled 5 s after the introduction ends successfully.
			if(!AppSettings.getSettingBool(Constants.kIntroduction1Help) && !Orientation.isStarmapMode())
			{
				nextModeAfterAudio = newMode;
				drawSkyView.setMode(Constants.kModeStarter);
				doNotInterruptAudio = true;
				this.drawSkyView.blockAudio = true;
				audioManager.playInfo(Constants.kIntroduction1Filename);
			}
			else
			{
				if(drawSkyView != null)
				{
					drawSkyView.setMode(newMode);
					drawSkyView.playStartSound();
				}
				scheduleNextAudio();
			}


			// get object or setting to activate / apply --> action is executed after mode is enabled
			int action = extras.getInt("action");
			Rlog.d(TAG, String.format(Locale.getDefault(), "action index = %d", action));
			switch (action) {
				case 2:
					String key = extras.getString("settingsKey");
					applySettings(key);
					break;
				case 3:
					int searchObjectIndex = extras.getInt("searchObjectIndex");
					if (searchObjectIndex >= 0) {
						if (drawSkyView != null) {
							drawSkyView.setSearchObject(searchObjectIndex);
						} else Rlog.d(TAG, "WARNING: Search Object Index must be greater or equal than zero!!!");
					} else Rlog.d(TAG, "WARNING: Search Object Index must be greater or equal than zero!!!");
					break;
				case 1:
					if (requestedMode == Constants.kModeCalibration) {
						int calibrationObjectIndex = extras.getInt("calibrationObjectIndex");
						if (calibrationObjectIndex >= 0) {
							if (drawSkyView != null)
								drawSkyView.calibrationModeSingleObject = calibrationObjectIndex;
						}
					} else
						Rlog.d(TAG, "WARNING: Calibration Object Index set for none calibration mode!!!");
					break;
				case 0:
				default:
					break;
			}
		}
		
		// Any tap on the sky view only re-hides the system bars.
		drawSkyView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				singleTapGestureCaptured(drawSkyView);
			}
		});

		speechAdvancerIndex = 0;
		
	}


    ///////////////////////////////////////////////


    // tap gestures to enable or disable fullscreen etc.
	private void singleTapGestureCaptured(View v)
	{
		hideSystemUI();

	}
	
	
	/**
	 * Requests a redraw only when DrawSkyView reports it is not busy, so frames finished while a
	 * draw is still running are dropped rather than queued; invalidate is posted to the UI thread
	 * because callers may run on sensor or calculation threads.
	 */
	public void refreshDrawView() { // called by drawSkyView after finished
									// drawing
		if (drawSkyView != null) {
			if (!drawSkyView.isBusy()) {
				runOnUiThread(new Runnable() {
					public void run() {
						drawSkyView.invalidate();
					}
				});
			}
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		Rlog.d(TAG, "onStop");		
		// If onPause already shut things down, the download stop is skipped.
		if(!preparedForClosing){
			AppDelegate.stopDownloadMediaFiles();
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the timers whose tasks touch views; the help-audio, tone and quiz timers are
		// cancelled in prepareForClosing or not at all.
		invalidateSpecialTimer();
		invalidateTimer(timerLabel);
		invalidateTimer(timerSearchAutoDeactivation);
		invalidateTimer(timerMenuActivationBlock);
		invalidateTimer(timerShakeActivationBlock);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Set before anything else so that draw callbacks arriving during shutdown no longer
		// trigger refreshes.
		isPausing = true;	// indicates that the drawSkyController is in waiting pause condition.
		super.onPause();
		AppDelegate.activityPaused();

		Rlog.d(TAG, "onPause");
		
		// Screen brightness is restored only on the first shutdown; a screen switch that already
		// called prepareForClosing leaves it as it is.
		if(!preparedForClosing)
		{
			prepareForClosing();
			ScreenSettings.restoreScreenBrightness(this, getWindow());
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		AppDelegate.activityResumed();
		
		Rlog.d(TAG, "onResume");

		// Delegate is attached before start so the first orientation update already reaches this
		// object.
		orientation.setDelegate(this);
		orientation.start();
		
		ScreenSettings.keepScreenAlive(getWindow());
		showSkyView();
		isPausing = false; // indicates that we are active again
		preparedForClosing = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs 5 s after the first introduction ends; switches from the starter mode to the saved mode
	 * and queues the next help audio.
	 */
	private void activateModeAfterAudio()
	{
		if(nextModeAfterAudio >= 0)
		{
			if(drawSkyView != null)
			{
				drawSkyView.setMode(nextModeAfterAudio);
				drawSkyView.playStartSound();
				scheduleNextAudio();
			}
		}
	}
	

	/**
	 * Help audios come in a fixed order, each step stored as a setting: first the eye calibration
	 * hint after 80 s, then, once that is marked shown, the second introduction after 360 s; when
	 * both are done nothing is scheduled. Starmap mode schedules none.
	 */
	private void scheduleNextAudio() {
		if(!Orientation.isStarmapMode ()) {
			invalidateTimer(timerHelpAudio);
			if (!AppSettings.getSettingBool(Constants.kEyeCalibrationHint)) {
				timerHelpAudio = new Timer();
				timerHelpAudio.schedule(
						new DrawSkyViewController.ShowEyeCalibrationHint(), 80000);  // 80 s
			}
			else
			{
				if(!AppSettings.getSettingBool(Constants.kIntroduction2Help))
				{
					timerHelpAudio = new Timer();
					timerHelpAudio.schedule(
							new DrawSkyViewController.PlaySecondIntroduction(), 360000);  // 360 s
				}
			}
		}
	}
	
	
	/**
	 * Rebuilds the frame from scratch, which also removes any views left from the special
	 * sequence, then restarts drawing, calculation and background music.
	 */
	private void showSkyView() {
		Rlog.d(TAG, "showSkyView");
				
		screenFrame.removeAllViews();
		screenFrame.addView(drawSkyView, skyViewLayoutParams);
		
		drawSkyView.sleep = false;

		// Prevents a shake from the movement of putting the device on from cancelling actions in
		// the first 5 s.
		blockShakeForShortTime(5.0f);

		// add menu button
		float pixelNormFactor = ScreenScaler.getPixelNormFactor();
		// Square back button of 20 norm pixels, placed with its top-left two button sizes in from
		// the bottom-right screen corner; with a norm factor of 2 on a 2000 x 1000 screen it is 40
		// px at (1920, 920).
		float menuButtonSize = Math.round(20.0f * pixelNormFactor);
		float[] screenSize = ScreenScaler.getScreenSize();
		float[] rect = {screenSize[0] - 2 * menuButtonSize, screenSize[1] - 2 * menuButtonSize, menuButtonSize, menuButtonSize};
		// The button goes to the start screen, not the menu.
		addListenerToView(addImageToView(R.drawable.menu_backarrow, rect, screenFrame));

		if(!Orientation.isStarmapMode())
			ScreenSettings.setScreenBrightness(this, getWindow(),
				AppSettings.getPreferenceFloat(Constants.kScreenBrightness_preference), false);
		
		screenFrame.invalidate();
	
		if(isGuidanceAudioOn){
			speakName("SkyView");
		}	
		playBackgroundMusic();
		
		if(skyCalc != null)
			skyCalc.startCalculation();
		
		isPausing = false;
		
		refreshDrawView();
	}
	
	
	/**
	 * Leaving for the menu is refused while an introduction is playing; otherwise everything is
	 * shut down before the menu activity starts and this one finishes.
	 */
	private void activateMenuView()
	{
		if(!doNotInterruptAudio)
		{
			Rlog.d(TAG, "activateMenuView");		
			
			screenFrame.removeAllViews();
			prepareForClosing();
			startActivity(new Intent(getApplicationContext(), MenuViewController.class));
			finish();
		}
	}

	
	private void addListenerToView(View someView) {
		someView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateStartScreen();
			}
		});
	}

	private void invalidateTimer(Timer aTimer) {
		if (aTimer != null) {
			aTimer.cancel();
		}
	}
	
		
	/**
	 * Shuts down sensors and audio before starting the start screen and finishing, the same order
	 * activateMenuView uses.
	 */
	private void activateStartScreen() {
		Rlog.d(TAG, String.format(Locale.getDefault(), "activateStartScreen run on thread: %s", Thread.currentThread().getName()));
	
		prepareForClosing();
		startActivity(new Intent(getApplicationContext(), StartupViewController.class));
		finish();
	}
	
	
	// DrawSkyViewCallbackDelegate implementation
	@Override
	public void onDidFinishDrawing() {
		// Skips the refresh once the activity is pausing or shutting down.
		if (!isPausing) {
			// activity has not been aborted

			// Refresh the draw area
			refreshDrawView();
			
		}
	}
	
	
	/**
	 * Converts the canvas size in pixels to millimetres and then to radians, and divides by the
	 * zoom. With a 1000 px canvas at 20 px/mm and 0.02 rad/mm the real field is 1.0 rad; at zoom
	 * 1.6 it becomes 0.625 rad, so SkyCalc.border = cos(0.3125) ≈ 0.952 and borderX = 0.5 × (0.625
	 * + 0.0175) ≈ 0.321, half the field plus half a degree of margin.
	 */
	@Override
	public void onSetCanvasFieldOfView(float zoom) {

		// FOV is the angular measure of messured horizontal x-direction view field of the camera in its relaxed state (zoom == 1).
		// calculate FOV in radian real on the screen
		realCanvasFieldOfView[0] = canvasSize[0] / ScreenScaler.getPixelPerMillimeterX() * ScreenScaler.getRadianPerMillimeter();
		realCanvasFieldOfView[1] = canvasSize[1] / ScreenScaler.getPixelPerMillimeterY() * ScreenScaler.getRadianPerMillimeter();
		canvasFieldOfView[0] = realCanvasFieldOfView[0] / zoom;
		canvasFieldOfView[1] = realCanvasFieldOfView[1] / zoom;
		SkyCalc.border = (float)Math.cos(canvasFieldOfView[0] * 0.5f);
		float oneDegree = (float)Math.toRadians(1);
		SkyCalc.borderX = 0.5f * ( canvasFieldOfView[0] + oneDegree);
		SkyCalc.borderY = 0.5f * ( canvasFieldOfView[1] + oneDegree);

	}
	
	
	@Override
	public void onDisplayObjectRotation(int objectIndex)
	{
		// Entry point of the Mars special sequence; the object index is kept so endSpecial can
		// lock the view on it afterwards.
		specialIsOn = true;
		specialObjectIndex = objectIndex;
		displayObjectRotation();
	}

	@Override
	public void onStartUnblockToneTimer(int msToWait){
		// Each tone, quiz or search timer is cancelled before a new one is made, so at most one
		// task of each kind is pending.
		invalidateTimer(timerTone);
		timerTone = new Timer();
		timerTone.schedule(new DrawSkyViewController.UnblockTone(), msToWait);
	}
	
	@Override
	public void onStartInitQuizArraysTimer(int msToWait){
		invalidateTimer(timerQuiz);
		timerQuiz = new Timer();
		timerQuiz.schedule(new DrawSkyViewController.InitQuizArrays(), msToWait);
	}
	
	@Override
	public void onStartUnblockQuizCheckTimer(int msToWait){
		invalidateTimer(timerQuiz);
		timerQuiz = new Timer();
		timerQuiz.schedule(new DrawSkyViewController.UnblockQuizCheck(), msToWait);
	}	
	
	@Override
	public void onInvalidateToneTimer() {
		invalidateTimer(timerTone);
	}
	
	@Override
	public void onSetMinimumScreenBrightnessForReadability() {
		if (!Orientation.isStarmapMode()) {
			// Doubles the preferred brightness, but only when the sun is below the horizon; in
			// daylight the brightness is left alone.
			if (AstroCalculations.isSunBelowHorizon())
				ScreenSettings.setScreenBrightness(this, getWindow(),
						AppSettings.getPreferenceFloat(Constants.kScreenBrightness_preference) * 2,
						false);
		}
	}
	
	@Override
	public void onDimScreenBrightness() {
		if(AstroCalculations.isSunBelowHorizon())
			ScreenSettings.setScreenBrightness(this, getWindow(),
				AppSettings.getPreferenceFloat(Constants.kScreenBrightness_preference), false);
	}
	
	
	@Override
	public void onSetMenuState(boolean toggle){
			// true blocks the menu for 3 s; false sets the block without cancelling
			// timerMenuActivationBlock, so an already pending FreeMenuBlock still clears it.
			if(toggle){
				blockMenuForShortTime(3.0f);
			}
			else{
				menuBlock = true;
		}
	}
		

	@Override
	public void onDidFinishStarCalibration(boolean cancelled) {
		// plays further help audios after the star calibration is finished
		scheduleNextAudio();
	}

	
	// OrientationCallbackDelegate implementation
	@Override
	public void onDidGenerateNewOrientation() {
		refreshDrawView();
	}

	@Override
	public void onViewBelowHorizon(float elevation) {
		// Opens the menu only when all of these hold: no menu block, more than 5000 ms on the
		// TimeHelper started by the first unblocked call, elevation beyond kMenuActivationAngle in
		// either sign, no media playing, not in calibration or starmap mode, not simulating and no
		// search active.
		if(!menuBlock){
			if(menuActivationTimestamp == null)
				menuActivationTimestamp = new TimeHelper();
			boolean longTimeIsExpired = menuActivationTimestamp.getMillisSinceLastTimeStamp() > 5000;
			boolean validAngle =  Math.abs(elevation) > Constants.kMenuActivationAngle; // elevation at compass, which may be inclined to horizon
			
			if(longTimeIsExpired && validAngle && !drawSkyView.mediaIsPlaying() && drawSkyView.getActiveMode() != Constants.kModeCalibration && 
				drawSkyView.getActiveMode() != Constants.kModeStarmap && !ScreenScaler.isSimulationMode() && !drawSkyView.searchIsActivated()){
				Rlog.d(TAG, "onViewBelowHorizon");
				// Blocks further triggers right away because this callback keeps arriving while
				// the UI-thread switch is pending.
				menuBlock = true;				
				menuActivationTimestamp = null;

				runOnUiThread(new Runnable() {
					  public void run() {
						  activateMenuView();
				  }
				});
			}
		}	
	}
	
	@Override
	public void onCompassCorrectionOverflow() {
	}

	@Override
	public void onGravCorrectionOverflow() {
	}

	@Override
	public void onDidCenterObject(boolean centered) {
	}

	@Override
	public void onLocationWasUpdated() {
	}
	
	@Override
	public void onShakeDetected(boolean isLongerPause) {
	
		// A shake during the special sequence ends the panorama or rotation stage instead of
		// cancelling sky actions; with the menu blocked it is ignored there. Outside the special
		// sequence it cancels DrawSkyView's actions.
		if(shakeBlock)
			return;
		
		Rlog.d(TAG, "onShakeDetected");
		blockShakeForShortTime(3.0f);
				
		runOnUiThread(
			new Runnable() {
				public void run(){
					if(specialIsOn){
						if(!menuBlock){
							if(panoramaIsOn){
								endPanorama();
							}
							if(rotationIsOn){
								drawSkyView.cancelInfoAudio();
								endRotation();
							}
						}
						return;
					}
					drawSkyView.cancelActions();
				}
			}
		);
	}
	
	
	@Override
	public void onSimulationTimeWasUpdated(java.util.Calendar newTime)
	{
		AstroDataLoader.updateSolarSystemBodies(newTime);
	}
	
	
	@Override
	public void onDidFinishEllipsoidFit()
	{
		Rlog.d(TAG, "onDidFinishEllipsoidFit");
		
	}
	
	
	@Override
	public void onEllipsoidFitStatus(float fractionReady) 
	{
		Rlog.d(TAG, "onEllipsoidFitStatus");

	}
	
	
	/**
	 * A negative index is ignored. 3D and quiz modes are switched to discovery first; the search
	 * is cleared automatically after 30 s, and a new search restarts that period.
	 */
	public void activateSearchItem(int index){
		if(index < 0)
			return;
		
		int mode = drawSkyView.getActiveMode();
		if(mode == Constants.kMode3D || mode == Constants.kModeQuiz)
			drawSkyView.setMode(Constants.kModeDiscovery);
		drawSkyView.setSearchObject(index);
		
		invalidateTimer(timerSearchAutoDeactivation);
		timerSearchAutoDeactivation = new Timer();
		timerSearchAutoDeactivation.schedule(new DrawSkyViewController.DeactivateSearchMode(), 30000);
	}
	
	private void deactivateSearchMode(){
		invalidateTimer(timerSearchAutoDeactivation);
		drawSkyView.setSearchObject(-1);
	}
	
	
	/**
	 * Two keys act directly: background music is re-evaluated and magnetic correction is toggled.
	 * Any other key reapplies draw parameters when already in expert mode, otherwise switches to
	 * expert mode.
	 */
	public void applySettings(String key){
		if(UtilHelper.compare(key, Constants.kPlayAudioBackgroundMusic)){
			playBackgroundMusic();
			return;
		}
		
		if(UtilHelper.compare(key, Constants.kToggleMagCorrection)){
			orientation.correctMagSensorData = !orientation.correctMagSensorData;
			return;
		}
				
		if(drawSkyView.getActiveMode() == Constants.kModeExpert)
			drawSkyView.applyDrawParametersFromSettings();
		else
			drawSkyView.setMode(Constants.kModeExpert);
	}
	
	
	/**
	 * Cancelling the old timer before scheduling means the latest call decides when the block
	 * ends; 3.0 s gives 3000 ms.
	 */
	private void blockMenuForShortTime(float seconds){
		Rlog.d(TAG, String.format(Locale.getDefault(),"blockMenuForShortTime for seconds: %3.1f", seconds));
		
		invalidateTimer(timerMenuActivationBlock);
		menuBlock = true;	
		timerMenuActivationBlock = new Timer();
		timerMenuActivationBlock.schedule(new DrawSkyViewController.FreeMenuBlock(), (long)(seconds * 1000f));
		
	}
	
	private void blockShakeForShortTime(float seconds){
		Rlog.d(TAG, String.format(Locale.getDefault(), "blockShakeForShortTime for seconds: %3.1f", seconds));
		
		shakeBlock = true;	
		invalidateTimer(timerShakeActivationBlock);
		timerShakeActivationBlock = new Timer();
		timerShakeActivationBlock.schedule(new DrawSkyViewController.FreeShakeBlock(), (long)(seconds * 1000f));	
	}
	
	public void freeMenuBlock(){
		Rlog.d(TAG, "freeMenuBlock");
		menuBlock = false;
	}
	
	public void freeShakeBlock(){
		Rlog.d(TAG, "freeShakeBlock");
		shakeBlock = false;
	}
	
	
	/**
	 * The special-sequence views live in screenFrame, not in DrawSkyView, so they need their own
	 * invalidate on the UI thread.
	 */
	private void refreshScreenFrame() {
		runOnUiThread(new Runnable() {
			public void run() {
				screenFrame.invalidate();
		  }
		});
	}
	
	
		
	/**
	 * Returns the line at the current index and then advances it; past the end of the list
	 * ArrayList.get throws IndexOutOfBoundsException.
	 */
	private String getNextLineFromSimulatorScript()
	{
		int index = simulationScriptIndex++;
		return simulationScript.get(index);
	}
		
	
	private void simulationStartTimer()
	{
		Rlog.d(TAG, "SIMULATOR:simulationStartTimer");

		// Marks the point of view as moving and cancels the simulation timer.
		demoPOVIsMoving = true;	
		invalidateTimer(timerSimulation);
	}
	
	private void simulatorTimer()
	{	
		movePOV();
		drawSkyView.invalidate();
	}
	
	
	private void setSimulationPointOfView( float[] pointOfView) {
		orientation.setLockPointHorizontalPolar(pointOfView);
	}
	
	
	private void simulationPause(float seconds){
		Rlog.d(TAG, "SIMULATOR:simulationPause");			
		
		invalidateTimer(timerSimulation);
	}
	
	private void beginDemoPause(){
		Rlog.d(TAG, "SIMULATOR:beginDemoPause");
				
		invalidateTimer(timerSimulation);
	}
	
	
	private void fadeScreen(){
		Rlog.d(TAG, "SIMULATOR:fadeScreen");
		
		// Each call lowers the view's alpha by 0.05, so 20 calls take it from 1 to 0, at which
		// point the simulation timer is cancelled.
		drawSkyView.alpha -= 0.05f;
		if(drawSkyView.alpha <= 0){   
			invalidateTimer(timerSimulation);
		}
	}
	
	
	private void endDemoPause(){
		Rlog.d(TAG, "SIMULATOR:endDemoPause");
		
		invalidateTimer(timerSimulation);
	}
	
	
	private void unfadeScreen(){
		Rlog.d(TAG, "SIMULATOR:unfadeScreen");
		
		// Mirror of fadeScreen: 20 calls raise alpha from 0 to 1, after which the simulation
		// restarts.
		drawSkyView.alpha += 0.05f;
		if(drawSkyView.alpha >= 1f){   
			simulationStartTimer();
		}
	} 
	
	
	/**
	 * Maps a type tag to the matching AstroDataLoader lookup; planets and moons share the planet
	 * lookup, and an unknown type returns 0.
	 */
	private int getObjectWithIDandType(String objectID, String objectType){
		int resultIndex = 0;
		if(UtilHelper.compare(objectType, Constants.kTypeStar))
			resultIndex = AstroDataLoader.getObjectIndexForStarWithKey(objectID);
		
		else if(UtilHelper.compare(objectType, Constants.kTypeDeepSkyObject))
			resultIndex = AstroDataLoader.getObjectIndexForSkyObjectWithKey(objectID);
		
		else if(UtilHelper.compare(objectType, Constants.kTypeNGCObject))
			resultIndex = AstroDataLoader.getObjectIndexForNGCObjectWithKey(objectID);
		
		else if(UtilHelper.compare(objectType, Constants.kTypePlanet) || UtilHelper.compare(objectType, Constants.kTypeMoon))
			resultIndex = AstroDataLoader.getObjectIndexForPlanetWithKey(objectID);
		
		else if(UtilHelper.compare(objectType, Constants.kTypeComet))
			resultIndex = AstroDataLoader.getObjectIndexForCometWithKey(objectID);
		
		else if(UtilHelper.compare(objectType, Constants.kTypeConstellation))
			resultIndex = AstroDataLoader.getObjectIndexForConstellationWithKey(objectID);
		
		else if(UtilHelper.compare(objectType, Constants.kTypeSatellite))
			resultIndex = AstroDataLoader.getObjectIndexForSatelliteWithKey(objectID);
		
		return resultIndex;
	}
	
	private void getHorizontalCoordsForObject(String objectID, String objectType, float[] resultPointOfView)
	{
		// "EQP" objects carry right ascension and declination in the ID, separated by a vertical
		// bar, and are converted directly instead of being looked up.
		if(UtilHelper.compare(objectType, "EQP")){
			String[] splitStr = objectID.split("\\x7C");                     // split by vertical bar
			tmpPos[0] = UtilHelper.getRightAscensionRADValueFromString(splitStr[0]);
			tmpPos[1] = UtilHelper.getDeclinationRADFromString(splitStr[1]);
			getHorizontalCoordsForEQP(tmpPos, resultPointOfView);
			return;
		}
		
		int objectIndex = 0;
		int itemStartIndex;		
		objectIndex = getObjectWithIDandType(objectID, objectType);
	 
		// Index 0 or below is treated as not found and gives azimuth and zenith 0. Otherwise the
		// first three floats of the object's record in the flat float table are used as its
		// equatorial vector.
		if(objectIndex > 0)
		{ 		
			itemStartIndex  = AstroDataLoader.NO_OF_FIELDS_FLOAT * objectIndex;
			tmpVec3[0] = AstroDataLoader.objectFloatData[itemStartIndex];
			tmpVec3[1] = AstroDataLoader.objectFloatData[itemStartIndex+ 1];
			tmpVec3[2] = AstroDataLoader.objectFloatData[itemStartIndex+ 2];		
			Orientation.getPolarPositionForEquatorialCoordinates(tmpVec3, resultPointOfView);
		}
		else{
			resultPointOfView[0] = 0;  // azimuth
			resultPointOfView[1] = 0;  // zenith
		}

	}
	
	/**
	 * Turns a right ascension and declination pair into a rectangular vector in the shared buffer,
	 * then into horizontal polar coordinates.
	 */
	private void getHorizontalCoordsForEQP(float[] eqPoint, float[] resultPOV){
		UtilHelper.convert2RectangularV(eqPoint, tmpVec3);
		Orientation.getPolarPositionForEquatorialCoordinates(tmpVec3, resultPOV);
	}
	
	
	
	/**
	 * One simulator tick: advances the counter, steps the point of view towards the target until
	 * within a squared distance of 1e-7, applies it, and when the counter reaches
	 * simulationCounterStop reads one script line. Script lines are commands with '#'-separated
	 * arguments. Nothing happens while the stop value is negative or while waiting for audio.
	 */
	private void movePOV(){
		
		if((simulationCounterStop >= 0) &&  !waitForAudioToFinish)
		{ 
			simulationCounter++;	
					
			if(MatrixUtils.vector2DistanceSquared(horCoords, targetCoords) < 1e-7 ){
				incrementX = 0;
				incrementY = 0;
			}
			else{
				horCoords[0] += incrementX;
				horCoords[1] += incrementY;
			}
			
			setSimulationPointOfView(horCoords);
			
			if(simulationCounter >= simulationCounterStop)
			{
				String aString = getNextLineFromSimulatorScript();
				int waitTimeInSeconds = 0;
				if(aString.length() > 3 && UtilHelper.compare(aString.substring(0, 2), "END")){ // END ********************* END
					Rlog.d(TAG, "SIMULATOR END");
					drawSkyView.showZoomLabelWithText("SIMULATION ENDE", 40, 0);
					incrementX = 0;
					incrementY = 0;
					simulationCounterStop = -1;
					drawSkyView.cancelActions();
				}
				else if(aString.length() > 6 && UtilHelper.compare(aString.substring(0, 5), "CANCEL")){     // CANCEL ********************* CANCEL
					Rlog.d(TAG, "SIMULATOR CANCEL");
					drawSkyView.cancelActions();
				}
				
				else if(aString.length() > 8 && UtilHelper.compare(aString.substring(0, 8), "ACTIVATE")){   // ACTIVATE ********************* ACTIVATE
					// Second field is the mode number; Integer.parseInt throws on anything that is
					// not a plain integer.
					String[] splitStr = aString.split("#"); // split by #
					if(splitStr.length > 1){
						Rlog.d(TAG, String.format(Locale.getDefault(), "SIMULATOR ACTIVATE MODE %s", splitStr[1]));
						drawSkyView.setMode(Integer.parseInt(splitStr[1]));
					}
				}
				else if(aString.length() > 7 && UtilHelper.compare(aString.substring(0, 7), "SETTING")){   // SETTING ********************* SETTING
					String[] splitStr = aString.split("#"); // split by #
					if(splitStr.length > 2){
						// "0" turns the named setting off and any other value turns it on;
						// background music is then re-evaluated in case that setting was changed.
						boolean value = UtilHelper.compare(splitStr[2], "0") ? false : true;
						Rlog.d(TAG, String.format(Locale.getDefault(),"SIMULATOR SETTING %s  set to %s", splitStr[1], value ? "true" : "false"));
						AppSettings.setSettingBool(value, splitStr[1]);
						playBackgroundMusic();
					}
				}
				else if(aString.length() > 6 && UtilHelper.compare(aString.substring(0, 5), "SEARCH")){     // SEARCH ********************* SEARCH
					String[] splitStr = aString.split("#"); // split by #
					if(splitStr.length > 2){
						Rlog.d(TAG, String.format(Locale.getDefault(),"SIMULATOR SEARCH for object %s with Type  %s", splitStr[2], splitStr[1]));    						
						activateSearchItem(getObjectWithIDandType(splitStr[2], splitStr[1]));
					}
				}			
				else if(aString.length() > 8 && UtilHelper.compare(aString.substring(0, 7), "SHOWTEXT"))     // SHOWTEXT ********************* SHOWTEXT
				{
					 String[] splitStr = aString.split("#"); // split by #
					 if(splitStr.length > 1)
					 {
						 Rlog.d(TAG, String.format(Locale.getDefault(),"SIMULATOR DRAWTEXT %s", splitStr[1]));					 
						 drawSkyView.showZoomLabelWithText(splitStr[1], 40, 0);
					 }
				}			
				else if(aString.length() > 4 && UtilHelper.compare(aString.substring(0, 3), "GOTO"))		// GOTO ********************* GOTO
				{
					 String[] splitStr = aString.split("#"); // split by #

					 if(splitStr.length > 2)
					 {
						 Rlog.d(TAG, String.format(Locale.getDefault(),"SIMULATOR GOTO %s", splitStr[2]));						 					 
						 // Fields are type, object ID and duration in seconds; the step count is
						 // duration × 0.025, so 80 s gives 2 steps, each moving half the distance
						 // to the target.
						 getHorizontalCoordsForObject(splitStr[2], splitStr[1], targetCoords);
												 
						 waitTimeInSeconds = Integer.parseInt(splitStr[3]);
						 float noOfSteps = waitTimeInSeconds * 0.025f;
						 incrementX = (targetCoords[0] - horCoords[0]) / noOfSteps;
						 incrementY = (targetCoords[1] - horCoords[1]) / noOfSteps;						 					 
					 }
				}
				else if(aString.length() > 4 && UtilHelper.compare(aString.substring(0, 3), "WAIT"))		// WAIT ********************* WAIT
				{
					 String[] splitStr = aString.split("#"); // split by #
					 if(splitStr.length > 1)
					 {
						 // A positive value waits that many seconds with the view held still; 0 or
						 // less waits until audio finishes instead.
						 if(Integer.parseInt(splitStr[1]) > 0){
							 Rlog.d(TAG, String.format(Locale.getDefault(),"SIMULATOR WAIT %s seconds", splitStr[1]));
						 	 waitTimeInSeconds = Integer.parseInt(splitStr[1]);
						 	 incrementX = 0;
						 	 incrementY = 0;
						 }
						 else{
							 Rlog.d(TAG, "SIMULATOR WAIT FOR AUDIO TO FINISH");
							 waitForAudioToFinish = true;
						 }
					 }
				}
				else if(aString.length() > 12 && UtilHelper.compare(aString.substring(0, 11), "AUDIO_SWITCH"))	// AUDIO_SWITCH ********************* AUDIO_SWITCH
				{
					 String[] splitStr = aString.split("#"); // split by #
					 if(splitStr.length > 1)
					 {
						 if(Integer.parseInt(splitStr[1]) == 0){
							 Rlog.d(TAG, "SIMULATOR MUTE AUDIO");
							 drawSkyView.blockAudio = true;
						 }
						 else{
							 Rlog.d(TAG, "SIMULATOR ENABLE AUDIO");
							 drawSkyView.blockAudio = false;
						 }
					 }
				}
				else if(aString.length() > 7 && UtilHelper.compare(aString.substring(0, 6), "RESTART"))		// RESTART ********************* RESTART
				{
					 String[] splitStr = aString.split("#"); // split by #
					 if(splitStr.length > 1)
					 {
					 	Rlog.d(TAG, String.format(Locale.getDefault(),"SIMULATOR RESTART TO LINE %s ", splitStr[1]));
						// Script line numbers count from 1, so RESTART#1 sets the index back to 0.
						simulationScriptIndex = Integer.parseInt(splitStr[1]) - 1; // to place the pointer to the right line
					 }
				}
				if(simulationCounterStop >= 0){
					// Schedules the next command after the duration × 0.025 ticks plus 10 %, cut
					// to an integer: 80 s gives 80 × 1.1 × 0.025 = 2.2, so 2 ticks. Lines without
					// a duration leave the wait at 0, so the next line is read on the next tick.
					simulationCounterStop = simulationCounter + (int)(waitTimeInSeconds * 1.1f * 0.025f); // 1.1f: Reserve 10% factor
				}
			}
		}
	}
	
	

	/**
	 * Each add helper takes rect as x, y, width, height and places the new view through the top
	 * and left margins of FrameLayout parameters.
	 */
	private TextView addLabelToView(String text, float[] rect, FrameLayout aFrame)
	{
		TextView aLabel = new TextView(this);
		aLabel.setText(text);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)rect[2], (int)rect[3]);
		params1.setMargins((int)rect[0], (int)rect[1], 0, 0);
		aFrame.addView(aLabel, params1);
		return aLabel;
	}

	
	private FrameLayout addFrameToView(float[] rect, FrameLayout aFrame)
	{
		FrameLayout frame = new FrameLayout(this);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)rect[2], (int)rect[3]);
		params1.setMargins((int)rect[0], (int)rect[1], 0, 0);
		aFrame.addView(frame, params1);
		return frame;
	}
	
	
	private ImageView addImageToView(float[] rect, FrameLayout aFrame)
	{
		ImageView imgView = new ImageView(this);
		imgView.setAdjustViewBounds(true);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)rect[2], (int)rect[3]);
		params1.setMargins((int)rect[0], (int)rect[1], 0, 0);
		aFrame.addView(imgView, params1);
		return imgView;
	}

	
	private ImageView addImageToView(int aResourceID, float[] rect, FrameLayout aFrame)
	{
		ImageView imgView = new ImageView(this);
		// A resource ID of 0 or below adds an empty image view.
		if(aResourceID > 0)
			imgView.setImageResource(aResourceID);
	
		imgView.setAdjustViewBounds(true);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)rect[2], (int)rect[3]);
		params1.setMargins((int)rect[0], (int)rect[1], 0, 0);
		aFrame.addView(imgView, params1);
		return imgView;
	}


	/**
	 * Setting the task index to -1 also makes any tick already posted to the UI thread do nothing.
	 */
	private void invalidateSpecialTimer() {
		invalidateTimer(timerSpecial);
		specialTimerTaskIndex = -1;
	}

	/**
	 * Dispatches one tick of the shared special timer according to specialTimerTaskIndex; -1 makes
	 * it a no-op.
	 */
	private void executeSpecialTimerTask(){
		if(specialTimerTaskIndex < 0)
			return;
		
		if(specialTimerTaskIndex == 0){
			loadNextImage();
		}
		else if(specialTimerTaskIndex == 1){			
			movePanorama();
		}
		else if(specialTimerTaskIndex == 2){
			startMarsianerRotationTimer1();
		}
		else if(specialTimerTaskIndex == 3){
			loadMarsianerNextImage();
		}
		else if(specialTimerTaskIndex == 4){
			startMarsianerRotationTimer2();
		}
		else if(specialTimerTaskIndex == 5){
			endPanorama();
		}
	}


	/**
	 * First stage of the special: 94 frames named Mars1.png to Mars94.png, shown left and right,
	 * one step every 192 ms.
	 */
	private void displayObjectRotation()
	{
		loadRotationImageViews();

		noOfRotationPics = 94;
		String[] imgList = new String[noOfRotationPics];
		int no = 1;
		for(int i = 0; i < noOfRotationPics; i++){
			imgList[i] = String.format(Locale.getDefault(), "Mars%d.png", no++);
		}
		
		rotatorNextStepIndex = 0;
		specialTimerTaskIndex = 0;
		startRotationWithImageList(imgList);
		rotationIsOn = true;
	}
	
	
	/**
	 * Replaces all views with two large image views at 80 % of the canvas width, one per eye, and
	 * two 30-norm-pixel center images on top of them.
	 */
	private void loadRotationImageViews() {
		float pixelNormFactor = ScreenScaler.getPixelNormFactor();
		float frameSideLength = canvasSize[0] * 0.8f;

		screenFrame.removeAllViews();

		float[] rect1 = ScreenScaler.getImageFrameOnLeftCanvas(frameSideLength);
		leftImageView = addImageToView(rect1, screenFrame);
		float[] rect2 = ScreenScaler.getImageFrameOnRightCanvas(frameSideLength);
		rightImageView = addImageToView(rect2, screenFrame);

		frameSideLength = 30f * pixelNormFactor;
		rect1 = ScreenScaler.getImageFrameOnLeftCanvas(frameSideLength);
		leftCenterImageView = addImageToView(rect1, screenFrame);
		rect2 = ScreenScaler.getImageFrameOnRightCanvas(frameSideLength);
		rightCenterImageView = addImageToView(rect2, screenFrame);

		screenFrame.invalidate();
	}

	private void startRotationWithImageList(String[] anImageList) {
		imageList = anImageList;
		imageListIndex = 0;
		showRotationImageAtIndex(0);
		startRotationTimer();
	}
		
	
	/**
	 * Called when a rotation finishes or is shaken away; the step counter makes the three calls
	 * lead to the descent, the panorama and the end of the special in that order, and later calls
	 * only stop the timer.
	 */
	private void endRotation(){
		
		invalidateSpecialTimer();
		rotationIsOn = false;
		
		int step = rotatorNextStepIndex;
		if(step == 0){
			rotatorNextStepIndex++;
			showPanoramaDescend();
		}
		else if ( step == 1){
			rotatorNextStepIndex++;
			loadPanorama("Mars360PanoramaFlag1Small.png");
		}
		else if(step == 2){
			rotatorNextStepIndex++;
			endSpecial();
		}
	}
	

	private void startRotationTimer()
	{
		invalidateSpecialTimer();
		specialTimerTaskIndex = 0;
		timerSpecial = new Timer();
		// Both delay and period are 128 × 1.5 = 192 ms.
		timerSpecial.schedule(new DrawSkyViewController.ExecuteSpecialTimerTask(), (long)(128 * 1.5f), (long)(128 * 1.5f));
	}


	private void loadNextImage()
	{
		imageListIndex++;
		
		// With 94 names, indices 0 to 92 are shown in turn; the tick that reaches 93 restarts at 0
		// while audio is still playing, otherwise ends this rotation.
		if(imageListIndex >= imageList.length - 1){
			if(drawSkyView.audioIsPlaying())
			{
				imageListIndex = 0;
				showRotationImageAtIndex(0);
			}
			else	
				endRotation();
		}
		else
		{
			showRotationImageAtIndex(imageListIndex);
		}
	}


	private void showRotationImageAtIndex(int index){
		String nameOfImage = imageList[index];
		BitmapCache bitmapCache = BitmapCache.getInstance(this);
		// Without valid media files the image views keep their previous content, but the frame is
		// still refreshed.
		if(AppDelegate.hasValidMediafiles) {
			Bitmap bitmap = bitmapCache.generateImage(nameOfImage);
			leftImageView.setImageBitmap(bitmap);
			rightImageView.setImageBitmap(bitmap);
		}
		// Here forced redrawing of screenView by callback method is needed. refreshDrawView is not usable for screenFrame!!
		refreshScreenFrame();
	}
	

	private void showSpecialLabelWithText(String aString, float seconds)
	{		
		// Places a blue label half a canvas wide and 40 norm pixels high on each eye's canvas
		// center, shifted down by 30 norm pixels; with a 800 px canvas and norm factor 1 the left
		// label is 400 × 40 at (cx - 200, cy + 10). The labels hide after the given seconds.
		float pixelNormFactor = ScreenScaler.getPixelNormFactor();
		canvasCenterLeft = ScreenScaler.getCanvasCenterLeft();
		canvasCenterRight = ScreenScaler.getCanvasCenterRight();
		float w = canvasSize[0] * 0.5f;
		float h = 40f * pixelNormFactor;
		float offset = 30f * pixelNormFactor;
		float[] rect = {canvasCenterLeft[0] - 0.5f * w, canvasCenterLeft[1] - 0.5f * h + offset, w, h};		
		
		leftSpecialLabel = addLabelToView(aString, rect, screenFrame);
		leftSpecialLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * pixelNormFactor); 	
		leftSpecialLabel.setTextColor(Color.BLUE);			
		leftSpecialLabel.setGravity(Gravity.CENTER);
		
		rect[0] = canvasCenterRight[0] - 0.5f * w;
		rect[1] = canvasCenterRight[1] - 0.5f * h + offset;
		rect[2] = w;
		rect[3] = h;

		rightSpecialLabel = addLabelToView(aString, rect, screenFrame);
		rightSpecialLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * pixelNormFactor); 	
		rightSpecialLabel.setTextColor(Color.BLUE);			
		rightSpecialLabel.setGravity(Gravity.CENTER);
		
		invalidateTimer(timerLabel);
		timerLabel = new Timer();
		timerLabel.schedule(new DrawSkyViewController.HideSpecialLabel(), (long)(1000f * seconds));	
	}	
	
	/**
	 * Called by the HideSpecialLabel timer task; the fields are cleared, so a second call would
	 * hit null references.
	 */
	private void hideSpecialLabel()
	{
		invalidateTimer(timerLabel);				
		leftSpecialLabel.setVisibility(View.INVISIBLE);
		rightSpecialLabel.setVisibility(View.INVISIBLE);	
		leftSpecialLabel = null;
		rightSpecialLabel = null;			
	}
	
	
	public void showPanoramaDescend() 
	{	
		// Second stage: 48 frames numbered on from the rotation pictures (Mars95.png to
		// Mars142.png), a rocket image in the center and synth music after stopping the background
		// music.
		String text = AstroDataLoader.getLocalizedString("MARSIANER_DESCEND");
		showSpecialLabelWithText(text, 2f);
		
		noOfDescendPics = 48;
		String[] imgList = new String[noOfDescendPics];
		int no = noOfRotationPics + 1;
		for(int i = 0; i < noOfDescendPics; i++){
			imgList[i] = String.format(Locale.getDefault(), "Mars%d.png", no++);
		}
			
		specialTimerTaskIndex = 0;
		startRotationWithImageList(imgList);
		rotationIsOn = true;
	
		leftCenterImageView.setImageResource(R.drawable.rakete);
		rightCenterImageView.setImageResource(R.drawable.rakete);	
	
		audioManager.playBackgroundMusic(null, false); // stop background music
		audioManager.playBackgroundMusic("synth.mp3", false);
	}
	
	
	/**
	 * Third stage: a steerable panorama made of five 2304 x 1390 pixel slices, two image views per
	 * eye so a neighbouring slice can fill the gap at a slice border. Both eyes start on the
	 * middle slice, 2, and a 50 ms timer then calls movePanorama.
	 */
	private void loadPanorama(String aName) {
		screenFrame.removeAllViews();

		rotationIsOn = false;
		canvasSize = ScreenScaler.getCanvasSize();
		float screenWidth = canvasSize[0];
		float screenHeight = canvasSize[1];
		float pixelNormFactor = ScreenScaler.getPixelNormFactor();

		// Horizontal offset between the eyes, 20 norm pixels; the target images and labels are
		// shifted by it in opposite directions.
		inclination = 20.0f * pixelNormFactor;

		float eyeDistance = 0f;
		float[] rect = ScreenScaler.getImageFrameOnRightScreen(screenWidth, eyeDistance);
		rightView = addFrameToView(rect, screenFrame);
		rect = ScreenScaler.getImageFrameOnLeftScreen(screenWidth, eyeDistance);
		leftView = addFrameToView(rect, screenFrame);

		panoramaImageSize = new float[2];
		panoramaImageSize[0] = 11520f;
		panoramaImageSize[1] = 1390f;
		
		panoramaSize = new float[2];
		panoramaSize[0] = panoramaImageSize[0] * pixelNormFactor / noOfPanoSlices;
		panoramaSize[1] = panoramaImageSize[1] * pixelNormFactor;
		
		for (int i = 0; i < noOfPanoSlices; i++) {
			
			// load the bitmaps
			String imageFileName = "MarsPanoramaFlag" + i + ".png";

			Bitmap pBitmap = null;
			if(AppDelegate.hasValidMediafiles){
				BitmapCache bitmapCache = BitmapCache.getInstance(this);
				pBitmap = bitmapCache.generateImage(imageFileName);
				panoBitmaps[i] = pBitmap;
			}
		}	
	
		panoCurrentSliceIndexLeft = 2;
		panoCurrentSliceIndexRight = 2;	
		rect = new float[] {0, 0, panoramaSize[0], panoramaSize[1]};
		leftPanoramaImageView = addImageToView(rect, leftView);
		leftPanoramaImageView.setBackgroundColor(Color.BLACK); 
		
		rect = new float[] {0, 0, panoramaSize[0], panoramaSize[1]};
		leftPanoramaImageView2 = addImageToView(rect, leftView);
		leftPanoramaImageView2.setBackgroundColor(Color.BLACK); 
		
		Bitmap bitmap = panoBitmaps[panoCurrentSliceIndexLeft];
		if(bitmap != null) 
			leftPanoramaImageView.setImageBitmap(bitmap);
		else
			Rlog.d(TAG, String.format(Locale.getDefault(),"Image Bitmap could not be loaded %s", "images/" + aName));
		
		leftPanoramaImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		rect = new float[] {0, 0, panoramaSize[0], panoramaSize[1]};
		rightPanoramaImageView = addImageToView(rect, rightView);
		rightPanoramaImageView.setBackgroundColor(Color.BLACK); 
		if(bitmap != null) 
			rightPanoramaImageView.setImageBitmap(bitmap);
		
		rect = new float[] {0, 0, panoramaSize[0], panoramaSize[1]};
		rightPanoramaImageView2 = addImageToView(rect, rightView);
		rightPanoramaImageView2.setBackgroundColor(Color.BLACK); 
		
		leftTargetImageView = addImageToView(new float[] {inclination, 0, screenWidth, screenWidth}, leftView); 
		rightTargetImageView = addImageToView(new float[] {-inclination, 0, screenWidth, screenWidth}, rightView);
		
		leftTargetImageView.setImageResource(R.drawable.target);
		rightTargetImageView.setImageResource(R.drawable.target);	
		
		float w = screenWidth * 0.25f;
		float x = w + inclination;
		float y = screenHeight * 0.5f + 70 * pixelNormFactor;
		rect = new float[] {x, y, screenWidth * 0.5f, inclination};
		leftPanoramaInfoLabel = addLabelToView("Search Rescue Base", rect, leftView);
		
		x = w - inclination;
		rect = new float[]{x, y, screenWidth * 0.5f, inclination};
		rightPanoramaInfoLabel = addLabelToView("Search Rescue Base", rect, rightView);

		leftPanoramaInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9f * pixelNormFactor); 
		leftPanoramaInfoLabel.setTextColor(Color.GREEN);			
		leftPanoramaInfoLabel.setGravity(Gravity.CENTER);
		
		rightPanoramaInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9f * pixelNormFactor); 	
		rightPanoramaInfoLabel.setTextColor(Color.GREEN);			
		rightPanoramaInfoLabel.setGravity(Gravity.CENTER);
		
		// Resets the hold time so the 3-unit hold check in movePanorama starts counting only from
		// now.
		orientation.resetPositionHoldTime();
		invalidateTimer(timerSpecial);
		specialTimerTaskIndex = 1;
		timerSpecial = new Timer();
		timerSpecial.schedule(new DrawSkyViewController.ExecuteSpecialTimerTask(), 50, 50);  //  50 ms
	
		// 0 marks the reference yaw as unset; movePanorama captures it on its first tick.
		referenceYaw = 0.0f;
		panoramaIsOn = true;
	}
	
		
	/**
	 * Maps the current view direction onto the panorama. Azimuth is negated and taken relative to
	 * a reference captured on the first tick; holding azimuth near 2.5 and zenith near 0.3, each
	 * within 0.05, for over 3 units of hold time ends the panorama 2 s later. Otherwise the
	 * azimuth picks slice and offset for each eye, plus a neighbour slice on the side the visible
	 * slice leaves open.
	 */
	private void movePanorama() {
		float azimuth;
		float zenith;
		float[] viewPoint = Orientation.getViewPointHorizontalXYZ();
		UtilHelper.convert2PolarFS(viewPoint, tmpPolar);
		azimuth = -tmpPolar[0];							// we go in opposite direction by changing sign
		zenith = tmpPolar[1]; 
		
		if(referenceYaw == 0.0f){
			// The first direction seen is placed 1.4 rad away, so the user starts off the target
			// and has to turn to find it.
			referenceYaw = azimuth + 1.4f;
		}
		
		azimuth = UtilHelper.deltaAzimuthRAD(azimuth, referenceYaw);
		
		double tolerance = 0.05;
		boolean searchedDirectionIsCentered = Math.abs(azimuth - 2.5) < tolerance  &&  Math.abs(zenith - 0.3) < tolerance;
		if(searchedDirectionIsCentered)
		{
			leftPanoramaInfoLabel.setText(AstroDataLoader.getLocalizedString("ARES"));
			rightPanoramaInfoLabel.setText(AstroDataLoader.getLocalizedString("ARES"));
		}
		else
		{
			leftPanoramaInfoLabel.setText(AstroDataLoader.getLocalizedString("SEARCH_RESCUE_BASE"));
			rightPanoramaInfoLabel.setText(AstroDataLoader.getLocalizedString("SEARCH_RESCUE_BASE"));
		}
		
		if(orientation.getPositionHoldTime() > 3 && searchedDirectionIsCentered)
		{
			// Replacing the 50 ms repeating timer with a one-shot stops further panorama updates
			// while the end is pending.
			invalidateTimer(timerSpecial);
			specialTimerTaskIndex = 5;
			timerSpecial = new Timer();
			timerSpecial.schedule(new DrawSkyViewController.ExecuteSpecialTimerTask(), 2000);
		}
		else
		{
			// Zenith scales to image pixels around the image middle: zenith 0.5 gives 0.5 × 1390 -
			// 695 = 0.
			float height = zenith * panoramaImageSize[1] - 0.5f * panoramaImageSize[1];
			int slice = (int)(panoramaImageSize[0] / noOfPanoSlices); 

			// Azimuth in radians becomes image pixels, with π mapped to 95 % of half the width.
			// Worked with norm factor 1 and azimuth 0: the left eye gets pixel 5780, slice 2,
			// in-slice pixel 1172 and offset 20 - 1152 = -1132, which is above -1152, so its spare
			// view shows slice 1 at -3436. The right eye gets 5740, in-slice 1132 and offset
			// -1172, so its spare view shows slice 3 at 1132.
			azimuth = azimuth * 0.95f / (float)Math.PI * panoramaImageSize[0] * 0.5f; 
			
			float pixelNormFactor = ScreenScaler.getPixelNormFactor();
			float inclinationInImagePixels = inclination / pixelNormFactor;
			float halfPanoramaImageWidth = 0.5f * panoramaImageSize[0];
			
			int pixelLeft = (int)( azimuth + inclinationInImagePixels + halfPanoramaImageWidth); 
			int pixelRight = (int)( azimuth - inclinationInImagePixels + halfPanoramaImageWidth);
			
			int indexLeft = pixelLeft / slice;
			int indexRight = pixelRight / slice;
		
			int pixel2Left = pixelLeft % slice;
			float offsetLeft = pixelNormFactor * (float)(pixel2Left - (int)(0.5 * slice)) - 0.5f * panoramaSize[0];
			
			int pixel2Right = pixelRight % slice;
			float offsetRight = pixelNormFactor * (float)(pixel2Right - (int)(0.5 * slice)) - 0.5f * panoramaSize[0];
		
			int reserveIndexLeft  = 0;		
			float offset2Left = 0;
			if(offsetLeft > - 0.5f * panoramaSize[0])
			{
				offset2Left = offsetLeft - panoramaSize[0];
				reserveIndexLeft = indexLeft - 1;
				// Spare indices wrap around the five slices, so the panorama closes into a full
				// circle.
				if(reserveIndexLeft < 0)
					reserveIndexLeft = noOfPanoSlices - 1;
			}
			else
			{
				offset2Left = offsetLeft + panoramaSize[0];
				reserveIndexLeft = indexLeft + 1;
				if(reserveIndexLeft > noOfPanoSlices - 1)
					reserveIndexLeft = 0;
			}
			
						
			int reserveIndexRight = 0;
			float offset2Right = 0;
			if(offsetRight > - 0.5f * panoramaSize[0])
			{
				offset2Right = offsetRight - panoramaSize[0];
				reserveIndexRight = indexRight - 1;
				if(reserveIndexRight < 0)
					reserveIndexRight = noOfPanoSlices - 1;
			}
			else
			{
				offset2Right = offsetRight + panoramaSize[0];
				reserveIndexRight = indexRight + 1;
				if(reserveIndexRight > noOfPanoSlices - 1)
					reserveIndexRight = 0;
			}			

			// Bitmaps are only swapped when the slice changes; the translations below are updated
			// on every tick.
			if(panoCurrentSliceIndexLeft != indexLeft)	{
				panoCurrentSliceIndexLeft = indexLeft;
				leftPanoramaImageView.setImageBitmap(panoBitmaps[indexLeft]);
			}
			
			if(panoCurrentSliceIndexRight != indexRight)	{
				panoCurrentSliceIndexRight = indexRight;
				rightPanoramaImageView.setImageBitmap(panoBitmaps[indexRight]);
			}
			
			// set reserve slices		
			if(panoCurrentSliceIndexLeft2 != reserveIndexLeft)	{
				panoCurrentSliceIndexLeft2 = reserveIndexLeft;
				leftPanoramaImageView2.setImageBitmap(panoBitmaps[reserveIndexLeft]);
			}
			
			if(panoCurrentSliceIndexRight2 != reserveIndexRight)	{
				panoCurrentSliceIndexRight2 = reserveIndexRight;
				rightPanoramaImageView2.setImageBitmap(panoBitmaps[reserveIndexRight]);
			}			
			
				
			leftPanoramaImageView.setTranslationX(offsetLeft);
			leftPanoramaImageView.setTranslationY(height);
			
			leftPanoramaImageView2.setTranslationX(offset2Left);
			leftPanoramaImageView2.setTranslationY(height);
			
			rightPanoramaImageView.setTranslationX(offsetRight);
			rightPanoramaImageView.setTranslationY(height);
			
			rightPanoramaImageView2.setTranslationX(offset2Right);
			rightPanoramaImageView2.setTranslationY(height);
		}
		
		leftView.invalidate();
		rightView.invalidate();	
	}
	

	/**
	 * Clears the panorama views and either starts the escape stage, when that preference is on, or
	 * ends the special.
	 */
	private void endPanorama()	{
		invalidateTimer(timerSpecial);
		
		screenFrame.removeAllViews();
		
		leftView = null;
		rightView = null;
		panoramaIsOn = false;
		
		if(AppSettings.getPreferenceBool(Constants.kMarsianer_preference)) 
			showMarsianerEscape();
		else 
			endSpecial();
	}
	
	
	/**
	 * Returns to the normal sky view and locks the view on the object that started the special.
	 */
	public void endSpecial() {
		invalidateSpecialTimer();
		specialIsOn = false;
		
		audioManager.playBackgroundMusic(null, false); // stop background music
		showSkyView();
		drawSkyView.lockPointOfViewToObject(specialObjectIndex);
		drawSkyView.endSpecial();
	}
	
	
	/**
	 * Last stage: 94 path frames followed by 33 flight frames (MarsPath1.png to MarsPath127.png)
	 * with a base image in the center; after 2 s task 2 starts stepping the frames.
	 */
	public void showMarsianerEscape() 
	{
		rotationIsOn = true;
		loadRotationImageViews();
		
		String text = AstroDataLoader.getLocalizedString("MARSIANER_FLIGHT");
		
		showSpecialLabelWithText(text, 1.5f);
		
		invalidateSpecialTimer();
		leftCenterImageView.setImageResource(R.drawable.base);
		rightCenterImageView.setImageResource(R.drawable.base);
		
		noOfPathPics = 94;
		noOfFlightPics = 33;
		
		String[] imgList = new String[noOfPathPics + noOfFlightPics];
		int no = 1;
		for(int i = 0; i <  noOfPathPics + noOfFlightPics; i++){
			imgList[i] = String.format(Locale.getDefault(), "MarsPath%d.png", no++);
		}
		
		imageList = imgList;
		imageListIndex = 0;		
		showRotationImageAtIndex(0);
		
		specialTimerTaskIndex = 2;
		timerSpecial = new Timer();
		timerSpecial.schedule(new DrawSkyViewController.ExecuteSpecialTimerTask(), 2000);
	}		
		
	
	/**
	 * Switches the center image to the rover and starts the 200 ms frame timer; tasks 2 and 4 both
	 * lead here.
	 */
	private void startMarsianerRotationTimer1() {
		leftCenterImageView.setImageResource(R.drawable.rover);
		rightCenterImageView.setImageResource(R.drawable.rover);
		
		startMarsianerImageTimer();
	}
	
	
	private void startMarsianerRotationTimer2() {
		leftCenterImageView.setImageResource(R.drawable.rakete);
		rightCenterImageView.setImageResource(R.drawable.rakete);
		
		startMarsianerImageTimer();
		
		String text = AstroDataLoader.getLocalizedString("MARSIANER_RETURN");
		showSpecialLabelWithText(text, 1.5f);
	}
	
	
	/**
	 * Does not cancel timerSpecial itself; callers rely on the earlier one-shot having fired or
	 * been cancelled.
	 */
	private void startMarsianerImageTimer() {
		specialTimerTaskIndex = 3;
		timerSpecial = new Timer();
		timerSpecial.schedule(new DrawSkyViewController.ExecuteSpecialTimerTask(), 200, 200);
	}
	
	
	private void loadMarsianerNextImage() 	{
		imageListIndex++;
		
		// Reaching the second-to-last index ends the special; with 127 names that is index 126.
		if(imageListIndex >= imageList.length - 1){
			endSpecial();
		}
		else{	
			loadMarsianerImagesForListIndex(imageListIndex);
		}
	}	
	
	private void loadMarsianerImagesForListIndex(int index){	
		// At the last path frame, index 93, the frame timer is stopped and after 2 s the rocket
		// and return label take over for the flight frames.
		if(index == noOfPathPics - 1){
			invalidateSpecialTimer();
			specialTimerTaskIndex = 4;
			timerSpecial = new Timer();
			timerSpecial.schedule(new DrawSkyViewController.ExecuteSpecialTimerTask(), 2000);
		}	
		showRotationImageAtIndex(index);
	}
	
	/**
	 * True for null, the empty string or a string of only whitespace characters, checked with
	 * Character.isWhitespace.
	 */
	public static boolean isBlank(String someString) {
		int strLen;
		if(someString == null || (strLen = someString.length()) == 0) {
			return true;
		}
		for(int i = 0; i < strLen; i++) {
			if(!Character.isWhitespace(someString.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Follows the stored music setting each time, so callers can use it both to start and to stop
	 * the music.
	 */
	private void playBackgroundMusic(){
		if(AppSettings.getSettingBool(Constants.kPlayAudioBackgroundMusic))
			audioManager.playBackgroundMusic("background_music1.mp3", false); // start background music
		else
			audioManager.playBackgroundMusic(null, true);  // stop background music

	}
	
	private void stopBackgroundMusic()
	{
		audioManager.playBackgroundMusic(null, true);  // stop background music
	}
	
	
	/**
	 * Only logs when given "TEST"; any other name does nothing.
	 */
	private void speakName(String apronunciation){

		if (apronunciation.equals("TEST")){ 
			Rlog.d(TAG, "TEST");
		}
	}
	
	
	@Override	
	public void onDidFinishSpeechOfText(String wholeText, String textKey) {
		// The end of any speech releases the audio lock; the star calibration intro additionally
		// marks altitude calibration help as done and unblocks DrawSkyView audio.
		Rlog.d(TAG, String.format(Locale.getDefault(), "onDidFinishSpeechOfText: %s", textKey));
		doNotInterruptAudio = false;
		if (UtilHelper.compare(textKey, "SPEECH_STAR_CALIBRATION_INTRO")) {
			AppSettings.setSettingBool(true, Constants.kAltitudeCalibrationHelp);
			drawSkyView.blockAudio = false;
		}
	}
	
		
	private void showEyeCalibrationHint(){	
		// While an introduction plays or calibration is running the hint is postponed by 30 s,
		// possibly repeatedly. Otherwise it is shown only if not yet marked as shown.
		if(doNotInterruptAudio || (drawSkyView.getActiveMode() == Constants.kModeCalibration))
		{
			invalidateTimer(timerHelpAudio);
			timerHelpAudio = new Timer();
			timerHelpAudio.schedule(new DrawSkyViewController.ShowEyeCalibrationHint(), 30000);
		}
		else{
			if(!AppSettings.getSettingBool(Constants.kEyeCalibrationHint)){	
				drawSkyView.cancelInfoAudio();
				drawSkyView.blockAudio = true;	
				showEyeCalibrationHintScreen();
			}	
		}
	}	
	
		
	private void showEyeCalibrationHintScreen()	{
		// Reached only through scheduleNextAudio, which does nothing in starmap mode, so
		// viewAreaSize has been filled by onCreate.
		ScreenScaler.getCanvasSize(canvasSize);
		float tiltOffset = AppSettings.getSettingFloat(Constants.kSettingTiltOffset);
		ScreenScaler.getInclinationPixelForEyeDistance(61f);

		// The two canvases are centered in the view area and pushed 8 norm pixels apart; the tilt
		// offset raises the left one and lowers the right one by the same amount.
		float x = (viewAreaSize[0] - 2 * canvasSize[0]) * 0.5f;
		float y = (viewAreaSize[1] - canvasSize[1]) * 0.5f;
		float pixelNormFactor = ScreenScaler.getPixelNormFactor();
		float xOffset = 8 * pixelNormFactor;
		float[] origin1 = {x - xOffset, y};
		float[] origin2 = {viewAreaSize[0] * 0.5f + xOffset, y};
		float[] rect1 = {origin1[0], origin1[1] - tiltOffset, canvasSize[0], canvasSize[1]};
		float[] rect2 = {origin2[0], origin2[1] + tiltOffset, canvasSize[0], canvasSize[1]};

		// The hint image goes on the preferred eye's side and the other side is covered by a black
		// image; the language suffix selects the localized asset.
		if (AppSettings.getPreferenceBool(Constants.kLefteye_preference)) {
			eyeCalibrationHintImageView = addImageToView(R.drawable.blackscreen, rect1, screenFrame); // left screen
			String aString = "images/" + "eye_calibration_hint" + AppSettings.getLanguageSuffix() + ".png";
			Bitmap aBitmap = GraphicsHelper.decodeSampledBitmapFromResource(this.getAssets(), aString);
			eyeCalibrationHintImageView.setImageBitmap(aBitmap);
			eyeCalibrationHintImageView.setVisibility(View.VISIBLE);
			blackScreenImageView = addImageToView(R.drawable.blackscreen, rect2, screenFrame); // black screen for right screen
			blackScreenImageView.setVisibility(View.VISIBLE);
		} else {
			eyeCalibrationHintImageView = addImageToView(R.drawable.blackscreen, rect2, screenFrame);
			String aString = "images/" + "eye_calibration_hint" + AppSettings.getLanguageSuffix() + ".png";
			Bitmap aBitmap = GraphicsHelper.decodeSampledBitmapFromResource(this.getAssets(), aString);
			eyeCalibrationHintImageView.setImageBitmap(aBitmap);
			eyeCalibrationHintImageView.setVisibility(View.VISIBLE);
			blackScreenImageView = addImageToView(R.drawable.blackscreen, rect1, screenFrame); // black screen for left screen
			blackScreenImageView.setVisibility(View.VISIBLE);
		}

		isEyeCalibrationHintOn = true;

		// After 12 s the hint is closed, marked as shown, and the next help audio is scheduled.
		timerHelpAudio = new Timer();
		timerHelpAudio.schedule(new DrawSkyViewController.CloseEyeCalibrationHintScreen(), 12000); // 12 s
	}

	/**
	 * Opens an asset by path and decodes it without density scaling as RGB_565, 2 bytes per pixel;
	 * an IOException on open is only printed.
	 */
	public Bitmap decodeSampledBitmapFromResource(String imgName) {
		AssetManager assetManager = this.getAssets();
		InputStream is = null;

		try {
			is = assetManager.open(imgName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;

	}

	
	
	/**
	 * Ending the hint marks it as shown, so scheduleNextAudio now moves on to the second
	 * introduction.
	 */
	private void closeEyeCalibrationHintScreen(){	
		screenFrame.removeView(eyeCalibrationHintImageView);
		screenFrame.removeView(blackScreenImageView);
				
		drawSkyView.blockAudio = false;
		isEyeCalibrationHintOn = false;
		AppSettings.setSettingBool(true, Constants.kEyeCalibrationHint);
		scheduleNextAudio();
	}
	

	
	/**
	 * Waits 120 s more while other audio must not be interrupted or the first introduction has not
	 * been heard; otherwise plays the second introduction once and locks the audio until it ends.
	 */
	private void playSecondIntroduction(){	
		if(doNotInterruptAudio || !AppSettings.getSettingBool(Constants.kIntroduction1Help))
		{
			invalidateTimer(timerHelpAudio);
			timerHelpAudio = new Timer();
			timerHelpAudio.schedule(new DrawSkyViewController.PlaySecondIntroduction(), 120000); // 120 s
		}
		else{
			if(!AppSettings.getSettingBool(Constants.kIntroduction2Help)){	
				doNotInterruptAudio = true;
				audioManager.playInfo(Constants.kIntroduction2Filename);	
				drawSkyView.blockAudio = true;
			}	
		}
	}
	
	
	@Override
	public void onDidEndAudio(String audioName, String audioType, boolean successfully) {
		// Every audio end releases the lock; settings are only marked done for info audios that
		// finished successfully, so an interrupted introduction plays again next time.
		doNotInterruptAudio = false;
		if(UtilHelper.compare(audioType, Constants.kAudioTypeInfo) && successfully) 
		{
			if(UtilHelper.compare(audioName, Constants.kAltitudeCalibrationFilename)) {
				AppSettings.setSettingBool(true, Constants.kAltitudeCalibrationHelp);
				drawSkyView.blockAudio = false;
			}

			if(UtilHelper.compare(audioName, Constants.kIntroduction1Filename)) {
				AppSettings.setSettingBool(true, Constants.kIntroduction1Help);
				if (drawSkyView != null) {
					drawSkyView.blockAudio = false;
					// With a pending mode the switch happens after 5 s; without one, the
					// help-audio chain continues directly.
					if (nextModeAfterAudio >= 0) {
						invalidateTimer(timerHelpAudio);
						timerHelpAudio = new Timer();
						timerHelpAudio.schedule( new DrawSkyViewController.ActivateModeAfterAudio(), 5000); // 5 s
					} else
						scheduleNextAudio();
				}
			}

			if(UtilHelper.compare(audioName, Constants.kIntroduction2Filename)){
				AppSettings.setSettingBool(true, Constants.kIntroduction2Help);
				drawSkyView.blockAudio = false;
			}
		}
	}
	
	
	/**
	 * Shared shutdown for pausing and for every screen switch: stops callbacks, calculation,
	 * sensors, tones and all audio, then marks the work done so onPause and onStop do not repeat
	 * it.
	 */
	private void prepareForClosing() {
		isPausing = true; // stop callbacks
		
		if(skyCalc != null)
			skyCalc.stopCalculation();
		
		if(orientation != null) {
			orientation.stop();
			orientation.undelegateMe(this);
		}
		
		if(drawSkyView != null) {
			drawSkyView.sleep = true;	
			drawSkyView.stopTone();
			drawSkyView.cancelInfoAudio();
		}
		if(audioManager != null){
			audioManager.cancelInfoAudio();	
			invalidateTimer(timerHelpAudio);
			stopBackgroundMusic();
		}
		
		if(useSpeechHelp && speechHelper != null){
			speechHelper.stopSpeakSequence();
		}
			
		preparedForClosing = true;
	}

	// re-enter fullscreen mode when the window gains focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
			hideSystemUI();
	}

	/**
	 * Non-sticky immersive mode: a swipe brings the bars back until the next tap or focus gain
	 * calls this again.
	 */
	private void hideSystemUI() {
		// Enables regular immersive mode.
		// For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
		// Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE
						// Set the content to appear under the system bars so that the
						// content doesn't resize when the system bars hide and show.
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						// Hide nav bar, status bar & gesture navigation
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	private void showSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(
				// Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
	
	private boolean isSpeaking(){		
		return false;
	}


	/**
	 * Each timer task below runs on its Timer's background thread and only posts its work to the
	 * UI thread, so all view and state changes happen there.
	 */
	class ShowEyeCalibrationHint extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showEyeCalibrationHint();
				}
			});
		}
	}

	class PlaySecondIntroduction extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playSecondIntroduction();
				}
			});
		}
	}

	class UnblockTone extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (drawSkyView != null)
						drawSkyView.unblockTone();
				}
			});
		}
	}

	class InitQuizArrays extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (drawSkyView != null)
						drawSkyView.initQuizArrays();
				}
			});
		}
	}

	class UnblockQuizCheck extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (drawSkyView != null)
						drawSkyView.unblockQuizCheck();
				}
			});
		}
	}

	class DeactivateSearchMode extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					deactivateSearchMode();
				}
			});
		}
	}

	class FreeMenuBlock extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					freeMenuBlock();
				}
			});
		}
	}

	class FreeShakeBlock extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					freeShakeBlock();
				}
			});
		}
	}


	/**
	 * Shared by all special stages; what it does is chosen by specialTimerTaskIndex at the moment
	 * the post runs on the UI thread.
	 */
	class ExecuteSpecialTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					executeSpecialTimerTask();
				}
			});
		}
	}

	class HideSpecialLabel extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideSpecialLabel();
				}
			});
		}
	}

	class CloseEyeCalibrationHintScreen extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					closeEyeCalibrationHintScreen();
				}
			});
		}
	}

	class ActivateModeAfterAudio extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activateModeAfterAudio();
				}
			});
		}
	}

}
