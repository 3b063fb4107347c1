/*
 * Application subclass that keeps app-wide state in static fields: the application context
 * captured in onCreate, startup and storage flags, media-download status and whether an activity
 * is visible. The download start and stop calls flip the loading flags and forward to the shared
 * downloadHelper, and they do nothing while it is null. getAppContext returns null until onCreate
 * has run.
 */
package de.zalvidor.universe2goEN;

import android.app.Application;
import android.content.Context;

import de.zalvidor.universe2goEN.tools.DownloadHelper;

public class AppDelegate extends Application {
    public static boolean hasFinishedInitialization = false;
    public static boolean hasFinishedAstroDataLoad = false;
    public static boolean isLoadingMediaFiles = false;
    public static boolean useSDCard;


    public static boolean hasWritableStorage = false;
    public static boolean hasSpeech = false;
    public static boolean hasValidMediafiles = false;

    public static String dataFilePath;
    public static DownloadHelper downloadHelper;
    public static boolean hasStoppedLoadingMediaFiles = false;

    private static boolean activityVisible;

    private static Context context;

    public void onCreate() {
        super.onCreate();
        AppDelegate.context = getApplicationContext();
    }

    public static void startDownloadMediaFiles() {
        if (downloadHelper != null) {
            hasStoppedLoadingMediaFiles = false;
            isLoadingMediaFiles = true;
            downloadHelper.startMediaFilesDownload();
        }
    }

    public static void stopDownloadMediaFiles() {
        // Stopping acts only while a download started here is marked as loading, so a second stop
        // call, or a stop before any start, leaves hasStoppedLoadingMediaFiles unchanged.
        if (isLoadingMediaFiles && (downloadHelper != null)) {
            isLoadingMediaFiles = false;
            hasStoppedLoadingMediaFiles = true;
            downloadHelper.stop();
        }
    }

    public static Context getAppContext() {
        return AppDelegate.context;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
