/*
 * Sends an exception's full stack trace through LogManagerMiddWare, so it reaches logcat and, when
 * open, the log file.
 */
package com.seltarix.der;

import android.util.Log;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

public class ExceptionLogger {

    /**
     * The exception's stack trace at error level.
     */
    public static void log(Exception e) {
        LogManagerMiddWare.MiddAndTransE("ExceptionLogger", Log.getStackTraceString(e));
    }
}
