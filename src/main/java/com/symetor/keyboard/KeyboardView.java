/*
 * Builds the keyboard layout: a title bar with a cancel key (code 4) and a finish key (code 66)
 * around a caption, then letter, number and symbol panels stacked below. The panels are stored
 * under the codes 180, 78 and 120, which are also the key codes that switch to them. The static
 * panelMode picks the panel first shown (0 letters, 1 numbers, 2 symbols) and is read only in the
 * constructor, so it must be set before construction. The view registers itself with KeyboardHost
 * as key listener, switches panels on text-less codes and forwards every press to the listener
 * given through setOnKeysListener.
 */
package com.symetor.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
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

  HashMap<Integer, KeyboardPanel> panels = new HashMap<>();

  public KeyboardView(Context context, DisplayMetrics displayMetrics)
  {
    super(context);
    KeyboardHost.setOnKeysListener(this);
    this.displayMetrics = displayMetrics;

    setOrientation(LinearLayout.VERTICAL);

    setBackgroundDrawable(ResourceLoader.loadDrawable("kb_background.9.png"));
    // Spacing scales with density: at density 3.0, margin is 15 px and padding 9 px.
    int margin = (int)(5.0F * this.displayMetrics.density);
    int padding = (int)(3.0F * this.displayMetrics.density);

    LinearLayout titleBar = new LinearLayout(context);
    titleBar.setPadding(padding, padding, padding, padding);
    titleBar.setOrientation(LinearLayout.HORIZONTAL);
    titleBar.setGravity(Gravity.CENTER_VERTICAL);

    if (Build.VERSION.SDK_INT > 10)
      setMotionEventSplittingEnabled(false);
    // Title bar height is 2/25 of the screen height minus the margin, e.g. 2 * 2000 / 25 - 15 =
    // 145 px on a 2000 px screen.
    addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2 * this.displayMetrics.heightPixels / 25 - margin));

    titleBar.addView(new KeyButton(context, "", null, 4, 1.0F, ResourceLoader.loadDrawable("cancel_before.9.png"), ResourceLoader.loadDrawable("cancel_clicked.9.png")));

    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    titleParams.weight = 0.38F;
    titleParams.setMargins(margin * 7, 0, margin * 7, 0);
    TextView title = new TextView(context);
    title.setText("示例科技安全输入");
    title.setTextSize(17.0F);
    title.setTextColor(Color.WHITE);
    title.setGravity(Gravity.CENTER);
    titleBar.addView(title, titleParams);

    titleBar.addView(new KeyButton(context, "", null, 66, 1.0F, ResourceLoader.loadDrawable("finish_before.9.png"), ResourceLoader.loadDrawable("finish_clicked.9.png")));


    this.panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    this.panelParams.leftMargin = padding;
    this.panelParams.rightMargin = padding;
    this.panelParams.bottomMargin = padding;

    LetterKeyboard letterKeyboard = new LetterKeyboard(context);
    addView(letterKeyboard, this.panelParams);
    this.panels.put(180, letterKeyboard);//字母键盘

    NumberKeyboard numberKeyboard = new NumberKeyboard(context);
    addView(numberKeyboard, this.panelParams);
    this.panels.put(78, numberKeyboard); //数字键盘

    SymbolKeyboard symbolKeyboard = new SymbolKeyboard(context);
    addView(symbolKeyboard, this.panelParams);
    this.panels.put(120, symbolKeyboard);//符号键盘



    if (panelMode == 0) {//如果是字母
      letterKeyboard.setVisibility(View.VISIBLE);
      numberKeyboard.setVisibility(View.GONE);
      symbolKeyboard.setVisibility(View.GONE);
    }
    else if (panelMode == 1) {//如果是数字
      letterKeyboard.setVisibility(View.GONE);
      numberKeyboard.setVisibility(View.VISIBLE);
      symbolKeyboard.setVisibility(View.GONE);
    }
    else if (panelMode == 2) {//如果是符号
      letterKeyboard.setVisibility(View.GONE);
      numberKeyboard.setVisibility(View.GONE);
      symbolKeyboard.setVisibility(View.VISIBLE);
    }
  }

  private void showPanel(int panelId)
  {
    switch (panelId)
    {
    case 180:
    case 78:
    case 120:
      Iterator<Integer> iterator = this.panels.keySet().iterator();
      // The do-while needs a non-empty map, which holds because the constructor always adds three
      // panels.
      do
      {
        int i = iterator.next();
       this.panels.get(i).setVisibility(i == panelId ? View.VISIBLE : View.GONE);
      }while (iterator.hasNext());

      break;
    }
  }

  @Override
  public boolean onKeyPressed(KeyboardHost host, int code, String text)
  {
    // Only text-less presses can switch panels; showPanel ignores codes other than 180, 78 and
    // 120, such as cancel or delete.
    if (text == null)
      showPanel(code);
    // Throws if setOnKeysListener was never called; the press is always forwarded, and false is
    // returned whatever the listener reports.
    this.keyListener.onKeyPressed(host, code, text);
    return false;
  }

  protected void onAttachedToWindow()
  {
    // Hidden panels are prepared as well, so switching later needs no setup.
    for (Integer key : this.panels.keySet())
      this.panels.get(key).prepare();
    super.onAttachedToWindow();
  }

  public void setOnKeysListener(KeyListener listener)
  {
    this.keyListener = listener;
  }
}
