/*
 * Static logging facade whose methods pass the tag, message and exception straight to the matching
 * android.util.Log call.
 */
package de.zalvidor.universe2goEN.tools;

import android.util.Log;

/**
 * Use this class instead of the normal Android Log class
 */
@SuppressWarnings("unused")
public class Rlog {
    /**
     * The debug and enable flags are compile-time constants; none of the logging methods below
     * check them.
     */
    static public final boolean debug = false;
    static public final boolean enable = true;

    static public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static public void e(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    /**
     * Logs the exception's stack trace under an empty message.
     */
    static public void e(String tag, Exception e) {
        Log.e(tag, "", e);
    }

    static public void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    static public void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
