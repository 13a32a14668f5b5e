/*
 * Turns raw key presses into callback calls. Any key carrying text is forwarded as text, and
 * text-less keys are mapped by code to the function names "cancel", "shiftSys", "finish" and
 * "delete". The callback is held in a static field, so setCallback on any instance redirects every
 * instance, and a callback must be set before the first press. The static visible flag is cleared
 * on cancel or shift and set on finish.
 */
package com.symetor.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.symetor.Interface.SendMessageCallBack;
import com.symetor.keyboard.widget.KeyboardController;
import com.symetor.keyboard.widget.KeyboardHost;
import com.symetor.keyboard.widget.KeyListener;

public class KeyHandler implements KeyListener
{
  private static KeyHandler instance = null;
  public static KeyboardView keyboardView;
  private static PopupWindow popup;
  private DisplayMetrics metrics;
  private WindowManager.LayoutParams layoutParams;
  private static Context appContext;
  public static int keyState = 0;
  private String version = "V1.0";
  private boolean initialized = false;
  private static int maxLength;
  public static boolean visible = true;
  private EditText editText = null;
  private BroadcastReceiver receiver = null;
  static SendMessageCallBack callback;
  private KeyListener listener;
  long lastTime = 0L;

  public KeyHandler()
  {
  }

  public String getVersion()
  {
    return this.version;
  }

  public void setKeyboardState(int state)
  {
    // Writes a static field on KeyboardController, so the state is global rather than per handler.
    KeyboardController.keyboardState = state;
  }


  public void setCallback(SendMessageCallBack callback)
  {
    KeyHandler.callback = callback;
  }

  @Override
  public boolean onKeyPressed(KeyboardHost host, int code, String text)
  {
    boolean handled = true;
    if (text != null) {
      this.callback.sendText(text);
    } else {
        switch (code)
        {
            //取消
            case 4:
                visible = false;
                this.callback.sendFun("cancel");
                break;

            //大小写
            case 59:
                visible = false;
                this.callback.sendFun("shiftSys");
                break;

            //完成
            case 7:
                // Codes 7 and 66 behave identically; the title bar's finish button sends 66.
                visible = true;
                this.callback.sendFun("finish");
                break;

            //完成
            case 66:
                visible = true;
                this.callback.sendFun("finish");
                break;

            //删除
            case 67:
                this.callback.sendFun("delete");
                break;

            // Unmapped codes, including the panel switch codes 180, 78 and 120, report unhandled
            // and notify sendshift.
            default:
                handled = false;
                this.callback.sendshift();
                break;
        }

    }
    return handled;
  }
}
