/*
 * Plays the stereo intro video across both eye halves of the screen, together with an info audio
 * track, and switches to DrawSkyViewController after a fixed 12.2 seconds. onCreate subscribes to
 * Orientation, AudioManager and SpeechHelper callbacks and lays out the VideoView. Only then does
 * it start playback and the close timer, which need that view. Timer tasks run on timer threads
 * and post their work back to the UI thread. onPause tears down timers, audio, speech and the
 * Orientation delegate through prepareForClosing, onResume re-subscribes and restarts the close
 * timer, and shake callbacks are debounced by a short block timer.
 */
package de.zalvidor.universe2goEN;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.VideoView;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MovieViewController extends Activity
    implements
        Orientation.OrientationCallback,
        AudioManager.AudioManagerCallback,
        SpeechHelper.SpeechHelperCallback {

    @SuppressWarnings("CanBeFinal")
    private String TAG = "RDEBUG" + getClass().getSimpleName();
    /**
     * Fires CloseViewController; replaced whenever the close delay is restarted.
     */
    private Timer timerGeneral;
    private Timer timerShakeActivationBlock;
    private Orientation orientation;
    private boolean useSpeechHelp;
    private SpeechHelper speechHelper;
    /**
     * Set by prepareForClosing so cleanup runs once per pause, and so onResume knows the delegate
     * and close timer must be restored.
     */
    private boolean preparedForClosing;
    /**
     * While true, onShakeDetected ignores shakes; set by blockShakeForShortTime and cleared when
     * its timer fires.
     */
    private boolean shakeBlock;
    private AudioManager audioManager;
    /**
     * Static, so it is shared by every instance; true while a refresh posted from
     * onDidGenerateNewOrientation is still pending on the UI thread.
     */
    private static boolean pauseMessageHandling = false;
    private boolean doNotInterruptAudio;
    private int timeOutCounter;
    private float inclinationPixel;
    private VideoView theView;

    FrameLayout screenFrame;

    private final float[] screenSize = new float[2];

    private final float[] canvasSize = new float[2];
    private final float[]  viewAreaSize = new float[2];
    private final float[]  viewAreaMargins = new float[2];

    /**
     * Left and right eye canvas origins in pixels, x at index 0 and y at index 1, filled by
     * addMovieFrame.
     */
    private final float[] mCanvasOffsetLeft = new float[2];
    private final float[] mCanvasOffsetRight = new float[2];

    /**
     * Runs on the Timer's own thread, so it posts the work to the UI thread, where the shake flag
     * is read.
     */
    class FreeShakeBlock extends TimerTask {
        public void run() {
            MovieViewController.this.runOnUiThread(new Runnable() {
                public void run() {
                    MovieViewController.this.freeShakeBlock();

                }
            });
        }
    }

    class CloseViewController extends TimerTask {
        public void run() {
            MovieViewController.this.runOnUiThread(new Runnable() {
                public void run() {
                    MovieViewController.this.closeViewController();

                }
            });
        }
    }

    // invalidate any running timer
    private void invalidateTimer(Timer timer){
        // A cancelled Timer cannot schedule again, so callers that reschedule create a new Timer
        // after this; a null timer is skipped.
        if (timer!=null)
            timer.cancel();
    }

    private void blockShakeForShortTime( float seconds) {
        Rlog.d(TAG, String.format(Locale.getDefault(),"blockShakeForShortTime for seconds: %3.1f", seconds));
        shakeBlock = true;
        // The seconds become the delay in milliseconds, so 5.0 gives 5000 ms; cancelling the
        // previous timer first means a new block restarts the full delay instead of running a
        // second timer.
        invalidateTimer(timerShakeActivationBlock);
        timerShakeActivationBlock = new Timer();
        timerShakeActivationBlock.schedule(new FreeShakeBlock(), (long) (seconds * 1000));
    }


    public void freeShakeBlock() {
        Rlog.d(TAG, "freeShakeBlock");
        shakeBlock = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rlog.d(TAG, "************************************************");
        Rlog.d(TAG, "                  onCreate");
        Rlog.d(TAG, "************************************************");

        orientation = Orientation.getInstance(this);
        orientation.setDelegate(this);
        orientation.start();

        // Audio
        audioManager = new AudioManager();
        audioManager.setDelegate(this);

        // Speech
        speechHelper = SpeechHelper.getInstance(this);
        speechHelper.setDelegate(this);
        useSpeechHelp =  false;  // no Speech Help in this View

        // Screen
        screenFrame = new FrameLayout(this);
        screenFrame.setBackgroundColor(Color.BLACK);

        // ScreenScaler fills the size arrays in place; addMovieFrame relies on viewAreaSize,
        // canvasSize and viewAreaMargins being set here first.
        ScreenScaler.getMainScreenSize(screenSize);
        ScreenScaler.getCanvasSize(canvasSize);
        ScreenScaler.getViewAreaSize(viewAreaSize);
        ScreenScaler.getViewAreaMargins(viewAreaMargins);
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams((int) viewAreaSize[0], (int) viewAreaSize[1]);
        fParams.setMargins((int) viewAreaMargins[0], (int) viewAreaMargins[1], 0, 0);


        inclinationPixel = ScreenScaler.getInclinationPixelForEyeDistance(Constants.kEyeDistanceDefault);

        // init the View
        addMovieFrame();
        setContentView(screenFrame);

        blockShakeForShortTime(5.0f);

        // Must follow addMovieFrame, because it sets the video URI on theView and starts playback.
        initViewControllerVariables();

    }

    private void addMovieFrame() {
        float normFactor = ScreenScaler.getPixelNormFactor();

        // Horizontal gap on each side of the two canvases: a 1000 px wide view area with 400 px
        // canvases gives (1000 - 800) * 0.5 = 100, and a 500 px high area with 400 px canvases
        // gives a vertical indent of 50.
        float viewSpaceBetweenViews = (viewAreaSize[0] - 2.0f * canvasSize[0]) * 0.5f;
        float vIndentDis = (viewAreaSize[1] - canvasSize[1]) * 0.5f;

        // The left canvas starts 8 normalised pixels before the gap ends and the right one 8 after
        // the centre; with normFactor 1 and zero margins the example gives x = 92 and x = 508.
        // Margins are added before truncating to whole pixels.
        mCanvasOffsetLeft[0] = viewSpaceBetweenViews - 8.0f * normFactor;
        mCanvasOffsetLeft[0] = (int) (mCanvasOffsetLeft[0] + viewAreaMargins[0]);
        mCanvasOffsetLeft[1] = vIndentDis + viewAreaMargins[1];

        mCanvasOffsetRight[0] = viewAreaSize[0] * 0.5f + 8.0f * normFactor;
        mCanvasOffsetRight[0] = (int) (mCanvasOffsetRight[0] + viewAreaMargins[0]);
        mCanvasOffsetRight[1] = vIndentDis + viewAreaMargins[1];

        float[] videoRect = new float[4];
        // The video starts 15 normalised pixels right of the left canvas (107 in the example) and
        // spans both canvases plus 16, so it is 816 wide and one canvas high.
        videoRect[0] = mCanvasOffsetLeft[0] + 15.0f * normFactor;
        videoRect[1] = mCanvasOffsetLeft[1];
        videoRect[2] = 2.0f * canvasSize[0] + 16.0f * normFactor;
        videoRect[3] = canvasSize[1];

        theView = addVideoViewToView(videoRect, screenFrame);

    }

    private VideoView addVideoViewToView(float[] videoRect, FrameLayout screenFrame) {
        VideoView view = new VideoView(this);
        int width = (int) videoRect[2] ;
        int height = (int)videoRect[3] ;
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(width, height);
        // Only left and top margins are set, which places the view absolutely inside the
        // FrameLayout; fractional sizes and offsets are truncated.
        fParams.setMargins((int) videoRect[0], (int) videoRect[1], 0, 0);
        screenFrame.addView(view,fParams);
        return view;
    }

    public void startVideo() {

        // start video and info audio
        theView.start();
        audioManager.playInfo("solar_system_intro.mp3");
    }

    private void initViewControllerVariables() {
        // Keep Screen Alive
        ScreenSettings.keepScreenAlive(getWindow());
        // Reduce Screen Brightness
        ScreenSettings.setScreenBrightness(this, getWindow(), 0.3f, false);

        // The video is the raw resource solar_flight_intro_stereo of this package, addressed
        // through the android.resource scheme.
        Uri myVideoUri= Uri.parse("android.resource://" + getApplicationContext().getPackageName() +  "/raw/solar_flight_intro_stereo");
        theView.setVideoURI(myVideoUri);
        startVideo();

        invalidateTimer(timerGeneral);
        timerGeneral = new Timer();
        // 12.2 s is 12200 ms; when it fires, closeViewController opens the sky view.
        timerGeneral.schedule(new CloseViewController(), (long) (12.2f*1000));


    }

    @Override
    public void onStop() {
        super.onStop();
        Rlog.d(TAG, "TheViewController onStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDelegate.activityPaused();
        Rlog.d(TAG, "onPause");
        // Runs only if activateSkyView has not already done the cleanup; in that case brightness
        // is not restored here.
        if (! preparedForClosing) {
            prepareForClosing();
            ScreenSettings.restoreScreenBrightness(this,getWindow());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppDelegate.activityResumed();
        Rlog.d(TAG, "onResume");
        if (preparedForClosing) {
            // resumed after a pause: the movie's delegate and close timer were cancelled
            orientation.setDelegate(this);
            // The restarted timer waits the full 12.2 s again, not the time that was left before
            // the pause.
            invalidateTimer(timerGeneral);
            timerGeneral = new Timer();
            timerGeneral.schedule(new CloseViewController(), (long) (12.2f*1000));
        }
        preparedForClosing =false;
        // Clearing the static flag lets orientation callbacks post refreshes again after a pause.
        pauseMessageHandling =false;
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


    private void closeViewController() {
        Rlog.d(TAG, "closeViewController");
        activateSkyView();
    }

    private void refreshTheView() {
        pauseMessageHandling = false;
    }

    private void activateSkyView() {
        // Stops timers, audio, speech and the Orientation delegate before the next activity
        // starts; finish then removes this activity from the back stack.
        prepareForClosing();


        Intent  intent = new Intent(getApplicationContext(), DrawSkyViewController.class);


        // Handover
        intent.putExtra("mode", -1);  // which mode is used
        intent.putExtra("action", 0); // which action to perform
        startActivity(intent);
        finish();
    }

    // protocols
    @Override
    public void onDidEndAudio(String aFilename, String aType, boolean success){
        Rlog.d(TAG, String.format("onDidEndAudio  filename %s  completed  %b", aFilename, success));
        // Audio ending and speech ending both clear doNotInterruptAudio.
        doNotInterruptAudio =false;
        UtilHelper.compare(aType, Constants.kAudioTypeInfo);
    }

    @Override
    public void onDidFinishSpeechOfText(String text, String speechKey) {
        Rlog.d(TAG, String.format(Locale.getDefault(),"onDidFinishSpeechOfText: %s",speechKey));
        doNotInterruptAudio =false;
    }


    @Override
    public void onDidGenerateNewOrientation() {
        if (theView != null) {
            // The flag is set before posting and refreshTheView clears it on the UI thread, so at
            // most one refresh is queued however often orientation updates arrive.
            if (!pauseMessageHandling) {
                pauseMessageHandling = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        MovieViewController.this.refreshTheView();
                    }
                });
            }
        }
    }

    @Override
    public void onCompassCorrectionOverflow() {
        Rlog.d(TAG, "onCompassCorrectionOverflow");
    }

    @Override
    public void onGravCorrectionOverflow() {
        Rlog.d(TAG, "onGravCorrectionOverflow");
    }

    @Override
    public void onShakeDetected(boolean isLongerPause) {
        // Shakes during a block are dropped; an accepted shake starts a new 3 s block, so shakes
        // are accepted at most once every 3 s.
        if (shakeBlock) {
            return;
        }
        Rlog.d(TAG, "onShakeDetected");

        // debounce
        blockShakeForShortTime(3.0f);
    }

    @Override
    public void onLocationWasUpdated() {
        Rlog.d(TAG, "onLocationWasUpdated");
    }

    @Override
    public void onSimulationTimeWasUpdated(Calendar aCal) {
        Rlog.d(TAG, "onSimulationTimeWasUpdated");
        // The new calendar is forwarded to AstroDataLoader for the solar system bodies.
        AstroDataLoader.updateSolarSystemBodies(aCal);
    }

    @Override
    public void onDidFinishEllipsoidFit() {
        Rlog.d(TAG, "onDidFinishEllipsoidFit");
    }

    @Override
    public void onEllipsoidFitStatus(float progress) {
        Rlog.d(TAG, "onEllipsoidFitStatus");
    }
    @Override
    public void onViewBelowHorizon(float angleOfRadius) {

    }

    // clean up all timer and threads
    private void prepareForClosing() {

        // Cancels both timers so no close or unblock task runs afterwards, stops info audio and
        // speech, and detaches from Orientation.
        invalidateTimer(timerShakeActivationBlock);
        invalidateTimer(timerGeneral);
        audioManager.cancelInfoAudio();

        // undelegate all delegates
        if (orientation != null) {
            orientation.undelegateMe(this);
        }

        if (speechHelper!= null) {
            speechHelper.stopSpeakSequence();

        }
        preparedForClosing = true;
    }



}
