/*
 * Attaches the custom keyboard to EditText fields in an Activity. bindEditText installs focus,
 * touch and back-key listeners that suppress the system input method and show the keyboard in a
 * PopupWindow at the bottom of the screen. Most state is static, so every KeyboardWindow shares
 * one key handler, popup, keyboard view and active field, and only the first instance builds the
 * view. While shown, each typed character becomes a dot at the cursor and, when configured, goes
 * to the ISafeChars store by position; the content scrolls up so the field clears the keyboard and
 * scrolls back on hide.
 */
package com.symetor.keyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.symetor.Interface.ISafeChars;
import com.symetor.Interface.SafePlain;
import com.symetor.Interface.SendMessageCallBack;
import com.symetor.keyboard.widget.KeyboardController;

import java.lang.reflect.Method;

public class KeyboardWindow
{
  private static final char MASK_CHAR = '•';
  private static KeyHandler keyHandler = null;
  private static Handler handler = null;
  private static DisplayMetrics metrics;
  /**
   * Set to 2/5 of the screen height by initKeyboard and used for both the popup size and
   * computeScrollOffset.
   */
  public static int keyboardHeight = 0;//键盘高度
  static int keyboardWidth = 0;//键盘宽度
  private static int lastHeight = 0;
  /**
   * Upward scroll applied by the last show, undone and reset to 0 by hideKeyboard; shared by all
   * instances.
   */
  public static int offset = 0;//偏移高度
  private static long delayMillis = 200L;
  private static int scrollPadding = 0;//输入框距离滚动需要的高度
  private int unusedIndex;

  //键盘是否正在显示
  private static boolean showing = false;
  /**
   * Field that receives keys while the keyboard shows; hideKeyboard sets it back to null.
   */
  private static EditText activeEditText = null;
  private static KeyboardView keyboardPanel = null;
  private static PopupWindow popup = null;
  private static int initFlag = 0;

  private StringBuffer plainBuffer = null;
  private StringBuffer maskBuffer = new StringBuffer();
  private ISafeChars safeChars = null;
  private boolean safeEnabled = true;
  private boolean enabled = true;
  private int maxLength = 100;
  private String plainText = "";



  private boolean ready = true;
  private SafePlain plainListener = null;
  private     Context context;

