/*
 * Runs the startup screen: it picks where data files live, checks or fetches the main and patch
 * expansion files, and asks for system-write and location permission. It also checks that
 * text-to-speech works and that the needed sensors exist, then builds a full-screen UI in code on
 * each full resume. Starmap mode goes straight to the sky view. Planetarium mode first runs eye
 * selection, optional news and a mounting instruction, while a 100 ms timer polls Orientation
 * until the phone faces down. State is shared through static AppDelegate fields and persisted
 * AppSettings keys, and timer tasks post their work back to the UI thread.
 */
package de.zalvidor.universe2goEN;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.Helpers;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.dialogs.DialogOKCancel;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.DownloadHelper;
import de.zalvidor.universe2goEN.tools.FileHelper;
import de.zalvidor.universe2goEN.tools.InternetHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.SpeechHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StartupViewController
		extends Activity
		implements Orientation.OrientationCallback, AudioManager.AudioManagerCallback,
		InternetHelper.InternetHelperCallback, AstroDataLoader.AstroDataLoaderCallback,
		SpeechHelper.SpeechHelperCallback, DialogOKCancel.DialogOKCancelListener,
		DownloadHelper.DownloadHelperCallback {

    private String TAG = "RDEBUG" + getClass().getSimpleName();

    private Orientation orientation;

    private FrameLayout mainLayout;
    private AudioManager audioManager;

    private boolean isGuidanceAudioOn;
    private FrameLayout cView;

    /**
     * Set before the TTS check activity is launched. The first onPause after that clears it and
     * stores "WaitForCheckSpeechResponse", so the next onResume returns early instead of
     * rebuilding the screen.
     */
    private boolean isWaitingForCheckSpeechResponse;
    /**
     * True while the write-settings dialog is pending. If the activity pauses meanwhile, onPause
     * stores "WaitForWritePermissionResponse" and skips teardown, and the next onResume re-checks
     * the permission.
     */
    private boolean isWaitingForCheckSystemWriteSettings;
    /**
     * Set once the runtime location request comes back refused; checkSystemLocationPermission then
     * stops asking again for the life of this instance.
     */
    private boolean locationPermissionDenied;

    boolean debug;
    /**
     * When true, onPause skips prepareForPausing and the brightness restore. It is set before the
     * activity is left on purpose and cleared on each full onResume.
     */
    boolean preparedForPausing;
    /**
     * When true, onStop leaves media downloads running; it is set and cleared together with
     * preparedForPausing.
     */
    boolean preparedForStopping;
    boolean compassIsOkay;
    boolean isCompassCalibrationMode;
    boolean isCompassCalibration2Round;
    boolean doNotInterruptAudio;

    /**
     * Localized news text for the key stored under kSettingNews. While it is non-null,
     * putSmartphoneIntoStargazer shows it before the mounting instruction; closeNewsScreen clears
     * both this field and the stored key.
     */
    String newsText;

    ImageView copyrightButtonImageView;
    ImageView settingsButtonImageView;
    ImageView copyrightCloseButtonImageView;
    ImageView helpButtonImageView;
    ImageView questionMarkButton;

    ImageView logoImageView;

    TextView initializeLabel;
    TextView infoTextLabel;
    TextView newsTextLabel;
    TextView button1Label;
    TextView button1aLabel;
    TextView button2Label;
    TextView button2aLabel;
    TextView button3Label;
    TextView button4Label;

    ImageView icon1;
    ImageView icon2;


    TextView copyrightTextField;
    TextView helpTextField;

    /**
     * Each timer is cancelled through invalidateTimer before a new one is put in its field, so
     * each field has at most one live Timer.
     */
    private Timer timerCompassCalibration;
    private Timer timerDataLoad;
    /**
     * Shared by several flows: the quit-on-error task, news auto-close, heading-down polling and
     * the delayed sky-view start. Scheduling one cancels whichever of the others was pending.
     */
    private Timer timerGeneral;
    /**
     * Guards the TTS check; it fires ttsCheckTimeOut after 3 s unless onActivityResult cancels it
     * first.
     */
    private Timer timerTimeOut;

    CompassCalibrationView compassCalibrationView;
    AstroDataLoader astroData;

    Intent mServiceIntent;

    /**
     * Request code for the TTS data check; onActivityResult only evaluates the result when this
     * code matches.
     */
    private int MY_DATA_CHECK_CODE = 0;
    private SpeechHelper speechHelper;
    /**
     * Becomes true when the TTS check ends by result, timeout or a failed launch.
     */
    private boolean ttsChecked;

    /**
     * Request codes and dialog IDs. WRITE_REQUEST, LOCATION_REQUEST and CAMERA_REQUEST are matched
     * in onFinishDialog, and LOCATION_REQUEST also in onRequestPermissionsResult, so the values
     * must stay distinct.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int WRITE_REQUEST = 1338;
    private static final int CAMERA_REQUEST = 1339;
    private static final int LOCATION_REQUEST = 1340;
    private static final int U2GOPLUS_REQUEST = 1341;

    private static final boolean forceReloadOfDataFiles = false;
    private static final boolean SHOW_LOG_MESSAGES_ON_SCREEN = false;

    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Immutable description of one expected expansion file: main or patch, the version used to
     * build its file name, and the exact byte size a file on disk must have to count as valid.
     * Entries with a size of zero or less are skipped by every check.
     */
    private static class MediaFile {
        final boolean mIsMain;
        final int mFileVersion;
        final long mFileSize;

        MediaFile(boolean main, int version, long size) {
            mIsMain = main;
            mFileVersion = version;
            mFileSize = size;
        }
    }

    private static final float[] sensorData = new float[3];
    private static final float[] shiftData = new float[3];

    /**
     * Checked in this order, so when both files are missing the main file is queued for download
     * before the patch.
     */
    private static final MediaFile[] mediaFiles = new MediaFile[]{
            new MediaFile(true, Constants.MAIN_APK_VERSION, Constants.MAIN_APK_BYTES),	// Main
            new MediaFile(false, Constants.PATCH_APK_VERSION, Constants.PATCH_APK_BYTES)	// Patch
    };

	/**
	 * Clears the load flag and registers as the loader's delegate before any loading starts, so
	 * onDidEndDataLoading reaches this activity; initializeApp then does the rest of the one-time
	 * setup.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Rlog.d(TAG, "************************ onCreate ***********************");

        // Set back to true only in onDidEndDataLoading, so other code can tell whether this
        // launch's load has finished.
        AppDelegate.hasFinishedAstroDataLoad = false;

        astroData = AstroDataLoader.getInstance( this);

        if(astroData != null) {
			astroData.setDelegate(this);
			astroData.readLocalizedNamesList();
		}

		initializeApp();
	}

	/**
	 * Can be called from any thread: the helper thread only posts the toast to the UI thread. The
	 * lowercase showTransientTextInfo must be called on the UI thread.
	 */
	public void ShowTransientTextInfo(final String text) {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(StartupViewController.this, text,
                                Toast.LENGTH_SHORT).show();

					}
				});
			}

		}.start();
	}
	
	/**
	 * One-time setup. It chooses and publishes the storage location, starts reading astro files,
	 * runs the permission and TTS checks, sets up audio and downloads, stores the app version and
	 * checks the sensors. The storage choice must come first because processMediaFiles and the
	 * download queue read AppDelegate.dataFilePath.
	 */
	private void initializeApp() {

        String filePath;
        boolean useSdCard;
        boolean hasWritableStorage;

        // Emulated external storage uses the app's internal files directory, which is always
        // writable.
        if (Environment.isExternalStorageEmulated()) {
            Rlog.d(TAG, "external storage is emulated");
            filePath = getFilesDir().toString();
            useSdCard = false;
            hasWritableStorage = true;

        } else {

            // A read-only mount still counts as usable: it is kept when valid media files already
            // sit in its obb directory.
            String state = Environment.getExternalStorageState();

            if (state.equals(Environment.MEDIA_MOUNTED) ||
                    state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

                filePath = Environment.getExternalStorageDirectory().toString();
                hasWritableStorage = FileHelper.checkFsWritable(filePath);

				// For example, a read-only card holding both expansion files at their exact sizes
				// gives useSdCard true and hasWritableStorage false; processMediaFiles then finds
				// the files valid and downloads nothing.
				if (hasWritableStorage || checkMediafiles(Helpers.getObbSaveFilePath(filePath))) {
                    useSdCard = true;
                }
                else {
					// A writable card is not required if internal storage can hold the files, so
					// fall back to the files directory.
					filePath = getFilesDir().toString();
                    useSdCard = false;
                    hasWritableStorage = true;
                }

            } else {

                // memory card not ok => no storage path

                filePath = "";
                // With no writable storage, processMediaFiles never queues a download.
                useSdCard = false;
                hasWritableStorage = false;
            }
        }

        // Published globally before any media-file check, which reads these values.
        AppDelegate.dataFilePath = filePath;
        AppDelegate.useSDCard = useSdCard;
        AppDelegate.hasWritableStorage = hasWritableStorage;

        Rlog.d(TAG, "**************** FILE SYSTEM INFO ****************");
        Rlog.d(TAG, "dataFilePath = " + AppDelegate.dataFilePath);
        String str = "NO";
        if (AppDelegate.useSDCard) {
            str = "YES";
        }
        Rlog.d(TAG, "useSDCard = " + str);
        str = "NO";
        if (AppDelegate.hasWritableStorage) {
            str = "YES";
        }
        Rlog.d(TAG, "hasWritableStorage = " + str);
        Rlog.d(TAG, "**************************************************");

        // Started only after the storage fields above are set.
        if (astroData != null) {
            astroData.readAstroFilesToMemory(this);
        }

        // Shown on every launch. Its ID has no branch of its own in onFinishDialog, so either
        // button only logs there.
        showU2GOPLUSDialog();

        // Clears a stale flag from an earlier run before the check, which may open the
        // write-settings dialog.
        AppSettings.setSettingBool(false, "WaitForWritePermissionResponse");
        ScreenSettings.canSetScreenbrightness = checkSystemWritePermission(true);

        Rlog.d(TAG, String.format(Locale.getDefault(), "Android Version: %d", Build.VERSION.SDK_INT));
        Rlog.d(TAG, String.format("Language locale is %s country %s", Locale.getDefault(), Locale.getDefault().getCountry()));

        String suffix = AppSettings.getLanguageSuffix();
        Rlog.d(TAG, String.format("Language suffix is %s", suffix));

        // The flag is cleared and the field set before checkSpeech launches the check activity, so
        // the pause that activity causes is recognized in onPause.
        AppSettings.setSettingBool(false, "WaitForCheckSpeechResponse");
        isWaitingForCheckSpeechResponse = true;
		checkSpeech();

		isGuidanceAudioOn = AppSettings.getPreferenceBool(Constants.kGuidanceAudio_preference);

		// Must run before initGeneralUI, which sizes every view with getPixelNormFactor.
		ScreenScaler.initPixelDimensions();

        AppSettings.initSettings();

		// The setting holds a key that is looked up as a localized string; if there is no key,
		// newsText stays null and no news is shown.
		String newsKey = AppSettings.getSetting(Constants.kSettingNews);

        if (newsKey != null) {
			newsText = AstroDataLoader.getLocalizedString(AppSettings.getSetting(Constants.kSettingNews));
		}
		
		audioManager = new AudioManager();
		audioManager.setDelegate(this);
		
		doNotInterruptAudio = false;
		// Reset on each launch so these steps are treated as not yet done in this session.
		AppSettings.setSettingBool(false, Constants.kStarCalibrationWasDone);
		AppSettings.setSettingBool(false, Constants.kSkyViewWasOnBefore);

        // Reset here; processMediaFiles sets it once the files check out.
        AppDelegate.hasValidMediafiles = false;
        // The helper lives in AppDelegate across activity instances. It is created only once, but
        // its delegate is set to the newest instance so progress callbacks reach the current
        // screen.
        if (AppDelegate.downloadHelper == null) {
            AppDelegate.downloadHelper = new DownloadHelper();
        }

        AppDelegate.downloadHelper.setDelegate(this);

        processMediaFiles();

		// store current version

        PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			// The stored version name lets AppSettings register preferences added for that
			// version.
			AppSettings.setPreference(pInfo.versionName, Constants.kVersion_preference);

			// register new preferences for this version

			AppSettings.registerNewPreferences( pInfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			// On failure only the log entry is written, and the version is not stored.
			Rlog.e(TAG, e);
		}
		
		// checkSensors returns false when gravity and accelerometer are both missing, or the
		// magnetic sensor is missing. The error dialog stays up for 10 s before QuitOnError
		// finishes the activity.
		if (!checkSensors()) {
			
			// if acc or magnetic sensors are missing, terminate app

			invalidateTimer( timerGeneral);
			timerGeneral = new Timer();
			timerGeneral.schedule(new QuitOnError(), 10000);
		}

		// Set at the end even when the sensor check failed and the quit timer is pending.
		AppDelegate.hasFinishedInitialization = true;

	}

	/**
	 * If both files are already valid it stops there. Otherwise it acts only when no download is
	 * running, storage is writable and Wi-Fi is available. It moves legacy copies over or queues
	 * missing files, starts the download if anything was queued, re-checks validity and removes
	 * the legacy directory.
	 */
	private void processMediaFiles() {

        if (checkMediafiles(Helpers.getObbSaveFilePath(AppDelegate.dataFilePath))) {
            Rlog.d( TAG, "Media Files are valid");
            AppDelegate.hasValidMediafiles = true;
            return;
        }

        // Keeps a running download from being queued twice; onResume calls this method again when
        // AppDelegate.hasStoppedLoadingMediaFiles is set.
        if (!AppDelegate.isLoadingMediaFiles)  {
                if (AppDelegate.hasWritableStorage) {
                    if (InternetHelper.isWifiAvailable(this)) {

                        Rlog.d( TAG, "Media Files are not valid - check LEGACY");

                        // True only when at least one file was added to the download queue. Files
                        // moved from the legacy location are not counted.
                        if (checkMediaFileLegacyCopy()) {
                            AppDelegate.startDownloadMediaFiles();
                        }

                        // A legacy move may already have completed the set, so validity is checked
                        // again without waiting for a download.
                        if (checkMediafiles(Helpers.getObbSaveFilePath(AppDelegate.dataFilePath))) {
                            AppDelegate.hasValidMediafiles = true;
                        }

                        // DELETE LEGACY PATH

                        File legacyPath = new File(Helpers.getLegacyObbSaveFilePath(this));

                        // deleteOnExit registers deletion at process exit in case the immediate
                        // delete fails; File.delete removes a directory only when it is empty.
                        if (legacyPath.exists()){
                            legacyPath.deleteOnExit();
                            if (legacyPath.delete()) {
                                Rlog.d( TAG, "Legacy Path deleted" + Helpers.getLegacyObbSaveFilePath(this));
                            }
                        }
                    }
                }
            }
    }

    /**
     * Returns true only if every entry with a positive size exists in dirPath with exactly the
     * expected length. All entries are checked with no early exit. For example, a correct main
     * file plus a missing patch gives false. If every size is zero or less, the result is true.
     */
    private boolean checkMediafiles(String dirPath) {
        Rlog.d( TAG, "check Media Files");
        boolean filesAreValid = true;

        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.mFileSize > 0) {
                String fileName = Helpers.getExpansionAPKFileName(this, mediaFile.mIsMain, mediaFile.mFileVersion);
                String filePath = dirPath + File.separator + fileName;

                File file = new File(filePath);
                if (!(file.exists() && file.length() == mediaFile.mFileSize)) {
                    filesAreValid = false;
                }
                }
        }

        return filesAreValid;
    }

    /**
     * Handles each expected file. A legacy file of the right size is dropped if the new location
     * already holds a correct copy; otherwise a wrong-length copy is deleted and the legacy file
     * moved. A legacy file of the wrong size is deleted, and a missing one leads to
     * checkMediaFileUpdates. Returns true if any file was queued for download.
     */
    private boolean checkMediaFileLegacyCopy() {

        boolean hasUpdatedFiles = false;

        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.mFileSize > 0) {

                String fileName = Helpers.getExpansionAPKFileName(this, mediaFile.mIsMain, mediaFile.mFileVersion);
                String copyPath = Helpers.getObbSaveFilePath(AppDelegate.dataFilePath)+ File.separator + fileName;
                String filePath = Helpers.getLegacyObbSaveFilePath(this) + File.separator + fileName;

                File legacyFile = new File(filePath);

                if (legacyFile.exists()) {

                    if (legacyFile.length() == mediaFile.mFileSize) {

                        File fCopy = new File(copyPath);

                        if (fCopy.exists()) {
                            // copy already has the expected length

                            if (fCopy.length() == mediaFile.mFileSize) {
                                // The new location already holds a complete copy, so the legacy
                                // file is redundant.
                                Log.d(TAG, String.format("copy of expansion file %s length %d already exists - will delete the legacy file", filePath, legacyFile.length()));
                                legacyFile.delete();

                                File legacyPath = new File(Helpers.getLegacyObbSaveFilePath(this));

                                // The directory goes only once it is empty, so with two legacy
                                // files it survives until both are gone.
                                if (legacyPath.delete()) {
                                    Rlog.d( TAG, "Legacy Path deleted" + Helpers.getLegacyObbSaveFilePath(this));
                                }
                            }
                            // delete the broken copy and copy again
                            else {
                                // A wrong-length copy is discarded so the move below can replace
                                // it.
                                Log.d(TAG, String.format("copy of expansion file %s has wrong length %d - will delete the copy file", copyPath, fCopy.length()));
                                fCopy.delete();
                                copyLegacyMediaFile(fileName, Helpers.getLegacyObbSaveFilePath(this), Helpers.getObbSaveFilePath(AppDelegate.dataFilePath));
                            }
                        }
                        else {
                            // copy the file
                            copyLegacyMediaFile(fileName, Helpers.getLegacyObbSaveFilePath(this), Helpers.getObbSaveFilePath(AppDelegate.dataFilePath));
                        }
                    }
                    else {
                        // incomplete expansion file in legacy mode - DELETE!
                        Log.d(TAG, String.format("WARNING: expansion file %s Expansion File length %d maybe corrupted - will delete the file", filePath, legacyFile.length()));
                        // A legacy file of the wrong size is never moved; it is deleted, and the
                        // new location is checked or queued instead.
                        legacyFile.delete();

                        if (checkMediaFileUpdates(fileName, mediaFile)) {
                            hasUpdatedFiles = true;
                        }
                    }
                }
                else {
                    if (checkMediaFileUpdates(fileName, mediaFile)) {
                        hasUpdatedFiles = true;
                    }
                }
            }
        }

        return hasUpdatedFiles;
    }

    /**
     * Moves rather than copies the file with FileHelper.moveFileWithChannel. If the move fails
     * nothing else happens, so the next run finds the legacy file again.
     */
    private void copyLegacyMediaFile(String filename, String fromDir, String toDir) {

        Log.d(TAG, String.format("Copy expansion file %s from %s to %s ", filename, fromDir, toDir));

        File sourceFile = new File(fromDir + File.separator + filename);
        File copyFile = new File(toDir + File.separator + filename);

        if (FileHelper.moveFileWithChannel( sourceFile, copyFile)) {
            // DELETE LEGACY PATH

            File legacyPath = new File(Helpers.getLegacyObbSaveFilePath(this));

            // Succeeds only once the directory is empty.
            if (legacyPath.delete()) {
                Rlog.d( TAG, "Legacy Path deleted" + Helpers.getLegacyObbSaveFilePath(this));
            }
        }
    }

    /**
     * Returns true when the file was queued: the copy is missing, or its length is wrong and it
     * was deleted first. Returns false when the length matches. For example, an expected 100 bytes
     * against a 60-byte copy deletes the copy, queues it and returns true.
     */
    private boolean checkMediaFileUpdates(String fileName, MediaFile mediaFile) {
        String fileNameCopy = Helpers.getObbSaveFilePath(AppDelegate.dataFilePath)+ File.separator + fileName;
        File fCopy = new File(fileNameCopy);

        if (fCopy.exists()) {

            // copy already has the expected length

            if (fCopy.length() == mediaFile.mFileSize) {
                Log.d(TAG, String.format( Locale.getDefault(), "copy of expansion file %s length %d already exists - no update needed", fileName, fCopy.length()));
                return false;
            }

            // delete outdated copy

            else {
                Log.d(TAG, String.format( Locale.getDefault(), "copy of expansion file %s has wrong length %d - will delete the copy file", fileName, fCopy.length()));
                fCopy.delete();
                addMediaFileToDownloadQueue(mediaFile);
                return  true;
            }
        }
        else {
            addMediaFileToDownloadQueue(mediaFile);
            return  true;
        }
    }

    /**
     * Creates the obb directory if needed, then queues a download. The URL is the media-server
     * preference (with its default) plus the expansion file name and ".zip". The target path is
     * the obb directory plus that name and ".obb". The expected size and version go to the helper.
     */
    private void addMediaFileToDownloadQueue(MediaFile mediaFile) {

        String dir = Helpers.getObbSaveFilePath(AppDelegate.dataFilePath);

        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // The target directory must exist before the download helper writes into it.
            dirFile.mkdirs();
        }

        String mediaFileName = Helpers.getExpansionFileName( this, mediaFile.mIsMain, mediaFile.mFileVersion);
        Rlog.d(TAG, "Add data file to download queue:" + mediaFileName);

        String url = AppSettings.getPreference(Constants.kMediaServer_preference, "https://media-host.example/downloads") + File.separator + mediaFileName + ".zip";
        String filepath = dir + File.separator + mediaFileName + ".obb";

        if (AppDelegate.downloadHelper != null) {
            AppDelegate.downloadHelper.addFileToDownloadQueue( url, filepath, mediaFile.mFileSize, mediaFile.mFileVersion);
        }
        else {
            Rlog.d( TAG, "WARNING: download helper not initialized!!!");
        }
    }

    /**
     * Returns the current Settings.System.canWrite result. With useDialog set and the permission
     * missing, a user who declined before gets only a toast about manual brightness; anyone else
     * gets the request dialog. onResume passes false to re-check without prompting.
     */
    private boolean checkSystemWritePermission(boolean useDialog) {
        boolean checkSystemWritePermissionResult = Settings.System.canWrite(this);
        Rlog.d(TAG, "Can Write Settings: " + checkSystemWritePermissionResult);

        if (!checkSystemWritePermissionResult && useDialog) {
            if (AppSettings.getSettingBool("UserDeniedWritePermission")) {
                showTransientTextInfo(AstroDataLoader.getLocalizedString("MANUAL_BRIGHTNESS"));
            }
            else {
                showWritePermissionsDialog();
            }
        }

        return checkSystemWritePermissionResult;
    }

    /**
     * Tests write access by writing the current system brightness back unchanged; any exception in
     * the attempt gives false. On success it also sets keep-screen-on and the window brightness,
     * so calling it changes the window.
     */
    public static boolean checkSystemWritePermissionEmpirically(Context context, Window window) {
        try {
            ContentResolver cr = context.getContentResolver();

            // get the current brightness and write it back
            int currentBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, currentBrightness);

            // now that we've got the current screen brightness, try to set it
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            layoutParams.screenBrightness = currentBrightness;
            window.setAttributes(layoutParams);

            // it worked, so return true
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it may start a request and
     * returns false, and the service is then launched from onRequestPermissionsResult on a grant.
     */
    private boolean checkSystemLocationPermission() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // ask for the permission unless the user denied it; the result arrives in onRequestPermissionsResult

        if (!locationPermissionDenied) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }

        return false;
    }

    /**
     * The waiting flag stays set until onFinishDialog clears it; a pause in between is routed
     * through the write-permission branch of onPause.
     */
    private void showWritePermissionsDialog(){
        isWaitingForCheckSystemWriteSettings = true;

        FragmentManager fm = getFragmentManager();

        String title = AstroDataLoader.getLocalizedString("SYSTEM_SETTINGS");
        String body = AstroDataLoader.getLocalizedString("ALLOW_SYSTEM_SETTINGS");

        // WRITE_REQUEST as the dialog ID sends the answer to the matching branch of
        // onFinishDialog.
        DialogOKCancel dialogOKCancel = DialogOKCancel.newInstance(WRITE_REQUEST, title, body);
        dialogOKCancel.show(fm, "fragment_dialog_ok_cancel");
    }

    private void showU2GOPLUSDialog(){
        FragmentManager fm = getFragmentManager();

        String title = AstroDataLoader.getLocalizedString("U2GOPLUS");
        String body = AstroDataLoader.getLocalizedString("U2GOPLUS_INFO");

        DialogOKCancel dialogOKCancel = DialogOKCancel.newInstance(U2GOPLUS_REQUEST, title, body);
        dialogOKCancel.show(fm, "fragment_dialog_ok_cancel");
    }

    /**
     * Uses fixed English text rather than localized strings; the answer is routed by
     * LOCATION_REQUEST.
     */
    private void showLocationPermissionsDialog(){
        FragmentManager fm = getFragmentManager();

        String title = "Location Permission";
        String body = "Need permission to get Location";

        DialogOKCancel dialogOKCancel = DialogOKCancel.newInstance(LOCATION_REQUEST, title, body);
        dialogOKCancel.show(fm, "fragment_dialog_ok_cancel");
    }

    /**
     * Handles only the location request. An empty grantResults array, as when the request is
     * interrupted, counts as a refusal and stops further requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Process the Permissions result.

        if (requestCode == LOCATION_REQUEST) {
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                // The grant is confirmed through checkSelfPermission before the service starts.
                if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED){

                    launchLocationService();
                }
            }
            else {
                locationPermissionDenied = true;
            }
        }
    }

    /**
     * Routes a DialogOKCancel answer by the ID the dialog was created with. A refused write
     * permission is saved, so later launches show only the manual-brightness toast. Unknown IDs
     * only log a warning.
     */
    @Override
    public void onFinishDialog(int dialogType, boolean positiveClick) {

        if (dialogType == WRITE_REQUEST) {
            if (positiveClick) {
                Rlog.d(TAG, "User wants to grant Write Settings");
                openAndroidWritePermissionsMenu();
            } else {
                Rlog.d(TAG, "User CANCELLED grant Write Settings");
                AppSettings.setSettingBool(true, "UserDeniedWritePermission");
            }
            // Cleared after either answer.
            isWaitingForCheckSystemWriteSettings = false;
        }
        else if (dialogType == LOCATION_REQUEST){
            if (positiveClick) {
                Rlog.d(TAG, "User wants to grant Fine Location ");
                openAndroidLocationPermissionsMenu();
        }
            else {
                Rlog.d(TAG, "User CANCELLED grant Fine Location");
            }
        }
        else if (dialogType == CAMERA_REQUEST) {
            if (positiveClick) {
                Rlog.d(TAG, "User wants to grant Camera Access");
                openAndroidCameraPermissionsMenu();
            } else {
                Rlog.d(TAG, "User CANCELLED grant Camera");
            }
        }
        else {
            Rlog.d(TAG, "WARNING: UNKNOWN DIALOG ID");
        }
    }

    // User has granted - start Android Permissions Settings Menu

    private void openAndroidWritePermissionsMenu(){
        isWaitingForCheckSystemWriteSettings = true;
        preparedForPausing = true;
        preparedForStopping = true;

        Rlog.d(TAG, "Starting INTENT TO GET WRITE SETTINGS");

        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Opens the system location-source screen for this package; the answer is not read back here.
     */
    private void openAndroidLocationPermissionsMenu(){
        Rlog.d(TAG, "Starting INTENT TO GET FINE LOCATION");

        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the system privacy screen for this package.
     */
    private void openAndroidCameraPermissionsMenu(){
        Rlog.d(TAG, "Starting INTENT TO GET CAMERA ACCESS");

        final Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showInitialView() {
        showButtonView();
    }

    public void showSettings() {
        startActivity( new Intent( getApplicationContext(), SettingsActivity.class));
    }

    /**
     * The localized help text marks line breaks with "|". The close button dismisses it through
     * closeCopyright, which also hides the help text.
     */
    private void showHelp() {
        hideUIElements();

        infoTextLabel.setVisibility(View.INVISIBLE);
        helpButtonImageView.setVisibility(View.INVISIBLE);

        helpTextField.setText(AstroDataLoader.getLocalizedString("HELP_TEXT").replace( "|", "\n"));
        helpTextField.setVisibility(View.VISIBLE);
        copyrightCloseButtonImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Unless the left-eye preference is set, the label is moved right by 200 normalized pixels on
     * top of its layout position.
     */
    private void showInitializeWaitScreen() {

        hideUIElements();

        initializeLabel.setVisibility(View.VISIBLE);
        initializeLabel.setText(AstroDataLoader.getLocalizedString("INITIALIZE_TEXT"));

        // With normFactor 1.5 the shift is 300 px.
        if (!AppSettings.getPreferenceBool(Constants.kLefteye_preference))
            initializeLabel.setTranslationX(200.f *  ScreenScaler.getPixelNormFactor());
    }

    public void showCopyright() {
        hideUIElements();
        infoTextLabel.setVisibility(View.INVISIBLE);
        copyrightButtonImageView.setVisibility(View.INVISIBLE);
        settingsButtonImageView.setVisibility(View.INVISIBLE);
        copyrightTextField.setText(readCopyrightText());
        copyrightTextField.setVisibility(View.VISIBLE);
        copyrightCloseButtonImageView.setVisibility(View.VISIBLE);
    }

    public void closeCopyright() {
        copyrightButtonImageView.setVisibility(View.VISIBLE);
        settingsButtonImageView.setVisibility(View.VISIBLE);
        helpButtonImageView.setVisibility(View.INVISIBLE);
        copyrightTextField.setVisibility(View.INVISIBLE);
        helpTextField.setVisibility(View.INVISIBLE);
        copyrightCloseButtonImageView.setVisibility(View.INVISIBLE);

        showInitialView();
    }
	
	/**
	 * Reads the raw resource one byte at a time into memory and decodes it with the platform
	 * default charset. On an IOException it returns whatever was read up to that point.
	 */
	private String readCopyrightText() {
		InputStream inputStream = getResources().openRawResource(R.raw.copyrights);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;

        try{
            i = inputStream.read();

            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }

            inputStream.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
		
		return byteArrayOutputStream.toString();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * There are three exits, in order. A pending TTS check stores its flag and returns without
     * teardown, and so does a pending write-permission dialog. Otherwise, unless the activity is
     * being left on purpose, services, sensors, audio and timers are stopped and the saved
     * brightness comes back. Each waiting field is cleared when it is used, so only one pause is
     * skipped per request.
     */
    @Override
    public void onPause() {
        super.onPause();

        Rlog.d(TAG, "************************ onPause ***********************");

        AppDelegate.activityPaused();

        if (isWaitingForCheckSpeechResponse) {
            Rlog.d(TAG, "waiting for CheckSpeech Response");

            isWaitingForCheckSpeechResponse = false;
            AppSettings.setSettingBool(true, "WaitForCheckSpeechResponse");
            return;
        }

        if (isWaitingForCheckSystemWriteSettings) {
            Rlog.d(TAG, "waiting for Write Permission Response");

            isWaitingForCheckSystemWriteSettings = false;
            AppSettings.setSettingBool(true, "WaitForWritePermissionResponse");
            return;
        }

        if (!preparedForPausing) {
            // restore original screen brightness

            prepareForPausing();

            ScreenSettings.restoreScreenBrightness( this, getWindow());
        }
    }

    /**
     * It mirrors onPause. After a TTS check it only clears the flag, without touching the prepared
     * flags or the UI. After a write-permission request it re-checks the permission and records
     * the outcome. Otherwise it saves and dims the brightness, resumes stopped downloads and
     * rebuilds the screen with initializeDynamicData.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppDelegate.activityResumed();

        Rlog.d(TAG, "************************ onResume ***********************");

        if (AppSettings.getSettingBool("WaitForCheckSpeechResponse")) {
            Rlog.d(TAG, "resumed after CheckSpeech Response");

            AppSettings.setSettingBool(false, "WaitForCheckSpeechResponse");
            return;
        }

        preparedForPausing = false;
        preparedForStopping = false;

        if (AppSettings.getSettingBool("WaitForWritePermissionResponse")) {
            Rlog.d(TAG, "waiting for Write Permission Response");
            // Passing false re-checks without opening the dialog again.
            boolean checkSystemWritePermissionResult = checkSystemWritePermission(false);

            if (checkSystemWritePermissionResult) {
                ScreenSettings.canSetScreenbrightness = true;
            } else {
                // A denial is saved, so later checks show only the manual-brightness toast.
                AppSettings.setSettingBool(true, "UserDeniedWritePermission");
            }

            AppSettings.setSettingBool(false, "WaitForWritePermissionResponse");
        }
        else {
            // saving original screen brightness
            ScreenSettings.saveScreenBrightness(this);

            // Set the fractional screen brightness.

            float brightness = 0.3f;
            // 0.3 is a fraction of full window brightness; the value saved just before is restored
            // in onPause.
            ScreenSettings.setScreenBrightness(this, getWindow(), brightness, false);

            if (AppDelegate.hasStoppedLoadingMediaFiles) {
                processMediaFiles();
            }

            initializeDynamicData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Rlog.d(TAG, "************************ onStart ***********************");
    }

    @Override
    public void onStop() {
        super.onStop();

        Rlog.d(TAG, "************************ onStop ***********************");

        // Downloads stop when the app really goes to the background; onResume restarts media
        // processing when AppDelegate reports they were stopped.
        if (!preparedForStopping) {
            AppDelegate.stopDownloadMediaFiles();
        }
    }

    private void quitOnError() {
        finish();
    }
	
	/**
	 * The intent is kept so onLocationWasUpdated or prepareForPausing can stop the service.
	 */
	private void launchLocationService() {
        Rlog.d(TAG, "launchLocationService");

        mServiceIntent = new Intent(this, LocationService.class);
        startService(mServiceIntent);
    }

    /**
     * Null-safe, and Timer.cancel may be called more than once, so any timer field can be passed.
     */
    private void invalidateTimer(Timer t) {
        if (t != null) {

            try {
                t.cancel();
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    /**
     * pos is {left, top, width, height} in pixels, cut to int and set as top and left margins in
     * the FrameLayout. For example, {10.7, 20.2, 100.9, 30} places a 100x30 label at 10,20.
     */
    private TextView addLabelToView(String text, float[] pos, FrameLayout view) {
        TextView lb = new TextView(this);

        lb.setText(text);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) pos[2], (int) pos[3]);
        lp.setMargins((int) pos[0], (int) pos[1], 0, 0);
        view.addView(lb, lp);

        return lb;
    }

    /**
     * Places the field with the same {left, top, width, height} convention as addLabelToView.
     */
    private EditText addTextFieldToView(String text, float[] pos, FrameLayout view) {
        EditText tf = new EditText(this);

        tf.setText(text);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) pos[2], (int) pos[3]);
        lp.setMargins((int) pos[0], (int) pos[1], 0, 0);

        FrameLayout.LayoutParams lpBorder = new FrameLayout.LayoutParams((int) pos[2] + 6, (int) pos[3] + 6);
        lpBorder.setMargins((int) pos[0] - 3, (int) pos[1] - 3, 0, 0);

        view.addView(tf, lp);

        return tf;
    }

    /**
     * Uses the same position convention; adjustViewBounds keeps the image's aspect ratio inside
     * the given box.
     */
    private ImageView addImageToView(int resId, float[] pos, FrameLayout view) {
        ImageView imageView = new ImageView(this);

        imageView.setImageResource(resId);
        imageView.setAdjustViewBounds(true);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) pos[2], (int) pos[3]);
        lp.setMargins((int) pos[0], (int) pos[1], 0, 0);
        view.addView(imageView, lp);

        return imageView;
    }

    /**
     * Every view shares one dispatcher, singleTapGestureCaptured, which tells views apart by
     * identity. Calling this again replaces the previous listener.
     */
    private void addListenerToView(final View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleTapGestureCaptured(v);
            }
        });
    }

    /**
     * Taps on the view no longer reach singleTapGestureCaptured.
     */
    private void removeListenerFromView(View v) {
        v.setOnClickListener(null);

    }

    // Mark: - Orientation Delegates

    public void onLocationWasUpdated() {
        Rlog.d(TAG, "onLocationWasUpdated");

        // after the geographic location was found, stop the service
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mServiceIntent != null)
                    stopService(mServiceIntent);
            }
        });

        if (astroData != null) {
            Calendar now = Calendar.getInstance();
            AstroDataLoader.updateSolarSystemBodies(now);
        }
    }

    /**
     * Recomputes solar-system bodies for the given simulated time.
     */
    public void onSimulationTimeWasUpdated(Calendar cal) {
        AstroDataLoader.updateSolarSystemBodies(cal);
    }
	
	/**
	 * Dispatches by comparing the tapped view with each field. Any tap, even an unknown one, ends
	 * by re-entering immersive mode, because touches can bring back the system bars.
	 */
	private void singleTapGestureCaptured(View v) {

        if (v == button1Label || v == icon1) {
            activateStarmapMode();
        }

        else if (v == button2Label || v == icon2) {
            activatePlanetariumMode();
        }

        else if (v == button3Label) {
            // The left-eye label stores true, the right-eye label false.
            eyeWasSelected( true);
        }

        else if (v == button4Label) {
            eyeWasSelected(false);
        }

        else if (v == infoTextLabel) {
            showButtonView();
        }

        else if (v == logoImageView) {
            Rlog.d(TAG, "logoImageView was tapped");
        }

        else if (v == settingsButtonImageView) {
            Rlog.d(TAG, "settingsButtonImageView was tapped");
            showSettings();
        }

        // copyright
        else if (v == copyrightButtonImageView) {
            Rlog.d(TAG, "copyrightButtonImageView was tapped");
            showCopyright();
        }

        else if (v == copyrightCloseButtonImageView) {
            Rlog.d(TAG, "copyrightCloseButtonImageView was tapped");
            closeCopyright();
        }

        else if (v == helpButtonImageView) {
            Rlog.d(TAG, "helpButtonImageView was tapped");
            showHelp(); }

        else if (v == questionMarkButton) {
            Rlog.d(TAG, "questionMarkButton was tapped");

            showGyroSensorHint();
        }

        else if (v == newsTextLabel) {
            Rlog.d(TAG, "newsTextLabel was tapped");
            closeNewsScreen();
        }

        else if (v == helpTextField) {
            Rlog.d(TAG, "helpTextField was tapped");
        }

        else {
            Rlog.d(TAG, "unknown sender");
        }

        hideSystemUI();
    }

    /**
     * Clearing both the field and the stored key shows each news item only once.
     * putSmartphoneIntoStargazer then skips the news step. This runs from a tap or from the 8 s
     * timer.
     */
    private void closeNewsScreen() {
        newsText = null;
        AppSettings.setSetting( null, Constants.kSettingNews);

        putSmartphoneIntoStargazer();
    }

    /**
     * Builds the whole view tree in code from the screen size and normFactor. Views are created
     * anew on each call and setContentView replaces the old tree, so the fields always refer to
     * the latest views.
     */
    private void initGeneralUI() {

        Rlog.d(TAG, "initGeneralUI");
        float normFactor = ScreenScaler.getPixelNormFactor();
        Rlog.d(TAG, String.format(Locale.getDefault(), "PixelNormFactor %3.3f", normFactor));

        float[] displaySize = ScreenScaler.getScreenSize();

        float displayWidth = displaySize[0];
        float displayHeight = displaySize[1];

        // General
        mainLayout = new FrameLayout(this);
        mainLayout.setBackgroundColor(Color.BLACK);

        // The logo fills the screen; putSmartphoneIntoStargazer later reuses it for the
        // instruction image.
        logoImageView = addImageToView(R.drawable.universe2go_white_with_slogan_1136x640, new float[]{0.f, 0.f, displayWidth, displayHeight}, mainLayout);
        addListenerToView(logoImageView);

        float switchButtonSize = 24.f * normFactor;

        // With normFactor 2 the button is 48 px and switchPos is 74 - 48 = 26, so the settings
        // button's left edge sits at width - 74.
        float switchPos = 37.f * normFactor - switchButtonSize;

        // settings button

        settingsButtonImageView = addImageToView(R.drawable.settings, new float[]{displayWidth - switchPos - switchButtonSize, displayHeight - switchPos - switchButtonSize, switchButtonSize, switchButtonSize}, mainLayout);
 		addListenerToView( settingsButtonImageView);
 		
 		float labelWidth = 0.8f * displayWidth;
 		float labelHeight = 80.f * normFactor;
 		float labelPos = 15.f * normFactor;
 		
 		float smallTextSize = 14.f * normFactor;

 		copyrightTextField = addLabelToView("copyright", new float[]{0.f, 0.f, displayWidth, displayHeight}, mainLayout);
 		copyrightTextField.setBackgroundColor(Color.BLACK);
 		copyrightTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize );
        copyrightTextField.setTextColor(Color.LTGRAY);

        copyrightTextField.setVerticalScrollBarEnabled(true);
        copyrightTextField.setMovementMethod(new ScrollingMovementMethod());
 		
 		// show copyright button

        copyrightButtonImageView = addImageToView(R.drawable.copyright, new float[]{switchPos, displayHeight - switchPos - switchButtonSize, switchButtonSize, switchButtonSize}, mainLayout);
  		addListenerToView(copyrightButtonImageView);

 		copyrightCloseButtonImageView = addImageToView( R.drawable.close, new float[]{displayWidth - switchPos - switchButtonSize, displayHeight - switchPos - switchButtonSize, switchButtonSize, switchButtonSize}, mainLayout);
 		addListenerToView( copyrightCloseButtonImageView);

        helpButtonImageView = addImageToView(R.drawable.question_mark, new float[]{displayWidth - switchPos - switchButtonSize, displayHeight - switchPos - switchButtonSize, switchButtonSize, switchButtonSize}, mainLayout);

        helpButtonImageView.setVisibility(View.INVISIBLE);

        float fontSizeHelp = 26.f * normFactor;

        // The top offset (height - 3 * font) / 2 centers a three-line block vertically.
        helpTextField = addLabelToView("help", new float[]{0.f, (displayHeight - 3.f * fontSizeHelp) * 0.5f,  displayWidth, displayHeight}, mainLayout);
        helpTextField.setBackgroundColor(Color.BLACK);
        helpTextField.setGravity(Gravity.CENTER);
        helpTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeHelp );
        helpTextField.setTextColor(Color.LTGRAY);
        helpTextField.setVisibility(View.INVISIBLE);
 		
 		float initializeHeight = 2.f * smallTextSize;
 		float initializeWidth = 100.f * normFactor;

 		// The x value is the centered position minus one label width. With width 1136 and label
 		// width 100 it is (1136 - 100) / 2 - 100 = 418.
 		initializeLabel = addLabelToView("help", new float[]{ (displayWidth - initializeWidth) * 0.5f - initializeWidth, (displayHeight - initializeHeight) * 0.5f, initializeWidth, initializeHeight}, mainLayout);
 		// Alpha 0 gives a transparent background.
 		initializeLabel.setBackgroundColor(Color.argb(0, 0, 0, 0));
 		initializeLabel.setTextColor(Color.RED);

        initializeLabel.setGravity(Gravity.CENTER);
        initializeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
 		
 		// initialize info label
 		
 		float bigTextSize = 30.f * normFactor;

        labelWidth = 0.8f * displayWidth;
        labelHeight = 80.f * normFactor;
        labelPos = 15.f * normFactor;

        // Centered horizontally, with its bottom 15 normalized pixels above the screen edge.
        infoTextLabel = addLabelToView("", new float[]{0.5f * (displayWidth - labelWidth), displayHeight - labelHeight - labelPos, labelWidth, labelHeight}, mainLayout);
 		infoTextLabel.setBackgroundColor(Color.argb(0, 0, 0, 0));
 		infoTextLabel.setTextColor(Color.LTGRAY);
        infoTextLabel.setGravity(Gravity.CENTER);

        float infoTextSize = Constants.kScreenInfoLabelFontSize * normFactor;

        infoTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoTextSize);
        infoTextLabel.setMaxLines(3);

        // news screen
        labelHeight = 0.7f * displayHeight;

        newsTextLabel = addLabelToView("", new float[]{0.5f * (displayWidth - labelWidth), 0.5f * (displayHeight - labelHeight), labelWidth, labelHeight}, mainLayout);
        newsTextLabel.setBackgroundColor(Color.argb(0, 0, 0, 0));
        newsTextLabel.setTextColor(Color.LTGRAY);

        newsTextLabel.setGravity(Gravity.CENTER);
        infoTextSize = Constants.kScreenNewsLabelFontSize * normFactor;

        newsTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoTextSize);
        newsTextLabel.setMaxLines(10);

        // labels aStarmap
        labelWidth = 0.6f * displayWidth;
        labelHeight = 35.f * normFactor;
        float labelHeight2 = 0.6f * labelHeight;
        labelPos = 0.3f * displayWidth;

        // The starmap title sits just above the vertical center, with its explanation directly
        // below it; the planetarium pair starts 20 normalized pixels below the center.
        button1Label = addLabelToView(AstroDataLoader.getLocalizedString("STARMAP"), new float[]{labelPos, displayHeight * 0.5f - labelHeight - 40.f * normFactor, labelWidth, labelHeight}, mainLayout);
 		button1Label.setBackgroundColor(Color.argb(0, 0, 0, 0));
 		button1Label.setTextColor(Color.BLUE);
        button1Label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
        button1Label.setMaxLines(1);

        button1aLabel = addLabelToView(AstroDataLoader.getLocalizedString("STARMAP-MODE-EXPLANATION"), new float[]{labelPos, displayHeight * 0.5f - 40.f * normFactor, labelWidth, labelHeight2}, mainLayout);
        button1aLabel.setBackgroundColor(Color.argb(0, 0, 0, 0));
        button1aLabel.setTextColor(Color.LTGRAY);
        button1aLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        float smallFontSize = 15.f * normFactor;

        button1aLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize );
        button1aLabel.setMaxLines(1);

        button2Label = addLabelToView(AstroDataLoader.getLocalizedString("PLANETARIUM"), new float[]{labelPos, displayHeight * 0.5f + 20.f * normFactor, labelWidth, labelHeight}, mainLayout);
 		button2Label.setBackgroundColor(Color.argb(0, 0, 0, 0));
 		button2Label.setTextColor(Color.BLUE);

        button2Label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
        button2Label.setMaxLines(1);

        button2aLabel = addLabelToView(AstroDataLoader.getLocalizedString("PLANETARIUM-MODE-EXPLANATION"), new float[]{labelPos, displayHeight * 0.5f + labelHeight + 20.f * normFactor, labelWidth, labelHeight2}, mainLayout);
        button2aLabel.setBackgroundColor(Color.argb(0, 0, 0, 0));
        button2aLabel.setTextColor(Color.LTGRAY);

        button2aLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        button2aLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize );
        button2aLabel.setMaxLines(1);

        // The icons are squares as tall as a title, placed 15 normalized pixels left of the labels
        // and level with each title.
        icon1 = addImageToView(R.drawable.select_icon, new float[]{labelPos - labelHeight - 15.f * normFactor, displayHeight * 0.5f - labelHeight - 40.f * normFactor, labelHeight, labelHeight}, mainLayout);

        icon2 = addImageToView(R.drawable.select_icon, new float[]{labelPos - labelHeight - 15.f * normFactor, displayHeight * 0.5f + 20.f * normFactor, labelHeight, labelHeight}, mainLayout);
 		
 		// labels eye selection
 		
        labelWidth = 0.4f * displayWidth;
        // The left-eye label ends 20 normalized pixels left of center, and the right-eye label
        // starts 20 pixels right of it. With width 1000 and factor 1 they span 80 to 480 and 520
        // to 920.
        labelPos = displayWidth * 0.5f - labelWidth - 20.f * normFactor;

 		button3Label =  addLabelToView(AstroDataLoader.getLocalizedString("LEFT-EYE"), new float[]{labelPos, 0.5f * (displayHeight - labelHeight), labelWidth, labelHeight}, mainLayout);

        button3Label.setBackgroundColor(Color.argb(0, 0, 0, 0));
 		button3Label.setTextColor(Color.LTGRAY);
 		button3Label.setGravity(Gravity.CENTER);
 		button3Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize );
        button3Label.setMaxLines(1);

 		button4Label = addLabelToView(AstroDataLoader.getLocalizedString("RIGHT-EYE"), new float[]{displayWidth * 0.5f + 20.f * normFactor, 0.5f * (displayHeight - labelHeight), labelWidth, labelHeight}, mainLayout);
 		button4Label.setBackgroundColor(Color.argb(0, 0, 0, 0));
 		button4Label.setTextColor(Color.LTGRAY);
 		button4Label.setGravity(Gravity.CENTER);
 		button4Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize );
        button4Label.setMaxLines(1);
 		
 		// add listeners
 		
 		addListenerToView( infoTextLabel);
        addListenerToView(newsTextLabel);

        addListenerToView( button1Label);
 		addListenerToView( button2Label);

        addListenerToView( button3Label);
 		addListenerToView( button4Label);
 		
 		addListenerToView( icon1);
 		addListenerToView( icon2);
        addListenerToView(helpButtonImageView);
        addListenerToView(helpTextField);

        // Replaces any earlier view tree.
        setContentView( mainLayout);
	}

    private void showGyroSensorHint() {
        new AlertDialog.Builder(this)
                .setTitle(AstroDataLoader.getLocalizedString("HINT"))
                .setMessage(AstroDataLoader.getLocalizedString("GYRO_SENSOR_CHECK"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismiss the Dialog
                        dialog.dismiss();
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Forces the layout to redraw after visibility changes.
     */
    private void refreshView() {
        mainLayout.invalidate();
    }

    private void hideUIElements() {

		logoImageView.setVisibility(View.INVISIBLE);
        infoTextLabel.setVisibility(View.INVISIBLE);
        newsTextLabel.setVisibility(View.INVISIBLE);
        button1Label.setVisibility(View.INVISIBLE);
        button2Label.setVisibility(View.INVISIBLE);
        button1aLabel.setVisibility(View.INVISIBLE);
        button2aLabel.setVisibility(View.INVISIBLE);
        icon1.setVisibility(View.INVISIBLE);
        icon2.setVisibility(View.INVISIBLE);
        button3Label.setVisibility(View.INVISIBLE);
        button4Label.setVisibility(View.INVISIBLE);
		copyrightTextField.setVisibility(View.INVISIBLE);
        copyrightCloseButtonImageView.setVisibility(View.INVISIBLE);

        helpTextField.setVisibility(View.INVISIBLE);
        helpButtonImageView.setVisibility(View.INVISIBLE);
        initializeLabel.setVisibility(View.INVISIBLE);

        refreshView();
    }

    /**
     * Runs on each full onResume. It rebuilds the UI, shows mode selection, starts or requests
     * location and resets the help flags if asked to. It also restores audio, keeps the screen on
     * and loads dynamic astro data.
     */
    void initializeDynamicData() {
        Rlog.d(TAG, "************************ initializeDynamicData ***********************");

        // initialize views
        
        initGeneralUI();
        hideUIElements();
        
        showInitialView();

        // If the permission is missing, a request may be pending; its result launches the service.
        if (checkSystemLocationPermission()) {
            launchLocationService();
        }

        // A one-time reset: the preference is cleared at the end, so the help prompts are re-armed
        // only once per request.
        if (AppSettings.getPreferenceBool( Constants.kResetHelpAudio_preference)) {
            AppSettings.setSettingBool( false, Constants.kIntroduction1Help);
            AppSettings.setSettingBool( false, Constants.kIntroduction2Help);
            AppSettings.setSettingBool( false, Constants.kMenuIntroduction1Help);
            AppSettings.setSettingBool( false, Constants.kMenuIntroduction2Help);

            AppSettings.setSettingBool( false, Constants.kAltitudeCalibrationHelp);
            AppSettings.setSettingBool( false, Constants.kInclinationCalibrationHelp);
            AppSettings.setSettingBool( false, Constants.kScreenCalibrationHelp);
            AppSettings.setSettingBool( false, Constants.kScreenCalibrationConfirmationHelp);
            AppSettings.setSettingBool( false, Constants.kScreenCalibrationFinishedHelp);

            AppSettings.setSettingBool( false, Constants.kQuizIntroductionHelp);
            AppSettings.setSettingBool( false, Constants.kEyeCalibrationHelp);
            AppSettings.setSettingBool( false, Constants.kEyeCalibrationHint);

            AppSettings.setSettingBool( false, Constants.kFavoriteEyeSelected);

            AppSettings.setSettingBool( false, Constants.kShakeHelp);
            AppSettings.setSettingBool( false, Constants.kAppWasUsed);

            AppSettings.setPreferenceBool( false, Constants.kResetHelpAudio_preference);
        }
        
        invalidateTimer(timerCompassCalibration);

        // prepareForPausing sets audioManager to null, so it is created again here.
        if (audioManager == null)
            audioManager = new AudioManager();

        if (audioManager != null) {
            audioManager.setDelegate(this);
            doNotInterruptAudio = false;
            audioManager.cancelInfoAudio();
        }
        
        ScreenSettings.keepScreenAlive( getWindow());

        if (astroData == null)
            astroData = AstroDataLoader.getInstance( this);

        if(astroData != null) {
            astroData.loadDynamicAstroObjectDataFromServer();
            Calendar now = Calendar.getInstance();
            AstroDataLoader.updateSolarSystemBodies(now);
        }
    }

    /**
     * Bitmap-cache processing starts here only if the media files are valid; otherwise
     * onDidFinishList starts it when the download ends. The load flag is set either way.
     */
    public void onDidEndDataLoading() {
        if (AppDelegate.hasValidMediafiles) {
            Rlog.d( TAG, "Start Processing of Bitmap Cache");
            BitmapCache.getInstance( this).startProcessing();
        }

        AppDelegate.hasFinishedAstroDataLoad = true;
    }

    /**
     * The prompt label loses its listener, so only the mode titles and icons react while the
     * choice is on screen.
     */
    private void showButtonView() {	
	    Rlog.d(TAG, "showButtonView");

        hideUIElements();

        mainLayout.setBackgroundColor(Color.BLACK);
		infoTextLabel.setVisibility(View.VISIBLE);
		removeListenerFromView( infoTextLabel);
		
		infoTextLabel.setText( AstroDataLoader.getLocalizedString("MODE-SELECTION"));
		
		button1Label.setVisibility(View.VISIBLE);
		addListenerToView( button1Label);
        button1aLabel.setVisibility(View.VISIBLE);
		
		button2Label.setVisibility(View.VISIBLE);
		addListenerToView( button2Label);
        button2aLabel.setVisibility(View.VISIBLE);
		
		icon1.setVisibility(View.VISIBLE);
		addListenerToView( icon1);
		
		icon2.setVisibility(View.VISIBLE);
		addListenerToView( icon2);

        refreshView();
    }
	
	/**
	 * Starmap mode skips eye selection and mounting; endStartUpRoutines opens the sky view at
	 * once.
	 */
	private void activateStarmapMode() {
	    Rlog.d(TAG, "viewController:activateStarmapMode");

        Orientation.setStarmapMode( true);
        endStartUpRoutines();
    }
	
	private void activatePlanetariumMode() {
	    Rlog.d(TAG, "activatePlanetariumMode");

        // Planetarium mode stores "LicenseIsValid" as true before continuing.
        AppSettings.setSettingBool( true, "LicenseIsValid");

		Orientation.setStarmapMode( false);
		putSmartphoneIntoStargazer();
	}
	
	/**
	 * The news text uses "|" for line breaks. A tap closes it early. Otherwise the 8 s timer does,
	 * and the follow-up step then replaces timerGeneral.
	 */
	private void showNews(String str) {
	    infoTextLabel.setText( AstroDataLoader.getLocalizedString("TAP_TO_CLOSE"));

        str = str.replace("|", "\n");
        newsTextLabel.setText( str);
        newsTextLabel.setVisibility(View.VISIBLE);
        invalidateTimer(timerGeneral);

        timerGeneral = new Timer();
        timerGeneral.schedule(new CloseNewsScreen(), 8000);
    }

    /**
     * Works through gates in order. Without a chosen eye and without guidance audio, it asks for
     * the eye. Pending news is shown first. Otherwise it shows the mounting image, optionally
     * speaks and starts polling orientation. The first two gates return and are re-entered after
     * eyeWasSelected or closeNewsScreen.
     */
    private void putSmartphoneIntoStargazer() {
        Rlog.d(TAG, "check If Smartphone Is Heading Down");

        hideUIElements();

        // With guidance audio on, background music is switched off.
        if (AppSettings.getPreferenceBool( Constants.kGuidanceAudio_preference))
            AppSettings.setSettingBool( false, Constants.kPlayAudioBackgroundMusic);

        // if eyes are not calibrated and guided tour audio is not on, show instruction for eye selection

        if (!AppSettings.getSettingBool( Constants.kFavoriteEyeSelected))
            if (!AppSettings.getPreferenceBool( Constants.kGuidanceAudio_preference)) {
                askForFavoriteEye();
                return;
            }

        if (newsText != null) {
            showNews(newsText);
            return;
        }

        // The language suffix from AppSettings is put before ".png" to choose the localized
        // instruction image.
        String file = "images/put_in_stargazer_instruction" +  AppSettings.getLanguageSuffix() + ".png";
        Bitmap image = decodeSampledBitmapFromResource(file);

        logoImageView.setImageBitmap( image);
        logoImageView.setVisibility(View.VISIBLE);

        // speechHelper is set only in onActivityResult when the TTS check passes, so the hasSpeech
        // test protects this call.
        if (AppDelegate.hasSpeech &&
                AppSettings.getPreferenceBool( Constants.kGuidanceAudio_preference)) {
            speechHelper.speakInfoWithKey( AstroDataLoader.getLocalizedString( "SPEECH_STARTUP_MOUNTING_STARTPHONE"),
                    "SPEECH_STARTUP_MOUNTING_STARTPHONE");
        }

        refreshView();

        orientation = Orientation.getInstance( this);
        orientation.setDelegate(this);
        orientation.start();

        invalidateTimer(timerGeneral);
        timerGeneral = new Timer();
        
        // Polls every 100 ms, first after 100 ms; checkIfSmartphoneIsHeadingDown ends the polling.
        timerGeneral.schedule(new CheckIfSmartphoneIsHeadingDown(), 100, 100 );

    }
	
	//Decodes a bitmap from the app's assets.

    public Bitmap decodeSampledBitmapFromResource(String imageFile) {
        AssetManager assetManager = getAssets();

        InputStream istr = null;
        try {
            istr = assetManager.open(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
	
	/**
	 * Runs on the UI thread on each timer tick. Once the device faces down it cancels the polling,
	 * stops orientation updates and moves on.
	 */
	private void checkIfSmartphoneIsHeadingDown() {
        if (orientation.isDeviceHeadingDown()) {
            invalidateTimer(timerGeneral);
            // smartphone is in starlight mode

            orientation.stop();
            startDisplayInDevice();
        }
    }
	
	private void startDisplayInDevice() {
	    Rlog.d(TAG, "startDisplayInDevice");

        endStartUpRoutines();
    }
	
	/**
	 * Marks the activity as being left on purpose, so pausing skips teardown and stopping keeps
	 * downloads. Starmap starts at once. Planetarium waits 3 s, or 8 s on first use, when
	 * kAppWasUsed is stored. For example, a first run schedules 8 * 1000 = 8000 ms.
	 */
	private void endStartUpRoutines() {
	    Rlog.d(TAG, "endStartUpRoutines");

        preparedForPausing = true;
        preparedForStopping = true;

        if (Orientation.isStarmapMode()) {
            startDrawSkyViewController();
        }

        else {
            // end startup sequence

            invalidateTimer(timerGeneral);

            timerGeneral = new Timer();

            float lag = 3.f;

            if (!AppSettings.getSettingBool(Constants.kAppWasUsed)) {
                AppSettings.setSettingBool(true, Constants.kAppWasUsed);
                lag = 8.f;
            }

            timerGeneral.schedule(new StartDrawSkyViewController(), (long) (lag * 1000.f));
        }
    }
	
	/**
	 * The intro movie runs when its preference is on, guidance audio is off and the mode is not
	 * starmap. Otherwise the sky view starts with mode -1 and action 0. finish() afterwards keeps
	 * Back from returning here.
	 */
	private void startDrawSkyViewController() {

        if (AppSettings.getPreferenceBool( Constants.kPlayintro_preference) &&
                !AppSettings.getPreferenceBool( Constants.kGuidanceAudio_preference)
                && !Orientation.isStarmapMode()) {

            // Play Intro Movie only once
            if (!AppSettings.getSettingBool( Constants.kMovieWasShown)) {
                AppSettings.setSettingBool( true, Constants.kMovieWasShown);
                AppSettings.setPreferenceBool( false, Constants.kPlayintro_preference);
            }

            startActivity( new Intent( this.getApplicationContext(), MovieViewController.class));
        }
        else {
            Intent intent = new Intent( this.getApplicationContext(), DrawSkyViewController.class);

            intent.putExtra("mode", -1);
            intent.putExtra("action", 0);

            startActivity( intent);

        }

        finish();
    }

    /**
     * Shows only the two eye labels and a prompt; the prompt's listener is removed so tapping it
     * does nothing.
     */
    private void askForFavoriteEye() {
	    hideUIElements();
		
		addListenerToView( button3Label);
		button3Label.setVisibility(View.VISIBLE);
	    addListenerToView( button4Label);
		button4Label.setVisibility(View.VISIBLE);
		
		removeListenerFromView( infoTextLabel);

		infoTextLabel.setText( AstroDataLoader.getLocalizedString( "WHICH-EYE-IS-FAVORITE"));
		infoTextLabel.setVisibility(View.VISIBLE);

		refreshView();
    }
	
	/**
	 * Records that an eye was chosen, stores which one, and re-enters the startup sequence, which
	 * now passes the eye gate.
	 */
	private void eyeWasSelected( boolean left) {
	    AppSettings.setSettingBool( true, Constants.kFavoriteEyeSelected);

        AppSettings.setPreferenceBool( left, Constants.kLefteye_preference);

		putSmartphoneIntoStargazer();
	}
	
	/**
	 * A missing gyroscope is only a warning, shown once ever because a setting persists it.
	 * Missing both gravity and accelerometer, or a missing magnetic sensor, shows an error and
	 * returns false. The accelerometer test comes first, so at most one error dialog appears.
	 */
	private boolean checkSensors() {
		// Get an instance of the SensorManager
        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
        	if (!AppSettings.getSettingBool(Constants.kGyroMissingWarningWasDisplayed)) {
            	new AlertDialog.Builder(this)
                .setTitle(AstroDataLoader.getLocalizedString("WARNING"))
                .setMessage(AstroDataLoader.getLocalizedString("GYRO_SENSOR_MISSING"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { 
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();  
            	
        		Rlog.d(TAG, "No gyro available");

            	AppSettings.setSettingBool(true, Constants.kGyroMissingWarningWasDisplayed);
        	}
        }

        // gravity or accelerometer

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) == null
                && mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            new AlertDialog.Builder( this)
            .setTitle(AstroDataLoader.getLocalizedString("ERROR"))
            .setMessage(AstroDataLoader.getLocalizedString("ACC_SENSOR_MISSING"))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { 
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show(); 	
            
    		Rlog.d(TAG, "No gyro available");
            return false;
        }
			
        
        // compass
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            new AlertDialog.Builder(this)
            .setTitle(AstroDataLoader.getLocalizedString("ERROR"))
            .setMessage(AstroDataLoader.getLocalizedString("MAG_SENSOR_MISSING"))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { 
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show(); 	
            
    		Rlog.d(TAG, "No magnetic field available");
            return false;
        }	
        
        return true;
	}
	
	/**
	 * Stops the location service and orientation, drops the audio manager (initializeDynamicData
	 * recreates it) and cancels three timers. timerTimeOut is not cancelled, so a pending TTS
	 * timeout still fires.
	 */
	private void prepareForPausing() {

        if (mServiceIntent != null)
            stopService(mServiceIntent);

        if (orientation != null) {
            orientation.stop();
            orientation.undelegateMe(this);
        }

        // eliminate all audio streams

        if (audioManager != null) {
            audioManager.setDelegate(null);
            audioManager.cancelInfoAudio();
            audioManager = null;
        }

        invalidateTimer(timerGeneral);
        invalidateTimer(timerDataLoad);
        invalidateTimer(timerCompassCalibration);

        preparedForPausing = true;

    }

    /**
     * Arms a 3 s timeout, then launches the system TTS data check. If the launch throws, the check
     * counts as done. hasSpeech is set to false at the end; onActivityResult arrives later and may
     * set it to true.
     */
    private void checkSpeech() {
        Rlog.d(TAG, "check TTS engine");

        invalidateTimer( timerTimeOut);

        timerTimeOut = new Timer();
        timerTimeOut.schedule(new TTSCheckTimeOut(), 3000);

        ttsChecked = false;

        AppSettings.setSettingBool(false, Constants.kSpeechEngineIsAvailable);

        try {
            Intent checkTTSIntent = new Intent();

            checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
        } catch (Exception e) {
            ttsChecked = true;
            Rlog.e(TAG, e);
        }

        AppDelegate.hasSpeech = false;
    }

    /**
     * The timeout is cancelled on any activity result, whatever its request code. A check result
     * other than pass leaves hasSpeech false and speechHelper unset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Rlog.d(TAG, "TTS onActivityResult");

        if (requestCode == MY_DATA_CHECK_CODE) {

            ttsChecked = true;

            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Rlog.d(TAG, "TTS engine available");

                //the user has the necessary data - create the TTS
                AppDelegate.hasSpeech = true;
                AppSettings.setSettingBool(true, Constants.kSpeechEngineIsAvailable);

                speechHelper = SpeechHelper.getInstance( this.getApplicationContext());
                speechHelper.setDelegate(this);
            }
        }

        invalidateTimer(timerTimeOut);

        Rlog.d(TAG, "TTS engine check finished");

        if (AppDelegate.hasSpeech) {
            Rlog.d(TAG, "Speech engine is available");
        } else {
            Rlog.d(TAG, "WARNING: SPEECH ENGINE IS NOT AVAILABLE");
        }
	}
	
	/**
	 * Runs 3 s after checkSpeech without a result; a result arriving later can still set hasSpeech
	 * to true.
	 */
	private void ttsCheckTimeOut() {
        ttsChecked = true;
        AppDelegate.hasSpeech = false;

        Rlog.d(TAG, "WARNING: SPEECH ENGINE IS NOT AVAILABLE");
    }

    /**
     * Shakes are ignored on this screen.
     */
    @Override
    public void onShakeDetected(boolean isLongerPause) {
	}

	// MARK: - InternetHelperDelegate

	@Override
	public void onInternetState(boolean newState) {

	}

	// MARK: - SpeechHelper Delegate

	@Override
	public void onDidEndAudio(String filename, String audioType, boolean completed) {

	}

    /**
     * Frees audio for interruption once the spoken text ends.
     */
    public void onDidFinishSpeechOfText( String text, String ID) {

        Rlog.d(TAG, String.format( Locale.getDefault(), "onDidFinishSpeechOfText: %s", ID));

        doNotInterruptAudio = false;
    }
	
	@Override
	public void onDidLoadFile(String file) {
		Rlog.d(TAG, "Did load file " + file);
	}

    /**
     * Must be called on the UI thread; background callers use runOnUiThread or
     * ShowTransientTextInfo.
     */
    public void showTransientTextInfo( String text) {

		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

	}

    /**
     * Reported by the download helper, and the toast is posted to the UI thread. The zero-based
     * fileIndex is shown plus one: index 0 of 2 at 45.6 reads "Load Media File 1/2 46%".
     */
    @Override
    public void onDidUpdateLoadStatus(final int fileCount, final int fileIndex, String fileName, final float progressPercent) {

        Rlog.d(TAG, String.format(Locale.getDefault(),"Progress loading of file %s = %.0f%%", fileName, progressPercent));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stuff that updates the UI

                showTransientTextInfo(String.format(Locale.getDefault(),"Load Media File %d/%d %.0f%%", fileIndex +1  , fileCount, progressPercent));
            }
        });
    }

    /**
     * Marks the media files valid, clears the loading flag and starts bitmap-cache processing that
     * onDidEndDataLoading skipped when the files were missing.
     */
    @Override
    public void onDidFinishList() {
        Rlog.d(TAG, "Finished Media File download");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stuff that updates the UI

                showTransientTextInfo("Loading finished");
            }
        });

        AppDelegate.isLoadingMediaFiles = false;
        AppDelegate.hasValidMediafiles = true;

        Rlog.d( TAG, "Start Processing of Bitmap Cache");

        BitmapCache.getInstance( this).startProcessing();
    }

    @Override
    public void onViewBelowHorizon(float angle) {

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // MARK: - Orientation Delegate

    @Override
    public void onGravCorrectionOverflow() {

    }

    @Override
	public void onCompassCorrectionOverflow() {

	}

    @Override
    public void onDidFinishEllipsoidFit() {
    }

    @Override
    public void onEllipsoidFitStatus(float status) {
    }
	
	/**
	 * Hides the system bars again each time the window regains focus, for example after a dialog
	 * closes.
	 */
	@Override
	public void onWindowFocusChanged( boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    if(hasFocus) {
	        hideSystemUI();
	    }
	}

    @Override
    public void onDidGenerateNewOrientation() {
    }

    /**
     * Plain immersive mode, not sticky: a swipe brings the bars back until
     * singleTapGestureCaptured or a focus change hides them again.
     */
    private void hideSystemUI() {

        // Enables regular immersive mode.

        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

    }

    /**
     * Shows the bars while keeping the stable full-screen layout flags, so the content does not
     * move.
     */
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Timer tasks run on the Timer's thread; each one posts its method to the UI thread because
     * those methods touch views.
     */
    class CloseNewsScreen extends  TimerTask {
        @Override
        public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        closeNewsScreen();
                    }
                });
            }
    }

    /**
     * Scheduled every 100 ms by putSmartphoneIntoStargazer until the device faces down.
     */
    class CheckIfSmartphoneIsHeadingDown extends  TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    checkIfSmartphoneIsHeadingDown();
                }
            });
        }
    }

    /**
     * Scheduled once by endStartUpRoutines after the 3 s or 8 s delay.
     */
    class StartDrawSkyViewController extends  TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    startDrawSkyViewController();
                }
            });
        }
    }

    /**
     * Fires once, 3 s after checkSpeech, unless onActivityResult cancelled it.
     */
    class TTSCheckTimeOut extends  TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    ttsCheckTimeOut();
                }
            });
        }
    }

    /**
     * Fires once, 10 s after a failed sensor check.
     */
    class QuitOnError extends  TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    quitOnError();
                }
            });
        }
    }

}
