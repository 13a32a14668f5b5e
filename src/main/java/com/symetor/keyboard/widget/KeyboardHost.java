/*
 * Each key is a TextView that handles its own taps: onClick sends a tap to the key's private
 * listener if one is set, otherwise to the static KeyListener with the key's code and current
 * value. The label and typed value change together through setLabels, while code and weight are
 * fixed at construction; KeyRow reads the weight for layout.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * One key: its label, the value it types and its key code. A tap goes to the key's own click
 * listener where one is set, otherwise to the listener shared by every key.
 */
public class KeyboardHost extends TextView implements View.OnClickListener {

    /**
     * Static, so one listener serves every key in the process, and the last call to
     * setOnKeysListener replaces it for all of them.
     */
    private static KeyListener keysListener;

    private final int code;
    private final float weight;
    private String value;
    private OnClickListener privateListener;

    public KeyboardHost(Context context, String text, String value, int code, float weight) {
        super(context);
        this.code = code;
        this.weight = weight;
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setLabels(text, value);
        setOnClickListener(this);
    }

    public KeyboardHost(Context context, String text, String value, int code, float weight,
                        Drawable normal, Drawable pressed) {
        this(context, text, value, code, weight);
        setImages(normal, pressed);
    }

    public static void setOnKeysListener(KeyListener listener) {
        keysListener = listener;
    }

    public String getValue() {
        return value;
    }

    public float getWeight() {
        return weight;
    }

    public void setLabels(String text, String value) {
        setText(text);
        this.value = value;
    }

    /**
     * Images by their names in the library's jar.
     */
    public void setImages(String normalName, String pressedName) {
        setImages(ResourceLoader.loadDrawable(normalName), ResourceLoader.loadDrawable(pressedName));
    }

    private void setImages(Drawable normal, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the pressed image must be added before the normal one.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[0], normal);
        setBackgroundDrawable(states);
    }

    public void setPrivateOnClickListener(OnClickListener listener) {
        privateListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (privateListener != null) {
            // The private listener replaces the shared one; the shared listener is not told of the
            // tap.
            privateListener.onClick(this);
        } else if (keysListener != null) {
            keysListener.onKeyPressed(this, code, value);
        }
    }
}
