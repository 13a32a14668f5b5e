/*
 * A KeyboardHost subtype whose constructors pass straight through and whose only addition is
 * keyboardState, a static int shared by every instance rather than held per key; reset sets it
 * back to 0 for the whole process.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A character key. keyboardState is the keyboard's mode, set through KeyHandler and put back to 0
 * when the keyboard is hidden.
 */
public class KeyboardController extends KeyboardHost {

    public static int keyboardState = 0;

    public KeyboardController(Context context, String text, String value, int code, float weight) {
        super(context, text, value, code, weight);
    }

    public KeyboardController(Context context, String text, String value, int code, float weight,
                              Drawable normal, Drawable pressed) {
        super(context, text, value, code, weight, normal, pressed);
    }

    public static void reset() {
        keyboardState = 0;
    }
}
