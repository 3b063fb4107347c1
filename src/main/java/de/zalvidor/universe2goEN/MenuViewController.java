/*
 * Runs a tilt-driven menu screen: device roll and pitch move a hand pointer inside a fixed frame,
 * and a column of labels shows the previous, selected and next entries of a MenuClass tree.
 * Orientation callbacks post updateMenuPointerPosition to the UI thread, which first advances the
 * label animation state kept in movingEntries and then turns the tilt into a pointer offset. A
 * strong sideways offset activates an entry or goes back to its parent, and a vertical offset
 * scrolls. Choosing a sky action or leaving the top menu builds an Intent for
 * DrawSkyViewController and finishes this activity, while introduction audio holds the pointer and
 * activation back through pointerBlock and activationBlock until its end callbacks arrive.
 */
package de.zalvidor.universe2goEN;

import android.app.Activity;
import android.content.Intent;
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

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as delegate for three sources: Orientation delivers orientation updates and shakes,
 * AudioManager reports the end of info files, and SpeechHelper reports the end of spoken text,
 * which can schedule a delayed menu step through speechAdvancerIndex.
 */
public class MenuViewController extends Activity
        implements Orientation.OrientationCallback,
                   AudioManager.AudioManagerCallback,
                   SpeechHelper.SpeechHelperCallback {

    /**
     * Log tag built from the runtime class name, so a subclass would log under its own name.
     */
    private String TAG = "RDEBUG" + this.getClass().getSimpleName();

    /**
     * Created in onCreate with this activity as delegate, so onDidEndAudio receives the end of the
     * introduction files played from activateMenuView and setPointerState.
     */
    AudioManager audioManager;

    private FrameLayout screenFrame;
    private FrameLayout menuView;
    /**
     * Size and margins of the menu canvas, computed once in onCreate and reused each time
     * activateMenuView adds a fresh menuView to screenFrame.
     */
    private FrameLayout.LayoutParams menuViewLayoutParams;

    /**
     * Hand image moved by updatePointer through its translation; setPointerState swaps in a block
     * image while blockPointer holds.
     */
    private ImageView menuPointerImageView;

    Orientation orientation;
    public static final int LIST_TYPE_SEARCH = 0;
    public static final int LIST_TYPE_CALIBRATIONLIST = 1;

    /**
     * The menu whose item list is on screen; listIndex below is its selected row, and both are
     * read by the pointer logic on every update.
     */
    private MenuClass currentMenu;
    private int listIndex;
    /**
     * newListIndex and newMenu hold the target while the slide-out runs and are applied in
     * animation state 9; nextMenu keeps a submenu until the speech step shows it.
     */
    private int newListIndex;
    private MenuClass newMenu;
    private MenuClass nextMenu;

    /**
     * Five stacked rows spaced 1.5 label heights apart; the outer two stay invisible except during
     * a scroll, when they carry the text sliding in.
     */
    private TextView _labelUpUp;
    private TextView _labelUp;
    private TextView _labelSelection;
    private TextView _labelDown;
    private TextView _labelDownDown;
    private TextView _labelActivate;
    private TextView _labelHeader;

    /**
     * Pixel sizes from the Constants values times the pixel norm factor, rounded in initMenuUI;
     * the frame sizes double as thresholds in updateMenuPointerPosition.
     */
    private float menuLabelWidth;
    private float menuLabelHeight;
    private float menuFrameWidth;
    private float menuFrameHeight;

    private float menuArrowbackSize;

    /**
     * shakeBlock drops further shakes for three seconds after one is handled. blockPointer keeps
     * the pointer locked until the tilt unlocks it. activationBlock is raised by each activation
     * so a held sideways tilt fires once, and it is also held during the second intro.
     */
    private boolean shakeBlock;
    private boolean blockPointer;
    private boolean activationBlock;

    private Timer timerShakeActivationBlock;
    /**
     * Counts pointer updates and is reset to 0 when it reaches Long.MAX_VALUE.
     */
    private long cycleCounter;

    /**
     * Animation state: 0 idle, 1/2 scrolling up and its end, 4/5 scrolling down and its end, 3
     * settling before idle, 7/8 sliding out and its end, 9 switching menus, 10/11 sliding in and
     * its end; any non-zero value blocks navigation.
     */
    private int movingEntries;
    /**
     * Used as a factor on the horizontal offsets in the slide animations;
     * kMenuAnimationDirectionNone makes showMenu switch at once without sliding.
     */
    private int animationDirection;

    /**
     * waitCounter collects milliseconds in state 3 and waitCounterCycles is the limit after which
     * the menu goes idle; the limit shrinks as the pitch grows, so scrolling speeds up.
     */
    private int waitCounter;
    private int waitCounterCycles;

    /**
     * Ints, so each float step added with += is truncated after summing; with a step of 13.5 the
     * offset goes 0, 13, 26, 39.
     */
    private int moveX;
    private int moveY;

    /**
     * Per-update vertical step before scaling; set to 9 in activateMenuView and recomputed from
     * the tilt on every unlocked update.
     */
    private int menuMoveSpeed;

    private boolean isGuidanceAudioOn;

    /**
     * useSpeechHelp ends up false after onCreate in both branches, so the intro code below picks
     * audioManager.
     */
    private boolean useSpeechHelp;
    private boolean speechIsAvailable;
    private SpeechHelper speechHelper;
    /**
     * While true, onDidGenerateNewOrientation drops every update, so pointer, animations and
     * navigation all stand still until the first intro ends.
     */
    private boolean pointerBlock;

    TimeHelper menuTimeStamp;

    /**
     * Raised while the first intro plays and lowered by either end callback.
     */
    boolean doNotInterruptAudio;

    /**
     * Value 4 is handled too and only clears waitForSpeech; every handled value is reset to 0
     * first, so one speech end triggers at most one step.
     */
    private int speechAdvancerIndex; //0: blocked / 1: activateMenuItem
                                     // 2..initializeParentMenu
                                     // 3..show submenu
    Timer timerSpeech;
    /**
     * While true the pointer still moves but updateMenuPointerPosition starts no activation, back
     * step or scroll.
     */
    private boolean waitForSpeech;

    /**
     * Null-safe cancel, used before each timer is replaced and on pause.
     */
    private void invalidateTimer(Timer theTimer) {
        if (theTimer != null) {
            theTimer.cancel();
        }
    }

    /**
     * Converts seconds to a millisecond delay, e.g. 3.0 becomes 3000 ms; any earlier timer is
     * cancelled so only the latest block period counts.
     */
    private void blockShakeForShortTime(float seconds) {
        Rlog.d(TAG, String.format(Locale.getDefault(),"blockShakeForShortTime for seconds: %3.1f", seconds));
        shakeBlock = true;
        invalidateTimer(timerShakeActivationBlock);
        timerShakeActivationBlock = new Timer();
        FreeShakeBlock timerTask = new FreeShakeBlock();
        timerShakeActivationBlock.schedule(timerTask, (long)(seconds * 1000.0f));
    }

    public void freeShakeBlock() {
        Rlog.d(TAG, "freeShakeBlock");
        shakeBlock = false;
    }

    /**
     * Runs on the Timer thread and hands the flag reset to the UI thread, where the rest of the
     * menu state is changed.
     */
    class FreeShakeBlock extends TimerTask {
        @Override
        public void run() {
            MenuViewController.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MenuViewController.this.freeShakeBlock();
                }
            });
        }
    }

    /*- initial settings -*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rlog.d(TAG, "************************************************");
        Rlog.d(TAG, "                  onCreate");
        Rlog.d(TAG, "************************************************");

        // Only fetched here; the delegate is set and updates start in onResume.
        orientation = Orientation.getInstance(this);
        audioManager = new AudioManager();
        audioManager.setDelegate(this);
        // The speech helper is created only when the setting says an engine exists; elsewhere it
        // is null-checked before use.
        if (AppSettings.getSettingBool(Constants.kSpeechEngineIsAvailable)) {
            speechHelper = SpeechHelper.getInstance(this);
            speechHelper.setDelegate(this);
            speechIsAvailable = true;
            useSpeechHelp = false;
        }
        else {
            speechIsAvailable = false;
            useSpeechHelp = false;
        }

        // Read once per creation, so a change to the preference applies the next time this
        // activity is created.
        isGuidanceAudioOn = AppSettings.getPreferenceBool(Constants.kGuidanceAudio_preference);

        float[] canvasSize = ScreenScaler.getCanvasSize();
        float[] canvasOffset = ScreenScaler.getCanvasOffset();

        screenFrame = new FrameLayout(this);
        screenFrame.setBackgroundColor(0xff000000);
        menuViewLayoutParams = new FrameLayout.LayoutParams((int) canvasSize[0], (int) canvasSize[1]);
        // With the left-eye preference the canvas starts at its offset; otherwise it starts at
        // half the screen width, e.g. 960 on a 1920-pixel-wide screen, putting it in the right
        // half.
        int xLeft = (int) ((AppSettings.getPreferenceBool(Constants.kLefteye_preference)) ? canvasOffset[0] : ScreenScaler.getScreenSize()[0] * 0.5f);
        int yTop = (int) canvasOffset[1];
        menuViewLayoutParams.setMargins(xLeft, yTop, 0, 0);
        // Only the black background frame is shown here; the menu view itself is built and added
        // in activateMenuView on each resume.
        setContentView(screenFrame);
    }

    public void onStop() {
        super.onStop();
        Rlog.d(TAG, "onStop");
    }

    /**
     * Cancels the shake timer and detaches from orientation updates before the screen brightness
     * is restored.
     */
    public void onPause() {
        super.onPause();
        AppDelegate.activityPaused();
        Rlog.d(TAG, "onPause");
        invalidateTimer(timerShakeActivationBlock);
        prepareForClosing();
        ScreenSettings.restoreScreenBrightness(this, getWindow());
    }

    /**
     * Re-registers as delegate, starts orientation and saves the brightness before
     * activateMenuView changes it, so onPause can restore it.
     */
    public void onResume() {
        super.onResume();
        AppDelegate.activityResumed();
        Rlog.d(TAG, "onResume");
        orientation.setDelegate(this);
        orientation.start();
        ScreenSettings.saveScreenBrightness(this);
        activateMenuView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public void activateMenuView() {
        Rlog.d(TAG, "activateMenuView");
        // Resets the scroll step and settle time to their start values before any tilt has been
        // read.
        menuMoveSpeed = 9;
        waitCounterCycles = 10;
        if (isGuidanceAudioOn) {
            speakName("Menu");
        }
        // Dims the screen to 0.3 unless starmap mode is active.
        if (!Orientation.isStarmapMode()) {
            ScreenSettings.setScreenBrightness(this, getWindow(), 0.3f, false);
        }
        initMenuUI();
        // The labels and pointer must exist before initMenuViewWithMenu, which sets their offsets
        // and texts.
        screenFrame.addView(menuView, menuViewLayoutParams);
        initMenuViewWithMenu(AstroDataLoader.getMenu());
        // play audio info
        if (!AppSettings.getSettingBool(Constants.kMenuIntroduction1Help)) {
            doNotInterruptAudio = true;
            pointerBlock = true;
            if (useSpeechHelp) {
                if (speechHelper != null) {
                    speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_MENU_INTRO_1"), "SPEECH_MENU_INTRO_1");
                }
            } else {
                audioManager.playInfo(Constants.kMenuIntroduction1Filename);
            }
        }
        // The pointer starts locked and must first pass the unlock check in
        // updateMenuPointerPosition before it can act.
        activationBlock = false;
        blockPointer = true;
        setPointerState(false); //false = show only locked... true = show pointer...
        resetPointer();
    }

    private void initMenuUI() {
        menuView = new FrameLayout(this);
        menuView.setBackgroundColor(getResources().getColor(R.color.black));
        float[] canvasSize = ScreenScaler.getCanvasSize();
        // Anchor of the column at 40% width and 50% height, e.g. (400, 300) on a 1000 x 600
        // canvas.
        float[] fixPoint = new float[]{canvasSize[0] * 0.4f, canvasSize[1] * 0.5f};
        float normFactor = ScreenScaler.getPixelNormFactor();
        menuLabelWidth = Math.round(Constants.kMenuLabelWidth * normFactor);
        menuLabelHeight = Math.round(Constants.kMenuLabelHeight * normFactor);
        menuFrameWidth = Math.round(Constants.kMenuFrameWidth * normFactor);
        menuFrameHeight = Math.round(Constants.kMenuFrameHeight * normFactor);
        menuArrowbackSize = Math.round(Constants.kMenuArrowbackSize * normFactor);
        float headerWidth = Math.round(Constants.kMenuHeaderWidth * normFactor);
        float headerHeight = Math.round(Constants.kMenuHeaderHeight * normFactor);
        float headerTextSize = menuArrowbackSize;
        float pointerWidth = Math.round(Constants.kMenuPointerWidth * normFactor);
        float pointerHeight = Math.round(Constants.kMenuPointerHeight * normFactor);
        float headerTop = Math.round(Constants.kMenuHeaderTop * normFactor);
        float normTextSize = Math.round(Constants.kMenuEntryFontSize * normFactor);

        // Row tops lie at -3.5, -2, -0.5, +1 and +2.5 label heights from the anchor; with a height
        // of 40 and anchor y 300 that is 160, 220, 280, 340 and 400, so the selected row is
        // centred.
        _labelUpUp = addLabelToView("", normTextSize, new float[]{fixPoint[0] - menuLabelWidth * 0.5f, fixPoint[1] - 3.5f * menuLabelHeight, menuLabelWidth, menuLabelHeight}, menuView);
        _labelUpUp.setVisibility(View.INVISIBLE);
        _labelUp = addLabelToView("", normTextSize, new float[]{fixPoint[0] - menuLabelWidth * 0.5f, fixPoint[1] - 2.0f * menuLabelHeight, menuLabelWidth, menuLabelHeight}, menuView);
        _labelSelection = addLabelToView("", normTextSize, new float[]{fixPoint[0] - menuLabelWidth * 0.5f, fixPoint[1] - menuLabelHeight * 0.5f, menuLabelWidth, menuLabelHeight}, menuView);
        _labelDown = addLabelToView("", normTextSize, new float[]{fixPoint[0] - menuLabelWidth * 0.5f, fixPoint[1] + 1.0f * menuLabelHeight, menuLabelWidth, menuLabelHeight}, menuView);
        _labelDownDown = addLabelToView("", normTextSize, new float[]{fixPoint[0] - menuLabelWidth * 0.5f, fixPoint[1] + 2.5f * menuLabelHeight, menuLabelWidth, menuLabelHeight}, menuView);
        _labelDownDown.setVisibility(View.INVISIBLE);
        // The activation hint sits 5 px right of the frame, 80% as wide as a row and left-aligned.
        _labelActivate = addLabelToView("", normTextSize, new float[]{fixPoint[0] + menuFrameWidth * 0.5f + 5f, fixPoint[1] - menuLabelHeight * 0.5f, menuLabelWidth * 0.8f, menuLabelHeight}, menuView);
        _labelActivate.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        _labelHeader = addLabelToView("", headerTextSize, new float[]{fixPoint[0] - headerWidth * 0.5f, headerTop, headerWidth, headerHeight}, menuView);

        // Back arrow 3 px left of the frame and vertically centred on the anchor.
        addImageToView(R.drawable.menu_backarrow, new float[]{fixPoint[0] - menuFrameWidth * 0.5f - menuArrowbackSize - 3f, fixPoint[1] - menuArrowbackSize * 0.5f, menuArrowbackSize, menuArrowbackSize}, menuView);
        addImageToView(R.drawable.menu_framefull, new float[]{fixPoint[0] - menuFrameWidth * 0.5f, fixPoint[1] - menuFrameHeight * 0.5f, menuFrameWidth, menuFrameHeight}, menuView);
        // Pointer centred on the anchor at half opacity; updatePointer moves it from here.
        menuPointerImageView = addImageToView(R.drawable.hand, new float[]{fixPoint[0] - pointerWidth * 0.5f, fixPoint[1] - pointerHeight * 0.5f, pointerWidth, pointerHeight}, menuView);
        menuPointerImageView.setAlpha(0.5f);
    }

    private void refreshMenuView() {
        menuView.invalidate();
    }



    /*-- navigation helpers --*/

    private void activateSkyView(int mode, int calibrationObjectIndex, String settingsKey, int searchObjectIndex) {
        // Detaches from orientation first so no update reaches this activity after the new one
        // starts.
        prepareForClosing();
        Intent skyViewIntent = new Intent(getApplicationContext(), DrawSkyViewController.class);
        skyViewIntent.putExtra("mode", mode);
        // Only one action is sent, chosen in order: calibration index, then settings key, then
        // search index, else action 0; "mode" is always included, with -1 from every caller except
        // mode items and calibration entries.
        if (calibrationObjectIndex >= 0) { //start calibration with this object
            skyViewIntent.putExtra("action", 1);
            skyViewIntent.putExtra("calibrationObjectIndex", calibrationObjectIndex);
        } else if (!UtilHelper.isBlank(settingsKey)) { //set this settings
            skyViewIntent.putExtra("action", 2);
            skyViewIntent.putExtra("settingsKey", settingsKey);
        } else if (searchObjectIndex >= 0) { //search this object
            skyViewIntent.putExtra("action", 3);
            skyViewIntent.putExtra("searchObjectIndex", searchObjectIndex);
        } else skyViewIntent.putExtra("action", 0); //do nothing

        startActivity(skyViewIntent);
        // The menu ends itself, so returning means a new instance of the menu.
        finish();
    }

    private void applySettings(String key) {
        // Opens the sky view with action 2 and the changed setting key.
        activateSkyView(-1, -1, key, -1);
    }

    private void activateSearchItem(int objectIndex){
        // Opens the sky view with action 3 for the chosen object.
        activateSkyView(-1, -1, null, objectIndex);
    }

    public void exitMenu() {
        Rlog.d(TAG , "exitMenu");
        // Opens the sky view with action 0, which only returns to it.
        activateSkyView(-1, -1, null, -1);
    }

    /**
     * With no direction the switch is immediate; otherwise the target is stored and state 7
     * starts, and the switch happens in state 9 after the slide-out.
     */
    public void showMenu(MenuClass menu, int listIndex) {
        //if no animation, show directly, else animate...
        if (animationDirection == Constants.kMenuAnimationDirectionNone) {
            switchToMenu(menu, listIndex);
        } else {
            newMenu = menu;
            newListIndex = listIndex;
            startEntriesMoveOut();
        }
    }

    /**
     * Stores the caller's current row in the new menu as its parentMenuIndex so a later back step
     * can restore it; a null menu is ignored.
     */
    public void switchToMenu(MenuClass menu, int listIndex) {
        if (menu != null) {
            menu.setParentMenuIndex(this.listIndex);
            currentMenu = menu;
            _labelHeader.setText(AstroDataLoader.getLocalizedString(currentMenu.getTitle()));
            setListIndex(listIndex);
            refreshMenuView();
            if (animationDirection != Constants.kMenuAnimationDirectionNone) {
                startEntriesMoveIn();
            }
        }
    }

    /* triggered by navigation call from menu with delay */
    private void showSubMenu() {
        waitForSpeech = false;
        showMenu(nextMenu, 0);
    }

    /* triggered by navigation call from menu with delay */
    private void initializeParentMenuDelayed() {
        waitForSpeech = false;
        initializeParentMenu();
    }

    /**
     * Sets listIndex to the parent's own stored index before the switch, so switchToMenu writes
     * that same value back into the parent and keeps it intact for a back step from the parent;
     * the parent opens on the row this menu was entered from.
     */
    public void initializeParentMenu() {
        if (!activationBlock) {
            if (currentMenu.getParentMenu() != null) {
                listIndex = currentMenu.getParentMenu().getParentMenuIndex();
                animationDirection = Constants.kMenuAnimationDirectionLeftToRight;
                showMenu(currentMenu.getParentMenu(), currentMenu.getParentMenuIndex());
                refreshMenuView();
            } else {
                exitMenu();
            }
        }
    }

    /**
     * Clears the three rows, then fills those with valid items; e.g. with 3 items and index 2 the
     * upper row gets item 1, the selected row item 2 and the lower row stays empty. listIndex is
     * kept unchanged for an empty list.
     */
    public void setListIndex(int index) {
        _labelUp.setText("");
        _labelSelection.setText("");
        _labelDown.setText("");
        if (currentMenu.getItemList().size() > 0) {
            listIndex = index;
            if (index > 0 && index < currentMenu.getItemList().size() + 1) {
                _labelUp.setText(getListEntryTextForIndex(index - 1));
            }
            if (index < currentMenu.getItemList().size()) {
                _labelSelection.setText(getListEntryTextForIndex(index));
            }
            if (index < currentMenu.getItemList().size() - 1) {
                _labelDown.setText(getListEntryTextForIndex(index + 1));
            }
        }
        _labelActivate.setText(getActivationTextForIndex(index));
    }

    /**
     * Items whose activation text is "STATE" show the action a toggle would take: TURN-OFF when
     * the setting is on, TURN-ON when it is off; an out-of-range index yields an empty string.
     */
    public String getActivationTextForIndex(int index) {
        String text = "";
        if (currentMenu.getItemList().size() > 0 && index >= 0 && index < currentMenu.getItemList().size()) {
            MenuClass menu = currentMenu.getItemList().get(index);
            text = menu.getActivationText();
            if (UtilHelper.compare(text, "STATE")){
                if (AppSettings.getSettingBool(menu.getSelectionKey())){
                    text = AstroDataLoader.getLocalizedString(("TURN-OFF"));
                } else {
                    text = AstroDataLoader.getLocalizedString(("TURN-ON"));
                }
            } else {
                text = AstroDataLoader.getLocalizedString(text);
            }
        }
        return text;
    }

    /**
     * Returns the localized title, or an empty string for an index outside the list, which lets
     * callers pass listIndex - 1 or + 1 at the list ends.
     */
    public String getListEntryTextForIndex(int index) {
        String text = "";
        if (currentMenu.getItemList().size() > 0 && index >= 0 && index < currentMenu.getItemList().size()) {
            MenuClass menu = currentMenu.getItemList().get(index);
            text = AstroDataLoader.getLocalizedString(menu.getTitle());
        }
        return text;
    }

    /**
     * Reads the horizon flag set in addObjectToItemList; used to dim the selected row once
     * scrolling settles.
     */
    private boolean isListEntryBelowHorizonAtIndex(int index) {
        boolean result = false;
        if (currentMenu.getItemList() != null && index >= 0 && index < currentMenu.getItemList().size()) {
            MenuClass menu = currentMenu.getItemList().get(index);
            result = menu.isBelowHorizon();
        }
        return result;
    }

    public void activateMenuItem(int index) {
        // activationBlock is raised first; branches that stay in the menu lower it again, while
        // branches that open the sky view leave it raised as the activity finishes.
        if (!activationBlock) {
            activationBlock = true;
            MenuClass menu = currentMenu.getItemList().get(index);

            Rlog.d(TAG, String.format(Locale.getDefault(), "User selected menu item %s", menu.getSelectionKey()));

            if (UtilHelper.compare(menu.getType(), "mode")) {
                // For mode items the selection key is parsed as the integer mode number, so a
                // non-numeric key throws NumberFormatException.
                activateSkyView(Integer.parseInt(menu.getSelectionKey()), -1, null, -1);
            } else if (UtilHelper.compare(menu.getType(), "setting")) {
                // Each brightness preset stores its value, applies it to the window and leaves the
                // menu.
                if (UtilHelper.compare(menu.getSelectionKey(), Constants.kScreenBrightnessBigCityString)) {
                    AppSettings.setPreferenceFloat(Constants.kScreenBrightnessBigCityValue, Constants.kScreenBrightness_preference);
                    ScreenSettings.setScreenBrightness(this, getWindow(), Constants.kScreenBrightnessBigCityValue, true);
                    exitMenu();
                } else if (UtilHelper.compare(menu.getSelectionKey(), Constants.kScreenBrightnessSmallCityString)) {
                    AppSettings.setPreferenceFloat(Constants.kScreenBrightnessSmallCityValue, Constants.kScreenBrightness_preference);
                    ScreenSettings.setScreenBrightness(this, getWindow(), Constants.kScreenBrightnessSmallCityValue, true);
                    exitMenu();
                } else if (UtilHelper.compare(menu.getSelectionKey(), Constants.kScreenBrightnessRuralString)) {
                    AppSettings.setPreferenceFloat(Constants.kScreenBrightnessRuralValue, Constants.kScreenBrightness_preference);
                    ScreenSettings.setScreenBrightness(this, getWindow(), Constants.kScreenBrightnessRuralValue, true);
                    exitMenu();
                } else if (UtilHelper.compare(menu.getSelectionKey(), Constants.kScreenBrightnessDarkString)) {
                    AppSettings.setPreferenceFloat(Constants.kScreenBrightnessDarkValue, Constants.kScreenBrightness_preference);
                    ScreenSettings.setScreenBrightness(this, getWindow(), Constants.kScreenBrightnessDarkValue, true);
                    exitMenu();
                } else {
                    // Other settings are toggled; the spoken text uses the new state, e.g. a
                    // setting that was off becomes ON, then the sky view opens with the key.
                    boolean state = AppSettings.getSettingBool(menu.getSelectionKey());
                    AppSettings.setSettingBool(!state, menu.getSelectionKey());
                    String stateText = AstroDataLoader.getLocalizedString("OFF");
                    if (!state) {
                        stateText = AstroDataLoader.getLocalizedString("ON");
                    }
                    speakName(String.format(Locale.getDefault(), "%s %s", AstroDataLoader.getLocalizedString(menu.getTitle()), stateText));
                    applySettings(menu.getSelectionKey());
                }
            } else if (UtilHelper.compare(menu.getType(), "menu")) {
                // Submenus slide right to left; with guidance audio the switch waits for the
                // speech end, which schedules ShowSubMenu via speechAdvancerIndex 3.
                animationDirection = Constants.kMenuAnimationDirectionRightToLeft;
                if (isGuidanceAudioOn) {
                    waitForSpeech = true;
                    nextMenu = menu;
                    speakName(AstroDataLoader.getLocalizedString("SUBMENU"));
                    speechAdvancerIndex = 3;
                } else {
                    activationBlock = false;
                    showMenu(menu, 0);
                }
            } else if (UtilHelper.compare(menu.getType(), "sortedList")) {
                // The list is rebuilt on each activation, so it reflects the current horizon
                // check; when it is empty nothing is shown and the current menu stays.
                if (UtilHelper.compare(menu.getType(), "sortedList")) {
                    activationBlock = false;
                    menu.setItemList(getModelListForObjectType(menu.getSelectionKey(), true));
                }

                if (menu.getItemList().size() > 0) {
                    animationDirection = Constants.kMenuAnimationDirectionRightToLeft;
                    activationBlock = false;
                    showMenu(menu, 0);
                }
            } else if (UtilHelper.compare(menu.getType(), "calibrationObjectList")) {
                activationBlock = false;
                // The calibration list is also rebuilt on each activation and opened only when it
                // has at least one entry.
                menu.setItemList(getModelListForCalibrationList());
                if (menu.getItemList().size() > 0) {
                    animationDirection = Constants.kMenuAnimationDirectionRightToLeft;
                    activationBlock = false;
                    showMenu(menu, 0);
                }
            } else if (UtilHelper.compare(menu.getType(), Constants.MENU_ITEM_TYPE_SEARCH)) {
                // Search and calibration entries leave the menu with the object index they carry.
                activateSearchItem(menu.getObjectIndex());
            } else if (UtilHelper.compare(menu.getType(), Constants.MENU_ITEM_TYPE_CALIBRATIONLIST)) {
                activateSkyView(Constants.kModeCalibration, menu.getObjectIndex(), null, -1);
            }
        }
    }

    ArrayList<MenuClass> getModelListForCalibrationList() {
        // Sized for all bright stars plus all planets; five planet slots are filled first, then
        // every bright star, so planetCount must be at least 5.
        int[] objects = new int[AstroDataLoader.brightStarCount + AstroDataLoader.planetCount];
        int counter = 0;
        objects[counter] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kMoon);
        counter++;
        objects[counter] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kVenus);
        counter++;
        objects[counter] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kMars);
        counter++;
        objects[counter] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kJupiter);
        counter++;
        objects[counter] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kSaturn);
        counter++;
        for (int i = 0; i < AstroDataLoader.brightStarCount; i++) {
            objects[counter] = AstroDataLoader.brightStarDataList[i];
            counter++;
        }
        if (counter > 0) {
            ArrayList<MenuClass> itemList = new ArrayList<>();
            for (int i = 0; i < counter; i++) {
                int objectIndex = objects[i];
                // Indexes of 0 or below are skipped; the rest must be named and above the horizon
                // to be listed, since returnAllObjects is false here.
                if (objectIndex > 0) {
                    itemList = addObjectToItemList(objectIndex, itemList, LIST_TYPE_CALIBRATIONLIST, true, false);
                }
            }
            return itemList;
        } else return null;
    }

    /**
     * Picks the object index array and its count by type; an unknown type is logged and yields
     * null.
     */
    ArrayList<MenuClass> getModelListForObjectType(String objectType, boolean sortByTitle) {
        int[] objects = null;
        int counter = 0;
        boolean onlyNamedObjects = false;

        // With the search-all preference, objects below the horizon are listed too and marked as
        // such.
        boolean returnAllObjects = AppSettings.getPreferenceBool(Constants.kSearchAllPreference);

        //check objecttype
        if (UtilHelper.compare(objectType, Constants.SEARCH_CONSTELLATION)) {
            objects = AstroDataLoader.constellationDataList;
            counter = AstroDataLoader.constellationCount;
        } else if (UtilHelper.compare(objectType, Constants.SEARCH_PLANET)) {
            objects = AstroDataLoader.planetDataList;
            counter = AstroDataLoader.planetCount;
        } else if (UtilHelper.compare(objectType, Constants.SEARCH_STAR)) {
            objects = AstroDataLoader.brightStarDataList;
            counter = AstroDataLoader.brightStarCount;
            // Only stars require a name; other types are listed even without one.
            onlyNamedObjects = true;
        } else if (UtilHelper.compare(objectType, Constants.SEARCH_DSO)) {
            objects = AstroDataLoader.skyObjectDataList;
            counter = AstroDataLoader.skyObjectCount;
        } else if (UtilHelper.compare(objectType, Constants.SEARCH_COMET)) {
            objects = AstroDataLoader.cometDataList;
            counter = AstroDataLoader.cometCount;
        } else if (UtilHelper.compare(objectType, Constants.SEARCH_SATELLITE)) {
            objects = AstroDataLoader.satelliteDataList;
            counter = AstroDataLoader.satelliteCount;
        } else {
            Rlog.d(TAG, String.format(Locale.getDefault(), "WARNING: Object type for search not defined: %s", objectType));
        }
        if (objects != null) {
            ArrayList<MenuClass> itemList = new ArrayList<>();
            for (int i = 0; i < counter; i++) {
                int objectIndex = objects[i];
                if (objectIndex > 0) {
                    itemList = addObjectToItemList(objectIndex, itemList, LIST_TYPE_SEARCH, onlyNamedObjects, returnAllObjects);
                }
            }

            // Sorts with String.compareTo on the displayed titles, which is case-sensitive, so
            // "Zeta" comes before "alpha"; titles that received a Messier prefix sort by that
            // prefix.
            if (sortByTitle) {
                //sort itemList
                class OwnSorter implements Comparator<MenuClass> {
                    public int compare(MenuClass a, MenuClass b) {
                        return a.getTitle().compareTo(b.getTitle());
                    }
                }

                Collections.sort(itemList, new OwnSorter());
            }
            return itemList;
        } else {
            return null;
        }
    }

    //MENU_ITEM_TYPE_SEARCH
    //MENU_ITEM_TYPE_CALIBRATIONLIST
    ArrayList<MenuClass> addObjectToItemList(int objectIndex, ArrayList<MenuClass> itemList, int listType, boolean onlyNamedObjects, boolean returnAllObjects){

        if (itemList == null) {
            itemList = new ArrayList<>();
        }

        // Named objects are required only when onlyNamedObjects is set; a blank name then skips
        // the object.
        if (!onlyNamedObjects || !UtilHelper.isBlank(AstroDataLoader.getObjectName(objectIndex))) {

            String objectId = AstroDataLoader.getObjectID(objectIndex);

            //check if objectPosition is above horizon (if include all, then take all)
            int basicPositionBaseIndex = objectIndex * AstroDataLoader.NO_OF_FIELDS_FLOAT;
            float[] pos = new float[]{AstroDataLoader.objectFloatData[basicPositionBaseIndex],
                                      AstroDataLoader.objectFloatData[basicPositionBaseIndex + 1],
                                      AstroDataLoader.objectFloatData[basicPositionBaseIndex + 2]};

            boolean isAboveHorizon = Orientation.isEquatorialPositionAboveHorizon(pos);

            if (isAboveHorizon || returnAllObjects) {
                MenuClass menuItem = new MenuClass();
                menuItem.setId(objectId);
                // The list size before adding gives a zero-based running index, e.g. the third
                // added item gets 2.
                menuItem.setIndex(itemList.size());
                String title = AstroDataLoader.getLocalizedObjectName(objectIndex);
                if (AstroDataLoader.isSkyObject(objectIndex)) {
                    // Sky objects with a Messier designation get it put in front of the name,
                    // separated by a comma.
                    if (!UtilHelper.isBlank(AstroDataLoader.getSkyObjectMessier(objectIndex))) {
                        title = String.format(Locale.getDefault(),"%s,%s", AstroDataLoader.getSkyObjectMessier(objectIndex), title);
                    }
                }
                menuItem.setTitle(title);
                if (listType == LIST_TYPE_SEARCH) {
                    menuItem.setType(Constants.MENU_ITEM_TYPE_SEARCH);
                    menuItem.setActivationText(AstroDataLoader.getLocalizedString("FIND"));
                } else if (listType == LIST_TYPE_CALIBRATIONLIST) {
                    menuItem.setType(Constants.MENU_ITEM_TYPE_CALIBRATIONLIST);
                    menuItem.setActivationText(AstroDataLoader.getLocalizedString("CALIBRATE"));
                } else {
                    menuItem.setType("");
                    menuItem.setActivationText("UNDEFINED");
                }
                menuItem.setSelectionKey(objectId);
                menuItem.setStringData(AstroDataLoader.objectStringData[objectIndex]);
                menuItem.setObjectIndex(objectIndex);
                // Stored so the selected row can be drawn darker for objects below the horizon.
                menuItem.setBelowHorizon(!isAboveHorizon);
                itemList.add(menuItem);
            }
        }

        return itemList;
    }

    /**
     * Sets the translation outright, while setCenterOffsetRelative below adds to the current one;
     * the slide-in relies on the relative form.
     */
    private void setCenterOffset(View aView, float dx, float dy, int color) {
        aView.setTranslationX(dx);
        aView.setTranslationY(dy);
    }

    private void setCenterOffsetRelative(View aView, float dx, float dy, int color) {
        aView.setTranslationX(aView.getTranslationX() + dx);
        aView.setTranslationY(aView.getTranslationY() + dy);
    }

    /**
     * true shows the hand, unlocks the pointer and, if the second intro is still unheard, starts
     * it and blocks activation until it ends; false only shows the block image.
     */
    public void setPointerState(boolean state) {
        if (state) {
            menuPointerImageView.setImageResource(R.drawable.hand);
            refreshMenuView();
            blockPointer = false;
            // menu intro 2
            if (!AppSettings.getSettingBool(Constants.kMenuIntroduction2Help)) {
                activationBlock = true;
                if (useSpeechHelp) {
                    if (speechHelper != null) {
                        speechHelper.speakInfoWithKey(AstroDataLoader.getLocalizedString("SPEECH_MENU_INTRO_2"), "SPEECH_MENU_INTRO_2");
                    }
                } else {
                    audioManager.playInfo(Constants.kMenuIntroduction2Filename);
                }
            }
        } else {
            menuPointerImageView.setImageResource(R.drawable.menu_block);
            refreshMenuView();
        }
    }

    /**
     * Puts the pointer back on the anchor.
     */
    public void resetPointer() {
        setCenterOffset(menuPointerImageView, 0, 0, 0);
    }

    /**
     * Called after listIndex has grown; the next entry goes into the hidden bottom row and state 1
     * slides everything up.
     */
    public void startEntriesMoveUp(String text, String selectionText) {
        _labelActivate.setText(selectionText);
        _labelDownDown.setText(text);
        movingEntries = 1;
        moveY = 0;
    }

    /**
     * Each update moves the rows up by the scaled step; once past 1.5 label heights, one row
     * spacing, state 2 finishes; the bottom row appears after half a height.
     */
    public void moveEntriesUpCycle() {
        moveY += menuMoveSpeed * ScreenScaler.getPixelNormFactor();
        if (moveY > menuLabelHeight * 1.5){
            movingEntries = 2; //ended
        }
        else {
            if (moveY > menuLabelHeight * 0.5) {
                _labelDownDown.setVisibility(View.VISIBLE);
            }
            setCenterOffset(_labelUp, 0, -moveY, 1);
            setCenterOffset(_labelSelection, 0, -moveY, 0);
            setCenterOffset(_labelDown, 0, -moveY, -1);
            setCenterOffset(_labelDownDown, 0, -moveY, -2);
        }
        refreshMenuView();
    }
    /**
     * Resets offsets and shifts the texts up one row, so the labels end where they started but
     * show the next window of items; state 3 then waits before idle.
     */
    public void moveEntriesUpEnded(){
        setCenterOffset(_labelUp, 0, 0, 1);
        setCenterOffset(_labelSelection, 0, 0, 0);
        setCenterOffset(_labelDown, 0, 0, -1);
        _labelDownDown.setVisibility(View.INVISIBLE);
        //move text...
        _labelUp.setText(_labelSelection.getText());
        _labelSelection.setText(_labelDown.getText());
        _labelDown.setText(_labelDownDown.getText());
        movingEntries = 3;
        refreshMenuView();
        if (isGuidanceAudioOn) {
            speakName(_labelSelection.getText().toString());
        }
    }

    /**
     * Called after listIndex has shrunk; the previous entry goes into the hidden top row and state
     * 4 slides everything down.
     */
    public void startEntriesMoveDown(String text, String selectionText) {
        _labelActivate.setText(selectionText);
        _labelUpUp.setText(text);
        movingEntries = 4; //down
        moveY = 0;
    }
    /**
     * Mirror of the upward step: rows move down, the top row appears after half a height, and
     * state 5 follows after one spacing.
     */
    public void moveEntriesDownCycle(){
        moveY += menuMoveSpeed * ScreenScaler.getPixelNormFactor();
        if (moveY > menuLabelHeight * 1.5){
            movingEntries = 5; //ended
        }
        else {
            if (moveY > menuLabelHeight * 0.5) {
                _labelUpUp.setVisibility(View.VISIBLE);
            }
            setCenterOffset(_labelUpUp, 0, moveY, 2);
            setCenterOffset(_labelUp, 0, moveY, 1);
            setCenterOffset(_labelSelection, 0, moveY, 0);
            setCenterOffset(_labelDown, 0, moveY, -1);
        }
        refreshMenuView();
    }
    /**
     * Shifts the texts down one row after resetting the offsets, mirroring moveEntriesUpEnded.
     */
    public void moveEntriesDownEnded(){
        _labelUpUp.setVisibility(View.INVISIBLE);
        setCenterOffset(_labelUp, 0, 0, 1);
        setCenterOffset(_labelSelection, 0, 0, 0);
        setCenterOffset(_labelDown, 0, 0, -1);
        _labelDown.setText(_labelSelection.getText());
        _labelSelection.setText(_labelUp.getText());
        _labelUp.setText(_labelUpUp.getText());
        movingEntries = 3;
        refreshMenuView();
        if (isGuidanceAudioOn) {
            speakName(_labelSelection.getText().toString());
        }
    }

    /**
     * State 7 slides the three visible rows sideways until moveX passes kMenuAnimationOutBorder
     * label widths.
     */
    public void startEntriesMoveOut() {
        movingEntries = 7;
        moveX = 0;
    }
    public void moveEntriesOutCycle(){
        moveX += Constants.kMenuSwitchSpeed * ScreenScaler.getPixelNormFactor();
        // Ends at the same border the slide-in starts from, so out and in cover the same distance.
        if (moveX > menuLabelWidth * Constants.kMenuAnimationOutBorder){
            movingEntries = 8; //ended
        }
        else{
            setCenterOffset(_labelUp, animationDirection * moveX, 0, 1);
            setCenterOffset(_labelSelection, animationDirection * moveX, 0, 0);
            setCenterOffset(_labelDown, animationDirection * moveX, 0, -1);
        }
        refreshMenuView();
    }
    /**
     * Rows are hidden so the menu switch in state 9 isn't seen.
     */
    public void moveEntriesOutEnded(){
        _labelUp.setVisibility(View.INVISIBLE);
        _labelSelection.setVisibility(View.INVISIBLE);
        _labelDown.setVisibility(View.INVISIBLE);
        movingEntries = 9;
        refreshMenuView();
    }
    /**
     * Places the rows one border width off to the side opposite their travel, then shows them; the
     * new texts were already set by switchToMenu.
     */
    public void startEntriesMoveIn(){
        movingEntries = 10;
        moveX = 0;
        if (animationDirection == Constants.kMenuAnimationDirectionLeftToRight) {
            setCenterOffset(_labelUp, - menuLabelWidth * Constants.kMenuAnimationOutBorder, 0, 1);
            setCenterOffset(_labelSelection, - menuLabelWidth * Constants.kMenuAnimationOutBorder, 0, 0);
            setCenterOffset(_labelDown, - menuLabelWidth * Constants.kMenuAnimationOutBorder, 0, -1);
        } else {
            setCenterOffset(_labelUp, menuLabelWidth * Constants.kMenuAnimationOutBorder, 0, 1);
            setCenterOffset(_labelSelection, menuLabelWidth * Constants.kMenuAnimationOutBorder, 0, 0);
            setCenterOffset(_labelDown, menuLabelWidth * Constants.kMenuAnimationOutBorder, 0, -1);
        }
        _labelUp.setVisibility(View.VISIBLE);
        _labelSelection.setVisibility(View.VISIBLE);
        _labelDown.setVisibility(View.VISIBLE);
        refreshMenuView();
    }
    /**
     * Moves by the step each update relative to the current offset and stops after the total
     * passes the border.
     */
    public void moveEntriesInCycle(){
        float dx = Constants.kMenuSwitchSpeed * ScreenScaler.getPixelNormFactor();
        moveX += dx;
        if (moveX > menuLabelWidth * Constants.kMenuAnimationOutBorder){
            movingEntries = 11; //ended
        }
        else{
            setCenterOffsetRelative(_labelUp, animationDirection * dx, 0, 1);
            setCenterOffsetRelative(_labelSelection, animationDirection * dx, 0, 0);
            setCenterOffsetRelative(_labelDown, animationDirection * dx, 0, -1);
        }
        refreshMenuView();
    }
    /**
     * Returns to the settle state and, with guidance audio, names the new selection.
     */
    public void moveEntriesInEnded(){
        movingEntries = 3;
        refreshMenuView();
        if (isGuidanceAudioOn) {
            speakName(_labelSelection.getText().toString());
        }
    }

    /**
     * dy is negated because screen Y grows downward, so a positive dy moves the hand up; the
     * rotation arrives in radians.
     */
    public void updatePointer(float dx, float dy, float rotation){
        setCenterOffset(menuPointerImageView, dx, -dy, 0);
        menuPointerImageView.setRotation(Constants.radiansToDegrees(rotation));
        refreshMenuView();
    }

    /**
     * Called once per orientation update on the UI thread: it advances the animation state,
     * recomputes the pointer from roll and pitch, then may navigate when idle.
     */
    public void updateMenuPointerPosition() {
        if (menuTimeStamp == null) {
            menuTimeStamp = new TimeHelper();
        }
        // Milliseconds since the previous update; they drive the settle time in state 3.
        long millisSinceLastUpdate = menuTimeStamp.getMillisSinceLastTimeStamp(true);
        cycleCounter++;
        if (cycleCounter == Long.MAX_VALUE) cycleCounter = 0;
        if (movingEntries == 1) {
            moveEntriesUpCycle();
        }
        else if (movingEntries == 2){
            moveEntriesUpEnded();
        }
        else if (movingEntries == 3){
            // After waitCounterCycles milliseconds in state 3 the menu goes idle and colours the
            // selection dark gray below the horizon, gray otherwise.
            waitCounter += millisSinceLastUpdate;
            if (waitCounter > waitCounterCycles){
                waitCounter = 0;
                movingEntries = 0;
                if (isListEntryBelowHorizonAtIndex(listIndex)){
                    _labelSelection.setTextColor(Color.DKGRAY);
                }
                else{
                    _labelSelection.setTextColor(Color.GRAY);
                }
            }
        }
        else if (movingEntries == 4) {
            moveEntriesDownCycle();
        }
        else if (movingEntries == 5){
            moveEntriesDownEnded();
        }
        else if (movingEntries == 7){
            moveEntriesOutCycle();
        }
        else if (movingEntries == 8){
            moveEntriesOutEnded();
        }
        else if (movingEntries == 9){
            switchToMenu(newMenu, newListIndex);
        }
        else if (movingEntries == 10){
            moveEntriesInCycle();
        }
        else if (movingEntries == 11){
            moveEntriesInEnded();
        }
        //update step distance
        float phiX;
        float phiY;
        boolean verticalFlip = false;
        // Normal holding uses roll and pitch directly; past 90 degrees of pitch the device is
        // upside down, so roll is mirrored and pitch is measured from pi, e.g. a pitch of 2.0 rad
        // gives (pi - 2.0) = 1.14 rad times the Y sensitivity.
        if (Math.abs(orientation.getPitch()) < Constants.M_PI_2) {
            phiX = orientation.getRoll() * Constants.kMenuPointerSensitivityX;
            phiY = orientation.getPitch() * Constants.kMenuPointerSensitivityY;
        }
        else{
            phiX = -orientation.getRoll() * Constants.kMenuPointerSensitivityX * ScreenScaler.getPixelNormFactor();
            verticalFlip = true;
            if (orientation.getPitch() > 0){
                phiY = (Constants.M_PI - orientation.getPitch()) * Constants.kMenuPointerSensitivityY;
            }
            else{
                phiY = (-Constants.M_PI - orientation.getPitch()) * Constants.kMenuPointerSensitivityY;
            }
        }

        // The hand is turned by ten times the roll and flipped by pi when it points down, with the
        // choice depending on the flipped state and the sign of phiY.
        float rotation = 0;
        if (verticalFlip) {
            if (phiY > 0) {
                rotation = orientation.getRoll() * -10.0f;
            }
            else {
                rotation = Constants.M_PI + orientation.getRoll() * 10.0f;
            }
        }
        else {
            if (phiY < 0) {
                rotation = Constants.M_PI - orientation.getRoll() * 10.0f;
            }
            else {
                rotation = orientation.getRoll() * 10.0f;
            }
        }

        // While locked the pointer is not moved; it unlocks as soon as phiY exceeds -10.
        if (blockPointer) {
            if (phiY > -10) {
                setPointerState(true);
            }
        }
        else{
            // Speed grows with the square of phiY: phiY 30 gives 900, so the step is 1.9 times
            // kMenuMoveSpeed, capped at 180.
            float pitchpitch = phiY * phiY;
            menuMoveSpeed = (int)(Constants.kMenuMoveSpeed * (1.0f + pitchpitch / 1000.0f));
            menuMoveSpeed = (int)Math.min((float)180, menuMoveSpeed);
            // The settle time shrinks with the same square and is clamped at 0, so a steep tilt
            // scrolls without pauses.
            waitCounterCycles = (int)(Constants.kMenuMaxWaitCounterMillis * (1.0f - pitchpitch * 20.0f / Constants.kMenuPointerSensitivityYSquared));
            waitCounterCycles = Math.max(0, waitCounterCycles);
            // Both axes are clamped to 0.6 of the frame size, keeping the hand inside the frame.
            float x = Math.max(Math.min(phiX, menuFrameWidth * 0.6f), -menuFrameWidth * 0.6f );
            float y = Math.max(Math.min(phiY, menuFrameHeight * 0.6f), -menuFrameHeight * 0.6f );
            // Horizontal reach shrinks with vertical offset: at |y| of 0.3 frame heights dx can
            // reach at most 0.6 x 0.7 = 0.42 frame widths before norm scaling, so a tilt that is
            // also strongly vertical can't trigger the 0.45 side thresholds when the norm factor
            // is 1.
            float dx = x * (1.0f - Math.abs(y) / menuFrameHeight) * ScreenScaler.getPixelNormFactor();
            float dy = y * ScreenScaler.getPixelNormFactor();
            updatePointer(dx, dy, rotation);
            //actions
            if (movingEntries == 0 && !isSpeaking()) {
                if (!waitForSpeech) {
                    // Past 0.45 frame widths right activates the selected item, and past the same
                    // distance left goes back; activationBlock in both calls keeps a held tilt
                    // from repeating.
                    if (Math.abs(dx) > menuFrameWidth * 0.45) {
                        if (dx > menuFrameWidth * 0.45) {
                            activateMenuItem(listIndex);
                        } else if (dx < -menuFrameWidth * 0.45) {
                            initializeParentMenu();
                        }
                    } else {
                        // A centred upward pointer moves the selection to the previous item and a
                        // downward one to the next, each only within the list bounds; the started
                        // animation blocks further steps until it settles.
                        if (dy > menuFrameHeight * 0.2 && Math.abs(dx) < menuFrameWidth * 0.2f) { //up
                            if (listIndex > 0) {
                                listIndex--;
                                startEntriesMoveDown(getListEntryTextForIndex(listIndex - 1), getActivationTextForIndex(listIndex));
                            }
                        } else if (dy < -menuFrameHeight * 0.2 && Math.abs(dx) < menuFrameWidth * 0.2f) { //down
                            if (listIndex < currentMenu.getItemList().size() - 1) {
                                listIndex++;
                                startEntriesMoveUp(getListEntryTextForIndex(listIndex + 1), getActivationTextForIndex(listIndex));
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isSpeaking() {
        return false;
    }

    /**
     * Clears the speech wait and activates the row selected when the timer fires.
     */
    private void activateMenuItemDelayed() {
        waitForSpeech = false;
        activateMenuItem(listIndex);
    }

    /**
     * This and the two timer tasks below run on the Timer thread and hand their menu step to the
     * UI thread.
     */
    class ActivateMenuItemDelayed extends TimerTask {
        @Override
        public void run() {
            MenuViewController.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activateMenuItemDelayed();
                }
            });
        }
    }

    class InitializeParentMenuDelayed extends TimerTask {
        @Override
        public void run() {
            MenuViewController.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initializeParentMenuDelayed();
                }
            });
        }
    }

    class ShowSubMenu extends TimerTask {
        @Override
        public void run() {
            MenuViewController.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSubMenu();
                }
            });
        }
    }

    /**
     * Resets the row offsets and sets no direction so showMenu switches at once; listIndex is set
     * to 0 first and becomes the root menu's stored parent index.
     */
    public void initMenuViewWithMenu(MenuClass aMenu) {
        Rlog.d(TAG, "initMenuViewWithMenu");
        listIndex = 0;
        setCenterOffset(_labelUp, 0, 0, 1);
        setCenterOffset(_labelSelection, 0, 0, 0);
        setCenterOffset(_labelDown, 0, 0, -1);
        animationDirection = Constants.kMenuAnimationDirectionNone;
        menuPointerImageView.setRotation(0);
        showMenu(aMenu, listIndex);
        refreshMenuView();
    }

    @Override
    public void onLocationWasUpdated() {
        // - not necessary in menu
    }

    @Override
    public void onDidGenerateNewOrientation() {
        // Updates are skipped while the first intro blocks the pointer or before menuView exists,
        // since orientation starts in onResume before the view is built.
        if (!pointerBlock) {
            if (menuView != null) {
                //each update is done on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMenuPointerPosition();
                    }
                });
            }
        }
    }

    @Override
    public void onDidFinishEllipsoidFit() {
        Rlog.d(TAG, "onDidFinishEllipsoidFit");
    }

    // intro audio finished
    @Override
    public void onDidFinishSpeechOfText(String aText, String aKey) {
        Rlog.d(TAG, String.format(Locale.getDefault(), "onDidFinishSpeechOfText: %s", aKey));
        // Intro keys mark their help as heard and release the matching block; then a pending
        // speechAdvancerIndex step is scheduled, after 500 ms for activation or back, 1500 ms for
        // a submenu.
        doNotInterruptAudio = false;
        if (UtilHelper.compare(aKey, "SPEECH_MENU_INTRO_1")) {
            AppSettings.setSettingBool(true, Constants.kMenuIntroduction1Help);
            pointerBlock = false;
        } else if (UtilHelper.compare(aKey, "SPEECH_MENU_INTRO_2")) {
            AppSettings.setSettingBool(true, Constants.kMenuIntroduction2Help);
            activationBlock =  false;
        }
        if (speechAdvancerIndex == 1) {
            speechAdvancerIndex = 0;
            invalidateTimer(timerSpeech);
            timerSpeech = new Timer();
            ActivateMenuItemDelayed timerTask = new ActivateMenuItemDelayed();
            timerSpeech.schedule(timerTask, 500);
        } else if (speechAdvancerIndex == 2) {
            speechAdvancerIndex = 0;
            invalidateTimer(timerSpeech);
            timerSpeech = new Timer();
            InitializeParentMenuDelayed timerTask = new InitializeParentMenuDelayed();
            timerSpeech.schedule(timerTask, 500);
        }
        else if (speechAdvancerIndex == 3) {
            speechAdvancerIndex = 0;
            waitForSpeech = true;
            invalidateTimer(timerSpeech);
            timerSpeech = new Timer();
            ShowSubMenu timerTask = new ShowSubMenu();
            timerSpeech.schedule(timerTask, 1500);
        }
        else if (speechAdvancerIndex == 4) {
            speechAdvancerIndex = 0;
            waitForSpeech = false;
        }
    }

    @Override
    public void onDidEndAudio(String file, String filetype, boolean completed) {
        // Only completed info files mark an intro as heard; a file that was cut off leaves its
        // block in place.
        doNotInterruptAudio = false;
        if (UtilHelper.compare(filetype, Constants.kAudioTypeInfo)) {
            if (completed) {
                if (UtilHelper.compare(file, Constants.kMenuIntroduction1Filename)) {
                    AppSettings.setSettingBool(true, Constants.kMenuIntroduction1Help);
                    pointerBlock = false;
                }
                if (UtilHelper.compare(file, Constants.kMenuIntroduction2Filename)) {
                    AppSettings.setSettingBool(true, Constants.kMenuIntroduction2Help);
                    activationBlock =  false;
                }
            }
        }
    }

    @Override
    public void onViewBelowHorizon(float pitch) {
        // - not necessary in menu
    }

    @Override
    public void onCompassCorrectionOverflow() {
        // - not necessary in menu
    }

    @Override
    public void onGravCorrectionOverflow() {
        // - not necessary in menu
    }

    @Override
    public void onEllipsoidFitStatus(float aStatus) {
        //just drop it...
    }

    @Override
    public void onShakeDetected(boolean isLongerPause) {
        // Shakes are ignored while blocked; a handled shake only starts a three-second block.
        if (shakeBlock) return;
        Rlog.d(TAG, "DrawSkyViewController onShakeDetected");
        blockShakeForShortTime(3.0f);
    }

    @Override
    public void onSimulationTimeWasUpdated(Calendar aTime) {
        // Keeps solar system positions in step with the simulation time, so the horizon checks for
        // list entries use current positions.
        AstroDataLoader.updateSolarSystemBodies(aTime);
    }

    private void speakName(String name) {
        if (name.equals("TEST")) {
            Rlog.d(TAG, "TEST");
        }
    }

    private void prepareForClosing() {
        // Detaches from orientation updates; called on pause and before opening the sky view.
        if (orientation != null) {
            orientation.undelegateMe(this);
        }
    }

    private boolean isSunBelowHorizon() {
        // Negates the above-horizon test on the stored sun position.
        return !Orientation.isEquatorialPositionAboveHorizon(AstroDataLoader.sunPosition);
    }
    
    /**
     * frame holds left, top, width and height in pixels; the text size is set in pixels, drawn red
     * and centred on a transparent background.
     */
    private TextView addLabelToView(String title, float scale, float[] frame, FrameLayout aView) {
        TextView labelView = new TextView(this);
        labelView.setText(title);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
        labelView.setBackgroundColor(0x00000000);
        labelView.setTextColor(Color.RED);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) frame[2], (int) frame[3]);
        params.setMargins((int) frame[0], (int) frame[1], 0, 0);
        aView.addView(labelView, params);
        return labelView;
    }

    /**
     * A resource id of 0 or below leaves the image empty; frame uses the same left, top, width,
     * height layout as addLabelToView.
     */
    private ImageView addImageToView(int aResource, float[] frame, FrameLayout aView) {
        ImageView imageView = new ImageView(this);
        if (aResource > 0) {
            imageView.setImageResource(aResource);
        }
        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) frame[2], (int) frame[3]);
        params.setMargins((int) frame[0], (int) frame[1], 0, 0);
        aView.addView(imageView, params);
        return imageView;
    }

}
