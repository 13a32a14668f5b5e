/*
 * Holds the keys registered with track and the strings given by setKeys; prepare pairs them by
 * position, each string becoming a key's label and typed value.
 */
package com.symetor.keyboard.widget;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One panel of the keyboard. The tracked keys take the panel's characters back, in order, each
 * time the keyboard is attached.
 */
public class KeyboardPanel extends LinearLayout {

    private final List<KeyboardHost> cacheKeys = new ArrayList<KeyboardHost>();
    private String[] keys = new String[0];

    public KeyboardPanel(Context context) {
        super(context);
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public KeyboardHost track(KeyboardHost host) {
        // Returns the same key, so it can be registered at the point where it is built.
        cacheKeys.add(host);
        return host;
    }

    public List<KeyboardHost> getCacheKeys() {
        return cacheKeys;
    }

    public void prepare() {
        // Stops at the shorter list: extra keys keep their old labels and extra strings go unused.
        for (int i = 0; i < cacheKeys.size() && i < keys.length; i++) {
            cacheKeys.get(i).setLabels(keys[i], keys[i]);
        }
    }
}
