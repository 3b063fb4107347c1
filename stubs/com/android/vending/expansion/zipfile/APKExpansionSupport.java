/*
 * A small working stand-in for the APK Expansion Zip Library's APKExpansionSupport,
 * written from the calls in tools/AssetHelper (not the library's code): it opens the
 * expansion files where this app keeps them.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import de.zalvidor.universe2goEN.AppDelegate;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    // patch entries override main entries; null when neither file exists
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String dir = Helpers.getObbSaveFilePath(AppDelegate.dataFilePath);
        // Unlike the library, version 0 is still looked up here.
        File main = new File(dir, Helpers.getExpansionAPKFileName(ctx, true, mainVersion));
        File patch = new File(dir, Helpers.getExpansionAPKFileName(ctx, false, patchVersion));
        if (!main.exists() && !patch.exists()) {
            return null;
        }
        ZipResourceFile zip = new ZipResourceFile();
        if (main.exists()) {
            zip.addFile(main);
        }
        if (patch.exists()) {
            zip.addFile(patch);
        }
        return zip;
    }
}
