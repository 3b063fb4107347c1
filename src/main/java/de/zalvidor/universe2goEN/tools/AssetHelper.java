/*
 * Reads files out of the app's APK expansion zip, opened through APKExpansionSupport with the main
 * and patch versions from Constants, and returns them as an input stream, an asset file descriptor
 * or a decoded bitmap. Each method opens the expansion file again on every call and returns null
 * when it cannot be opened or an IOException is thrown. getImageFromAssets builds on
 * getInputStreamForImageResource, treats a null stream as a missing file and closes the stream
 * itself.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import de.zalvidor.universe2goEN.AppDelegate;
import de.zalvidor.universe2goEN.global.Constants;

import java.io.IOException;
import java.io.InputStream;

public class AssetHelper {

    /**
     * Returns null when the expansion zip is unavailable or reading throws; a returned stream
     * belongs to the caller, who must close it.
     */
    public static InputStream getInputStreamForImageResource( String filename) {
        InputStream fileStream = null;
        try {
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(AppDelegate.getAppContext(), Constants.MAIN_APK_VERSION, Constants.PATCH_APK_VERSION);
            if (expansionFile != null) {
                fileStream = expansionFile.getInputStream(filename);
            }
        } catch (IOException e) {
            Rlog.e( "AssetHelper.getInputStreamForImageResource", e);
        }
        return fileStream;
    }

    /**
     * Returns a descriptor for the zip entry, or null when the expansion zip cannot be opened or
     * an IOException occurs.
     */
    public static AssetFileDescriptor getAssetPathForFile(String filename)
    {
        try {
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(AppDelegate.getAppContext(), Constants.MAIN_APK_VERSION, Constants.PATCH_APK_VERSION);
            if (expansionFile != null) {
                return expansionFile.getAssetFileDescriptor(filename);
            }
        } catch (IOException e) {
            Rlog.e( "AssetHelper.getAssetPathForFile", e);
        }
        return null;
    }

    /**
     * Decodes the named entry into a Bitmap, or returns null when the entry is missing or closing
     * the stream fails.
     */
    public static Bitmap getImageFromAssets(String filename) {
        InputStream inputStream = AssetHelper.getInputStreamForImageResource(filename);
        if (inputStream == null) {
            Rlog.d("TAG", "File not found in assets " + filename);
        } else {
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inScaled false keeps the image's own pixel size instead of scaling it to screen
            // density; RGB_565 uses two bytes per pixel and stores no alpha.
            o2.inScaled = false;
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            // Try-with-resources on the existing variable closes the stream after decoding, even
            // when decodeStream returns null.
            try (inputStream) {
                return BitmapFactory.decodeStream( inputStream, null, o2);
            } catch (IOException e) {
                Rlog.e( "AssetHelper.getImageFromAssets", e);
            }
        }
        return null;
    }
}
