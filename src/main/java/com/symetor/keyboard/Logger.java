/*
 * Thin wrappers over android.util.Log and Toast under one tag, all silent unless the static
 * enabled flag is set, and skipping null or empty messages.
 */
package com.symetor.keyboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class Logger
{
  public static final String TAG = "----MobilePay";
  /**
   * Off by default, so every log and toast call does nothing until this is set to true.
   */
  public static boolean enabled = false;

  public static void showToast(Context context, String message)
  {
    if ((enabled) && (!TextUtils.isEmpty(message)))
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  public static void logError(String message)
  {
    if ((enabled) && (!TextUtils.isEmpty(message)))
      Log.e(TAG, message);
  }

  public static void logWarning(String message)
  {
    if ((enabled) && (!TextUtils.isEmpty(message)))
      Log.w(TAG, message);
  }

  public static void logInfo(String message)
  {
    if ((enabled) && (!TextUtils.isEmpty(message)))
      Log.i(TAG, message);
  }

  public static void logDebug(String message)
  {
    if ((enabled) && (!TextUtils.isEmpty(message)))
      Log.d(TAG, message);
  }

  public static void logVerbose(String message)
  {
    if ((enabled) && (!TextUtils.isEmpty(message)))
      Log.v(TAG, message);
  }
}
