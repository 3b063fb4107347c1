package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import de.zalvidor.universe2goEN.AppSettings;

import java.io.File;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for expansion-file names, storage roots and free-space checks. Not instantiable.
 */
public class Helpers {
    private Helpers() {}

    /**
     * Seeded from uptime since boot, so each process start gets a different sequence.
     */
    static public Random sRandom = new Random(SystemClock.uptimeMillis());

    /**
     * Regex used to parse content-disposition headers
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    /**
     * Parse the Content-Disposition HTTP Header. This header provides a
     * filename for content that is going to be downloaded to the file system.
     * We only support the attachment type.
     */
    static String parseContentDisposition(String contentDisposition) {
        // Only the quoted filename of an attachment header is taken. For example, attachment;
        // filename="data.zip" gives data.zip. Anything else gives null.
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the
            // header
        }
        return null;
    }

    /**
     * Returns the root of the filesystem containing the given path, either the
     * download cache directory or the external storage directory.
     *
     * @param path the full pathname of the file being resolved
     * @return the root of the filesystem containing the given path
     */
    public static File getFilesystemRoot(String path) {
        // The download cache is tested before external storage, so a path under both resolves to
        // the cache. A path under neither throws rather than returning null.
        File cache = Environment.getDownloadCacheDirectory();
        if (path.startsWith(cache.getPath())) {
            return cache;
        }
        File external = Environment.getExternalStorageDirectory();
        if (path.startsWith(external.getPath())) {
            return external;
        }
        throw new IllegalArgumentException("Cannot determine filesystem root for " + path);
    }

    /**
     * Checks whether the filename looks legitimate for downloaded data
     */
    public static boolean isFilenameValid(String filename) {
        // This keeps a path like //sdcard/x matching the root prefixes below.
        filename = filename.replaceFirst("/+", "/"); // collapse the first run of slashes
        return filename.startsWith(Environment.getDownloadCacheDirectory().toString())
                || filename.startsWith(Environment.getExternalStorageDirectory().toString());
    }


    public static boolean isExternalMediaMounted() {
        // Only a fully mounted state counts. A read-only mount returns false.
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            // No SD card found.
            return false;
        }
        return true;
    }

    /**
     * Returns the number of bytes available on the filesystem rooted at the
     * given File
     */
    public static long getAvailableBytes(File root) {
        StatFs stat = new StatFs(root.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        return stat.getBlockSize() * availableBlocks;
    }

    static void deleteFile(String filename)
    {
        try
        {
            // The boolean result of delete is ignored. Exceptions such as a denied permission are
            // logged, not rethrown.
            new File(filename).delete();
        }
        catch (Exception e)
        {
            Log.w(Constants.TAG, "file: '" + filename + "' couldn't be deleted", e);
        }
    }

    public static String getExpansionAPKFileName(Context c, boolean main, int versionCode) {
        return getExpansionFileName(c, main, versionCode) + ".obb";
    }

    public static String getExpansionZIPFileName(Context c, boolean main, int versionCode) {
        return getExpansionFileName(c, main, versionCode) + ".zip";
    }

    /**
     * The name is main or patch, then the version code, then the package name. For example, main
     * with version 12 gives main.12. followed by the package name. Callers add .obb or .zip.
     */
    public static String getExpansionFileName(Context c, boolean main, int versionCode) {
        String str = "";

        if (main) {
            str = "main";
        } else {
            str = "patch";
        }

        return str + "." + versionCode + "." + c.getPackageName();
    }

    public static String getLegacyObbSaveFilePath(Context c)
    {
        File externalStorage = Environment.getExternalStorageDirectory();

        // This gives <external storage>/Android/obb/<package name>, the platform's standard
        // expansion-file directory.
        return externalStorage.toString() + File.separator + "Android" + File.separator + Constants.EXP_PATH + File.separator + c.getPackageName();
    }


    public static String getObbSaveFilePath(String dataFilePath)
    {
        // The path depends on the current locale. An English default locale gives
        // <dataFilePath>/en/obb, so a locale change points to another directory.
        return dataFilePath + File.separator + AppSettings.getLanguageKey() + File.separator + Constants.EXP_PATH;
    }
}
