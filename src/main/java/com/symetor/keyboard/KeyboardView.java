package com.symetor.keyboard;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.keyboard.widget.KeyButton;
import com.symetor.keyboard.widget.KeyboardHost;
import com.symetor.keyboard.widget.KeyboardPanel;
import com.symetor.keyboard.widget.KeyListener;
import com.symetor.keyboard.widget.ResourceLoader;
import com.symetor.keyboard2.LetterKeyboard;
import com.symetor.keyboard2.NumberKeyboard;
import com.symetor.keyboard2.SymbolKeyboard;

import java.util.HashMap;
import java.util.Iterator;

public class KeyboardView extends LinearLayout implements KeyListener
{
  public static int panelMode = 1;

  private KeyListener keyListener;

  private LinearLayout.LayoutParams panelParams;

  private DisplayMetrics displayMetrics;

  HashMap<Integer, KeyboardPanel> panels = new HashMap();

  public KeyboardView(Context paramContext, DisplayMetrics paramDisplayMetrics)
  {
    super(paramContext);
    KeyboardHost.setOnKeysListener(this);
    this.displayMetrics = paramDisplayMetrics;

    setOrientation(1);

    setBackgroundDrawable(ResourceLoader.loadDrawable("kb_background.9.png"));
    int i = (int)(5.0F * this.displayMetrics.density);
    int j = (int)(3.0F * this.displayMetrics.density);

    LinearLayout localLinearLayout = new LinearLayout(paramContext);
    localLinearLayout.setPadding(j, j, j, j);
    localLinearLayout.setOrientation(0);
    localLinearLayout.setGravity(16);

    if (Build.VERSION.SDK_INT > 10)
      setMotionEventSplittingEnabled(false);
    addView(localLinearLayout, new LinearLayout.LayoutParams(-1, 2 * this.displayMetrics.heightPixels / 25 - i));

    localLinearLayout.addView(new KeyButton(paramContext, "", null, 4, 1.0F, ResourceLoader.loadDrawable("cancel_before.9.png"), ResourceLoader.loadDrawable("cancel_clicked.9.png")));

    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -1);
    localLayoutParams.weight = 0.38F;
    localLayoutParams.setMargins(i * 7, 0, i * 7, 0);
    TextView localTextView = new TextView(paramContext);
    localTextView.setText("示例科技安全输入");
    localTextView.setTextSize(17.0F);
    localTextView.setTextColor(-1);
    localTextView.setGravity(17);
    localLinearLayout.addView(localTextView, localLayoutParams);

    localLayoutParams = new LinearLayout.LayoutParams(-2, -2);

    localLayoutParams.width = 1;

    localLinearLayout.addView(new KeyButton(paramContext, "", null, 66, 1.0F, ResourceLoader.loadDrawable("finish_before.9.png"), ResourceLoader.loadDrawable("finish_clicked.9.png")));


    this.panelParams = new LinearLayout.LayoutParams(-1, -1);
    this.panelParams.leftMargin = j;
    this.panelParams.rightMargin = j;
    this.panelParams.bottomMargin = j;

    LetterKeyboard linearLayout = new LetterKeyboard(paramContext);
    addView(linearLayout, this.panelParams);
    this.panels.put(180, linearLayout);//字母键盘

    NumberKeyboard localNumberKeyboard = new NumberKeyboard(paramContext);
    addView(localNumberKeyboard, this.panelParams);
    this.panels.put(78, localNumberKeyboard); //数字键盘

    SymbolKeyboard symbolKeyboard = new SymbolKeyboard(paramContext);
    addView(symbolKeyboard, this.panelParams);
    this.panels.put(120, symbolKeyboard);//符号键盘



    if (panelMode == 0) {//如果是字母
      linearLayout.setVisibility(0);
      localNumberKeyboard.setVisibility(8);
      symbolKeyboard.setVisibility(8);
    }
    else if (panelMode == 1) {//如果是数字
      linearLayout.setVisibility(8);
      localNumberKeyboard.setVisibility(0);
      symbolKeyboard.setVisibility(8);
    }
    else if (panelMode == 2) {//如果是符号
      linearLayout.setVisibility(8);
      localNumberKeyboard.setVisibility(8);
      symbolKeyboard.setVisibility(0);
    }
  }

  private void showPanel(int paramInt)
  {
    switch (paramInt)
    {
    case 180:
    case 78:
    case 120:
      Iterator localIterator = this.panels.keySet().iterator();
      do
      {
        int i = ((Integer)localIterator.next()).intValue();
       this.panels.get(Integer.valueOf(i)).setVisibility(i == paramInt ? 0 : 8);
      }while (localIterator.hasNext());

      break;
    }
  }

  @Override
  public boolean onKeyPressed(KeyboardHost paramKeyboardHost, int paramInt, String paramString)
  {
    if (paramString == null)
      showPanel(paramInt);
    this.keyListener.onKeyPressed(paramKeyboardHost, paramInt, paramString);
    return false;
  }

  protected void onAttachedToWindow()
  {
    for (Integer key : this.panels.keySet())
      this.panels.get(key).prepare();
    super.onAttachedToWindow();
  }

  public void setOnKeysListener(KeyListener paramKeyListener)
  {
    this.keyListener = paramKeyListener;
  }
}
