package com.symetor.keyboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class Logger
{
  public static final String TAG = "----MobilePay";
  public static boolean enabled = false;

  public static void showToast(Context paramContext, String paramString)
  {
    if ((enabled) && (!TextUtils.isEmpty(paramString)))
      Toast.makeText(paramContext, paramString, 1).show();
  }

  public static void logError(String paramString)
  {
    if ((enabled) && (!TextUtils.isEmpty(paramString)))
      Log.e(TAG, paramString);
  }

  public static void logWarning(String paramString)
  {
    if ((enabled) && (!TextUtils.isEmpty(paramString)))
      Log.w(TAG, paramString);
  }

  public static void logInfo(String paramString)
  {
    if ((enabled) && (!TextUtils.isEmpty(paramString)))
      Log.i(TAG, paramString);
  }

  public static void logDebug(String paramString)
  {
    if ((enabled) && (!TextUtils.isEmpty(paramString)))
      Log.d(TAG, paramString);
  }

  public static void logVerbose(String paramString)
  {
    if ((enabled) && (!TextUtils.isEmpty(paramString)))
      Log.v(TAG, paramString);
  }
}
