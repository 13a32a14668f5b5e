/*
 * A vertical LinearLayout that stacks single keys and whole rows; KeyRow reads its weight to size
 * it among the keys of a row.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of keys and rows of equal height, laid out in its row by its weight.
 */
public class KeyGroup extends LinearLayout {

    private final float weight;

    public KeyGroup(Context context, float weight) {
        super(context);
        this.weight = weight;
        setOrientation(VERTICAL);
    }

    public float getWeight() {
        return weight;
    }

    public void addRow(KeyButton key) {
        add(key);
    }

    public void addRow(KeyRow row) {
        add(row);
    }

    private void add(View view) {
        // Zero height with weight 1 gives every child the same share of the column's height,
        // whatever its content.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }
}
