/*
 * A horizontal LinearLayout that takes keys and key groups in the order they are added, always
 * between the optional end spaces.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

/**
 * A horizontal row of keys and key groups, each as wide as its weight; a side weight leaves that
 * much space at both ends. The side spaces take no height of their own, so each row is as high as
 * its keys.
 */
public class KeyRow extends LinearLayout {

    private final boolean sideSpace;

    public KeyRow(Context context) {
        this(context, 0f);
    }

    public KeyRow(Context context, float sideWeight) {
        super(context);
        setOrientation(HORIZONTAL);
        sideSpace = sideWeight > 0f;
        if (sideSpace) {
            // With side weight 0.5 and two keys of weight 1, the weights sum to 3, so each end
            // space takes a sixth of the width.
            addView(new Space(context), new LayoutParams(0, LayoutParams.MATCH_PARENT, sideWeight));
            addView(new Space(context), new LayoutParams(0, LayoutParams.MATCH_PARENT, sideWeight));
        }
    }

    public void addKey(KeyboardHost key) {
        add(key, key.getWeight());
    }

    public void addKey(KeyGroup group) {
        add(group, group.getWeight());
    }

    private void add(View view, float weight) {
        // When end spaces exist, inserting at childCount - 1 keeps the trailing space last: after
        // two keys, the children are space, key, key, space.
        addView(view, sideSpace ? getChildCount() - 1 : getChildCount(),
                new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
    }
}
