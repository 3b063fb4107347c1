/*
 * Holds the download log tag, two verbose-logging switches that are both off, and the
 * expansion-file folder name.
 */
package com.android.vending.expansion.zipfile;

public class Constants {

    public static final String TAG = "LVLDL";

    public static final boolean LOGV = false;
    private static final boolean LOCAL_LOGVV = false && LOGV;
    public static final boolean LOGVV = LOCAL_LOGVV;

    public static final String EXP_PATH = "obb";
}
