/*
 * A KeyboardHost subtype that only forwards its constructors; it is the single key type that
 * KeyGroup.addRow takes directly, as one equal-height row of a column.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class KeyButton extends KeyboardHost {

    public KeyButton(Context context, String text, String value, int code, float weight) {
        super(context, text, value, code, weight);
    }

    public KeyButton(Context context, String text, String value, int code, float weight,
              Drawable normal, Drawable pressed) {
        super(context, text, value, code, weight, normal, pressed);
    }
}