  /**
   * Gaining focus shows the keyboard and losing it hides it; the casts assume the listener is only
   * set on EditText views.
   */
  private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
          Logger.logError("onFocus监听");
          if (!hasFocus)
          {
              hideKeyboard((EditText) v);
          } else
          {
              showKeyboard((EditText) v);
          }
          
      }
  };

  /**
   * Returns true for every touch, so the field's own touch handling never runs. If requestFocus
   * gives the field focus, the focus listener already shows the keyboard; the check at the end
   * covers a field that was focused while the popup was closed.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener()
  {
    public boolean onTouch(View view, MotionEvent event)
    {
      EditText editText = (EditText)view;
      KeyboardWindow.this.disableSoftInput(editText);
      editText.setCursorVisible(true);
      editText.requestFocus();


      int i = editText.getText().length();
      if (i >= 0) {
          editText.setSelection(i);
      }

      // The popup is created lazily here or in showKeyboard, whichever runs first, and is then
      // shared statically.
      if (popup == null)
        popup = KeyboardWindow.this.createPopup();

      if ((editText.isFocused()) && (!popup.isShowing())) {
          KeyboardWindow.this.showKeyboard(editText);
      }

      return true;
    }
  };



  //按返回键时关闭键盘
  private View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (popup != null) && (popup.isShowing()))
        {
            hideKeyboard((EditText)view);
            Logger.logError("onKeyBack返回键盘");
            return true;
        }

        return false;
    }
  };


  public KeyboardWindow(Context context)
  {
    this.plainBuffer = new StringBuffer("");
    // Must be set before initKeyboard, which builds the keyboard view from this.context.
    this.context = context.getApplicationContext();

    if (keyHandler == null)
    {
        Logger.logError("----new keyboardwindow");
        initKeyboard(context);
        keyHandler = new KeyHandler();


    }
  }

  public boolean isShowing()
  {
    return showing;
  }

  public void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
  }

  public void setPanelMode(int mode)
  {
    KeyboardView.panelMode = mode;
  }

  private void setKeyMode(int state)
  {
    keyHandler.setKeyboardState(state);
  }

  private String getPlainText()
  {
    return this.plainText;
  }

  /**
   * Keeps a listener the field already had by calling it first, then showing or hiding the
   * keyboard; without one, the shared focusListener is used.
   */
  private View.OnFocusChangeListener wrapFocusListener(final EditText editText)
  {
    final View.OnFocusChangeListener previous = editText.getOnFocusChangeListener();
   return previous == null ? this.focusListener : new View.OnFocusChangeListener()
    {
      public void onFocusChange(View view, boolean hasFocus)
      {
        previous.onFocusChange(view, hasFocus);
        if (!hasFocus)
          hideKeyboard((EditText) view);
        else
          showKeyboard((EditText) view);
      }
    };
  }

  //键盘界面初始化操作
  private void initKeyboard(Context context)
  {

    // The fields written through this are static, so the sizes apply to every instance; e.g. a
    // 1080 x 2000 screen gives a keyboard 1080 px wide and 800 px high.
    this.metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    this.keyboardWidth = this.metrics.widthPixels;
    this.keyboardHeight = (2 * this.metrics.heightPixels / 5);
    this.keyboardPanel = new KeyboardView(this.context, this.metrics);
    // This new KeyHandler receives the view's key presses, while the static keyHandler only takes
    // setCallback calls; they work together because KeyHandler keeps its callback in a static
    // field.
    this.keyboardPanel.setOnKeysListener(new KeyHandler());
    Logger.logError("initView初始化键盘");
  }



  //创建popup
  private PopupWindow createPopup()
  {
    return new PopupWindow(this.keyboardPanel, this.keyboardWidth, this.keyboardHeight);
  }

  private void resetInputType(EditText editText)
  {
    int i = editText.getInputType();
    editText.setInputType(0);
    editText.setInputType(i);
  }


  //关闭键盘，滚回原来位置，输出输入框文本
  public void hideKeyboard(EditText editText)
  {

    // Does nothing unless the popup is showing, so repeated calls are harmless. Content scrolls
    // back before offset resets, and plainListener reads activeEditText before it is cleared, so
    // this order must be kept.
    if ((popup != null) && (popup.isShowing()))
    {
        Logger.logError("dimiss关闭键盘");
        scrollContent(editText, offset);
        offset = 0;
        popup.dismiss();
        showing = false;
        if (plainListener != null) {
            plainListener.getShowState(false);
            plainListener.getPlain(activeEditText.getText().toString());
        }

        KeyboardController.reset();
        clearActiveEditText();
    }

  }

  //SafePlain :使用者获得输入状态监听和输入文字获取
  public void bindEditText(EditText editText, SafePlain plainListener)
  {
    // One listener per window: binding another field replaces it for every field bound through
    // this window.
    this.plainListener = plainListener;
    Logger.logError("EditText绑定输入框");
    bindListeners(editText);
  }
  private void bindListeners(EditText editText)
  {
    editText.setOnFocusChangeListener(wrapFocusListener(editText));
    editText.setOnTouchListener(this.touchListener);
    editText.setOnKeyListener(this.keyListener);
  }


  public void setReady(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void configure(boolean safeEnabled, ISafeChars safeChars)
  {
    this.safeEnabled = safeEnabled;
    if (safeChars != null)
      this.safeChars = safeChars;
    this.enabled = safeEnabled;
  }

  private void hideSoftInput(EditText editText)
  {
    InputMethodManager inputMethodManager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

  /**
   * Hides any system keyboard through the top-level Activity's input service, then on API 11 and
   * later tries both method names by reflection to stop the field opening the system keyboard on
   * focus; a name that does not exist throws and is ignored.
   */
  private void disableSoftInput(EditText editText)
  {
    Context ownerContext = editText.getContext();
    if ((ownerContext instanceof Activity)) {
      Activity activity = (Activity)ownerContext;
      if (activity.isChild())
      {
        while (activity.isChild())
          activity = activity.getParent();
        ownerContext = activity;
      }
    }
    ((InputMethodManager)ownerContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);

    if (Build.VERSION.SDK_INT > 10) {
      try {
        Method method = EditText.class.getMethod("setSoftInputShownOnFocus", new Class[] { Boolean.TYPE });
        method.setAccessible(true);
        method.invoke(editText, new Object[] { Boolean.valueOf(false) });
      }
      catch (Exception ignored)
      {
      }
      try {
        Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { Boolean.TYPE });
        method.setAccessible(true);
        method.invoke(editText, new Object[] { Boolean.valueOf(false) });
      }
      catch (Exception ignored)
      {
      }
    }
  }

  private void showSoftInput(EditText editText)
  {
    InputMethodManager inputMethodManager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    hideKeyboard(editText);
  }

  /**
   * Pixel distance on screen from the top of the content's first child to the view; the view's
   * context must be an Activity.
   */
  private static int getViewOffset(View view)
  {
    View content = ((ViewGroup)((Activity)view.getContext()).getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
    int contentY = getScreenY(content);
    int viewY = getScreenY(view);
    return viewY - contentY;
  }
  private static int getScreenY(View view)
  {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return location[1];
  }

  /**
   * Keyboard height minus the space below the field: content 1800 px high with a 100 px field at
   * offset 1300 leaves 400 px, so an 800 px keyboard gives 400. A negative result means the field
   * is already clear.
   */
  private static int computeScrollOffset(EditText editText)
  {
    int spaceBelow = ((ViewGroup)((Activity)editText.getContext()).getWindow().getDecorView().findViewById(android.R.id.content)).getHeight() - (editText.getHeight() + getViewOffset(editText));
    return keyboardHeight - spaceBelow;
  }

  //滚动界面,distance为距离顶部的高度
  private static void scrollWindow(View view, int distance)
  {
    ((Activity)view.getContext()).getWindow().getDecorView().findViewById(android.R.id.content).scrollBy(0, (distance > 0) ? distance + scrollPadding : distance);
  }

  //滚动内容,-distance为距离底部的高度
  static void scrollContent(View view, int distance)
  {
        ((Activity)view.getContext()).getWindow().getDecorView().findViewById(android.R.id.content).scrollBy(0, (distance <= 0) ? -distance : -distance - scrollPadding);
  }

  private static void clearActiveEditText()
  {
      activeEditText = null;
  }

  private void resetEditText(EditText editText)
  {
    clearBuffers();
    if (TextUtils.isEmpty(editText.getText()))
      this.plainText = "";
    editText.setText("");
    if ((!this.safeEnabled) || (this.safeChars == null))
      return;
    this.safeChars.release();
  }


  private  void  showKeyboard(final EditText editText)
    {
        clearActiveEditText();

        Logger.logError("showkeyboard打开键盘");
        disableSoftInput(editText);
        activeEditText = editText;
        editText.setText("");

    // When already showing, for example after focus moves between bound fields, the popup is
    // dismissed directly, bypassing hideKeyboard's scroll-back and listener calls.
    if ((this.showing) && (popup != null)) {
        Logger.logError("在打开键盘前先关闭键盘");
        popup.dismiss();
    }

    if (popup == null)
      popup = createPopup();

    offset = computeScrollOffset(editText);
    offset = offset < 0 ? 0 : offset;
    // A hidden field gets no popup or scroll, yet showing still becomes true at the end.
    if (editText.getVisibility() == View.VISIBLE) {
        popup.showAtLocation(editText, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        scrollWindow(activeEditText, offset);
    }

    popup.setOnDismissListener(new PopupWindow.OnDismissListener()
    {
      public void onDismiss()
      {
        showing = false;
      }
    });

    if (plainListener != null) {
        plainListener.getShowState(true);
    }


    try {
        if ((this.safeEnabled) && (this.safeChars != null))
            this.safeChars.release();
        // A fresh callback is registered on every show; because the callback is static in
        // KeyHandler, it also serves the handler attached to the view.
        keyHandler.setCallback(new SendMessageCallBack()
        {
            public void sendText(String text)
            {
                if (activeEditText != null) {
                    int i = activeEditText.getSelectionEnd();
                    // Typing stops when the cursor sits exactly at maxLength, and 0 or below means
                    // no limit. The field gets a dot at the cursor while the real character goes
                    // to the store at that same index.
                    if ((-1 != i) && ((maxLength <= 0) || (i != maxLength))) {
                        activeEditText.getText().insert(i, ".");
                        KeyboardWindow.this.addEncryptedAt(text, i);
                        activeEditText.setSelection(activeEditText.getSelectionEnd());
                    }
                }
            }

            public void sendFun(String function)
            {
                if (function.equals("delete")) {
                    // Removes the character before the cursor, e.g. cursor 3 removes index 2, and
                    // passes the old cursor 3 as the store position.
                    int i = activeEditText.getSelectionEnd();

                    if ((-1 == i) || (i == 0))
                        return;
                    Editable text = activeEditText.getText();
                    if (text.length() > 0) {
                        text.delete(i - 1, i);
                        KeyboardWindow.this.deleteEncryptedAt(1, i);
                    }
                    activeEditText.setSelection(i - 1);
                }
                else if (function.equals("cancel")) {
                    // cancel, shiftSys and finish all just hide the keyboard, which reports the
                    // field text through plainListener.
                    KeyboardWindow.this.hideKeyboard(activeEditText);
                }
                else if (function.equals("shiftSys")) {
                    KeyboardWindow.this.hideKeyboard(activeEditText);
                }
                else if (function.equals("finish")) {
                    KeyboardWindow.this.hideKeyboard(activeEditText);
                }
            }

            public void sendshift()
            {
            }
        }
        );
    }
    catch (Exception ignored) {
    }
    showing = true;
  }

  private void clearBuffers()
  {
    this.maskBuffer.setLength(0);
    this.plainBuffer.setLength(0);
  }

  //关闭当前输入框的键盘
  public void refresh()
  {
    hideKeyboard(activeEditText);
  }

  /**
   * Both store calls are skipped unless configure turned secure input on with a store.
   */
  private void deleteEncryptedAt(int count, int position)
  {
    if ((!this.safeEnabled) || (this.safeChars == null))
      return;
    this.safeChars.deleteEncryptChars(count, position);
  }

  private void addEncryptedAt(String chars, int position)
  {
    if ((!this.safeEnabled) || (this.safeChars == null))
      return;
    this.safeChars.addEncryptChars(chars, position);
  }

  /**
   * The result can be read once: the store is released and the buffers cleared after encoding, so
   * a second call returns an empty string.
   */
  private String getEncryptedText()
  {
    String str = "";
    if ((!this.safeEnabled) || (this.safeChars == null))
      return str;
    if (TextUtils.isEmpty(this.plainBuffer))
      return str;
    str = this.safeChars.encryptChars(this.context, str);
    this.safeChars.release();
    clearBuffers();
    return str;
  }




}
