/*
 * Every public method writes to logcat at its own level first, then passes the same text to
 * toFile, which opens the day's file on the first call and appends one line per message in the
 * form level/tag: msg.
 */
package com.seltarix.LogManagerMiddWare;

import android.util.Log;

/**
 * Log lines of the transports and card commands: android.util.Log at the given level, and the
 * day's file through LogWriter when it can be opened.
 */
public class LogManagerMiddWare {

    private static boolean opened = false;
    private static LogWriter logWriter = null;

    public static void MiddAndTransD(String tag, String msg) {
        Log.d(tag, msg);
        toFile("D", tag, msg);
    }

    public static void MiddAndTransE(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    public static void MiddAndTransI(String tag, String msg) {
        Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    private static synchronized void toFile(String level, String tag, String msg) {
        if (!opened) {
            // Set before the attempt, so a failed open is never retried and later calls reach
            // logcat only.
            opened = true;
            try {
                logWriter = LogWriter.open(null);
            } catch (Exception e) {
                logWriter = null;
            }
        }
        if (logWriter != null) {
            logWriter.print(level + "/" + tag + ": " + msg);
        }
    }
}
