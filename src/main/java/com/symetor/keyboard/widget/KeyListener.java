/*
 * Installed once for all keys through KeyboardHost.setOnKeysListener; onClick ignores the returned
 * boolean.
 */
package com.symetor.keyboard.widget;

/**
 * Receives every key tap: the key, its code and its value (null for a function key).
 */
public interface KeyListener {

    boolean onKeyPressed(KeyboardHost host, int code, String value);
}
