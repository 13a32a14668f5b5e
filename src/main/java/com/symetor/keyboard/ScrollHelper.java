/*
 * Scrolls an Activity's content view up so a tapped field stays above a keyboard taking 2/5 of the
 * screen, and scrolls it back later. init must run first to set keyboardHeight and a 10 dp
 * padding. scrollIntoView and restoreScroll are paired through the shared offset and scrolled
 * flag, so a second scrollIntoView before restoreScroll does nothing.
 */
package com.symetor.keyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class ScrollHelper
{
    private static Handler handler = null;
    private static DisplayMetrics metrics = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static int keyboardHeight = 0;//键盘高度
    private static int lastHeight = 0;
    public static int offset = 0;//偏移高度,滚动条要移动的高度
    private static boolean scrolled = false;
    private static long delayMillis = 200L;
    private static int scrollPadding = 0;//滚动条要移动的高度后再留出的高度

    //键盘高度宽度初始化
    public static void init(Context context)
    {
        metrics = new DisplayMetrics();
        metrics = context.getApplicationContext().getResources().getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        keyboardHeight = (2 * metrics.heightPixels / 5);
        // Padding of 10 dp, e.g. 30 px at density 3.0, is added to upward scrolls and taken back
        // on the return.
        scrollPadding = (int) (metrics.density * 10);

    }

    //获取view距内容区顶端距离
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

    //计算滚动条移动距离
    private static int computeScrollOffset(EditText editText)
    {
        int contentHeight = ((ViewGroup)((Activity)editText.getContext()).getWindow().getDecorView().findViewById(android.R.id.content)).getHeight();
        int spaceBelow = contentHeight - (editText.getHeight() + getViewOffset(editText));
        // A positive result means the keyboard would cover the field: with an 800 px keyboard and
        // 300 px below the field it scrolls 500 px.
        return keyboardHeight - spaceBelow;
    }

    //向上滚动内容
    private static void scrollWindow(View view, int distance)
    {
        ((Activity)view.getContext()).getWindow().getDecorView().findViewById(android.R.id.content).scrollBy(0, (distance > 0) ? distance + scrollPadding : distance);
    }

    //滚回内容
    private static void scrollContent(View view, int distance)
    {
        ((Activity)view.getContext()).getWindow().getDecorView().findViewById(android.R.id.content).scrollBy(0, (distance <= 0) ? -distance : -distance - scrollPadding);
    }

    //点击输入框后，滚动至此输入框出现
    public static void scrollIntoView(EditText editText)
    {
        if (!scrolled)
        {
            offset = computeScrollOffset(editText);
            // Clamped so a field that is already clear causes no scroll, yet scrolled is still set
            // and restoreScroll then runs with offset 0.
            offset = offset < 0 ? 0 : offset;
            scrollWindow(editText, offset);
            scrolled = true;
        }
    }

    //关闭键盘后恢复往顶部移动的输入框位置
    public static void restoreScroll(EditText editText)
    {
        if (scrolled) {
            // Undoes exactly what scrollIntoView applied, padding included, by scrolling -(offset
            // + scrollPadding).
            scrollContent(editText, offset);
            scrolled = false;
            offset = 0;
        }
    }
}
