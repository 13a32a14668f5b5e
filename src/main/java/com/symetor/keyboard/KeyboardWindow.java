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
  public static int keyboardHeight = 0;//键盘高度
  static int keyboardWidth = 0;//键盘宽度
  private static int lastHeight = 0;
  public static int offset = 0;//偏移高度
  private static long delayMillis = 200L;
  private static int scrollPadding = 0;//输入框距离滚动需要的高度
  private int unusedIndex;

  //键盘是否正在显示
  private static boolean showing = false;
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

  private View.OnTouchListener touchListener = new View.OnTouchListener()
  {
    public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
    {
      EditText editText = (EditText)paramView;
      KeyboardWindow.this.disableSoftInput(editText);
      editText.setCursorVisible(true);
      editText.requestFocus();


      int i = editText.getText().length();
      if (i >= 0) {
          editText.setSelection(i);
      }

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
    public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
    {
        if ((paramInt == 4) && (popup != null) && (popup.isShowing()))
        {
            hideKeyboard((EditText)paramView);
            Logger.logError("onKeyBack返回键盘");
            return true;
        }

        return false;
    }
  };


  public KeyboardWindow(Context paramContext)
  {
    this.plainBuffer = new StringBuffer("");
    context = paramContext.getApplicationContext();

    if (keyHandler == null)
    {
        Logger.logError("----new keyboardwindow");
        initKeyboard(paramContext);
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

  public void setPanelMode(int paramInt)
  {
    KeyboardView.panelMode = paramInt;
  }

  private void setKeyMode(int paramInt)
  {
    keyHandler.setKeyboardState(paramInt);
  }

  private String getPlainText()
  {
    return this.plainText;
  }

  private View.OnFocusChangeListener wrapFocusListener(EditText paramEditText)
  {
    final EditText editText = paramEditText;
    final View.OnFocusChangeListener localObject = editText.getOnFocusChangeListener();
   return localObject == null ? this.focusListener : new View.OnFocusChangeListener()
    {
      public void onFocusChange(View paramView, boolean paramBoolean)
      {
        localObject.onFocusChange(paramView, paramBoolean);
        if (!paramBoolean)
          hideKeyboard((EditText) paramView);
        else
          showKeyboard((EditText) paramView);
      }
    };
  }

  //键盘界面初始化操作
  private void initKeyboard(Context paramContext)
  {

    this.metrics = new DisplayMetrics();
    this.metrics = paramContext.getApplicationContext().getResources().getDisplayMetrics();
    this.keyboardWidth = this.metrics.widthPixels;
    this.keyboardHeight = (2 * this.metrics.heightPixels / 5);
    this.keyboardPanel = new KeyboardView(this.context, this.metrics);
    this.keyboardPanel.setOnKeysListener(new KeyHandler());
    Logger.logError("initView初始化键盘");
  }



  //创建popup
  private PopupWindow createPopup()
  {
    return new PopupWindow(this.keyboardPanel, this.keyboardWidth, this.keyboardHeight);
  }

  private void resetInputType(EditText paramEditText)
  {
    int i = paramEditText.getInputType();
    paramEditText.setInputType(0);
    paramEditText.setInputType(i);
  }


  //关闭键盘，滚回原来位置，输出输入框文本
  public void hideKeyboard(EditText paramEditText)
  {

    if ((popup != null) && (popup.isShowing()))
    {
        Logger.logError("dimiss关闭键盘");
        scrollContent(paramEditText, offset);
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
  public void bindEditText(EditText paramEditText, SafePlain paramSafePlain)
  {
    this.plainListener = paramSafePlain;
    Logger.logError("EditText绑定输入框");
    bindListeners(paramEditText);
  }
  private void bindListeners(EditText editText)
  {
    editText.setOnFocusChangeListener(wrapFocusListener(editText));
    editText.setOnTouchListener(this.touchListener);
    editText.setOnKeyListener(this.keyListener);
  }


  public void setReady(boolean paramBoolean)
  {
    this.enabled = paramBoolean;
  }

  public void configure(boolean paramBoolean, ISafeChars paramISafeChars)
  {
    this.safeEnabled = paramBoolean;
    if (paramISafeChars != null)
      this.safeChars = paramISafeChars;
    this.enabled = paramBoolean;
  }

  private void hideSoftInput(EditText paramEditText)
  {
    InputMethodManager localInputMethodManager = (InputMethodManager)this.context.getSystemService("input_method");
    localInputMethodManager.hideSoftInputFromWindow(paramEditText.getWindowToken(), 0);
  }

  private void disableSoftInput(EditText paramEditText)
  {
    Context localContext = paramEditText.getContext();
    if ((localContext instanceof Activity)) {
      Activity localActivity = (Activity)localContext;
      if (localActivity.isChild())
      {
        while (localActivity.isChild())
          localActivity = localActivity.getParent();
        localContext = localActivity;
      }
    }
    ((InputMethodManager)localContext.getSystemService("input_method")).hideSoftInputFromWindow(paramEditText.getWindowToken(), 0);

    if (Build.VERSION.SDK_INT > 10) {
      try {
        Method localMethod2 = EditText.class.getMethod("setSoftInputShownOnFocus", new Class[] { Boolean.TYPE });
        localMethod2.setAccessible(true);
        localMethod2.invoke(paramEditText, new Object[] { Boolean.valueOf(false) });
      }
      catch (Exception localException1)
      {
      }
      try {
        Method localMethod1 = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { Boolean.TYPE });
        localMethod1.setAccessible(true);
        localMethod1.invoke(paramEditText, new Object[] { Boolean.valueOf(false) });
      }
      catch (Exception localException2)
      {
      }
    }
  }

  private void showSoftInput(EditText paramEditText)
  {
    InputMethodManager localInputMethodManager = (InputMethodManager)this.context.getSystemService("input_method");
    localInputMethodManager.showSoftInput(paramEditText, 2);
    hideKeyboard(paramEditText);
  }

  private static int getViewOffset(View paramView)
  {
    View localView = ((ViewGroup)((Activity)paramView.getContext()).getWindow().getDecorView().findViewById(16908290)).getChildAt(0);
    int i = getScreenY(localView);
    int j = getScreenY(paramView);
    return j - i;
  }
  private static int getScreenY(View paramView)
  {
    int[] arrayOfInt = new int[2];
    paramView.getLocationOnScreen(arrayOfInt);
    return arrayOfInt[1];
  }

  private static int computeScrollOffset(EditText paramEditText)
  {
    int j = ((ViewGroup)((Activity)paramEditText.getContext()).getWindow().getDecorView().findViewById(16908290)).getHeight() - (paramEditText.getHeight() + getViewOffset(paramEditText));
    return keyboardHeight - j;
  }

  //滚动界面,paramInt为距离顶部的高度
  private static void scrollWindow(View paramView, int paramInt)
  {
    ((Activity)paramView.getContext()).getWindow().getDecorView().findViewById(16908290).scrollBy(0, (paramInt > 0) ? paramInt + scrollPadding : paramInt);
  }

  //滚动内容,-paramInt为距离底部的高度
  static void scrollContent(View paramView, int paramInt)
  {
        ((Activity)paramView.getContext()).getWindow().getDecorView().findViewById(16908290).scrollBy(0, (paramInt <= 0) ? -paramInt : -paramInt - scrollPadding);
  }

  private static void clearActiveEditText()
  {
      activeEditText = null;
  }

  private void resetEditText(EditText paramEditText)
  {
    clearBuffers();
    if (TextUtils.isEmpty(paramEditText.getText()))
      this.plainText = "";
    paramEditText.setText("");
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

    if ((this.showing) && (popup != null)) {
        Logger.logError("在打开键盘前先关闭键盘");
        popup.dismiss();
    }

    if (popup == null)
      popup = createPopup();

    offset = computeScrollOffset(editText);
    offset = offset < 0 ? 0 : offset;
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
        keyHandler.setCallback(new SendMessageCallBack()
        {
            public void sendText(String paramAnonymousString)
            {
                if (activeEditText != null) {
                    int i = activeEditText.getSelectionEnd();
                    if ((-1 != i) && ((maxLength <= 0) || (i != maxLength))) {
                        activeEditText.getText().insert(i, ".");
                        KeyboardWindow.this.addEncryptedAt(paramAnonymousString, i);
                        activeEditText.setSelection(activeEditText.getSelectionEnd());
                    }
                }
            }

            public void sendFun(String paramAnonymousString)
            {
                if (paramAnonymousString.equals("delete")) {
                    int i = activeEditText.getSelectionEnd();

                    if ((-1 == i) || (i == 0))
                        return;
                    Editable localEditable = activeEditText.getText();
                    if (localEditable.length() > 0) {
                        localEditable.delete(i - 1, i);
                        KeyboardWindow.this.deleteEncryptedAt(1, i);
                    }
                    activeEditText.setSelection(i - 1);
                }
                else if (paramAnonymousString.equals("cancel")) {
                    KeyboardWindow.this.hideKeyboard(activeEditText);
                }
                else if (paramAnonymousString.equals("shiftSys")) {
                    KeyboardWindow.this.hideKeyboard(activeEditText);
                }
                else if (paramAnonymousString.equals("finish")) {
                    KeyboardWindow.this.hideKeyboard(activeEditText);
                }
            }

            public void sendshift()
            {
            }
        }
        );
    }
    catch (Exception localException) {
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

  private void deleteEncryptedAt(int paramInt1, int paramInt2)
  {
    if ((!this.safeEnabled) || (this.safeChars == null))
      return;
    this.safeChars.deleteEncryptChars(paramInt1, paramInt2);
  }

  private void addEncryptedAt(String paramString, int paramInt)
  {
    if ((!this.safeEnabled) || (this.safeChars == null))
      return;
    this.safeChars.addEncryptChars(paramString, paramInt);
  }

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
