/*
 * A KeyboardHost subtype that adds nothing: both constructors pass straight through, the longer
 * one also setting the normal and pressed background images.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class CharKey extends KeyboardHost {

    public CharKey(Context context, String text, String value, int code, float weight) {
        super(context, text, value, code, weight);
    }

    public CharKey(Context context, String text, String value, int code, float weight,
              Drawable normal, Drawable pressed) {
        super(context, text, value, code, weight, normal, pressed);
    }
}
