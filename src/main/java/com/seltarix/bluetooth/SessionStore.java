/*
 * Reads and writes string settings by key in one private SharedPreferences file.
 */
package com.seltarix.bluetooth;

import android.content.Context;

import com.seltarix.crypto.AppConfig;

/**
 * Settings kept in the app's SharedPreferences file AppConfig.SESSION_KEY_INFO_FILE.
 */
public class SessionStore {

    /**
     * The stored value, or "" when none is stored.
     */
    public static String readValue(Context context, String key) {
        return context.getSharedPreferences(AppConfig.SESSION_KEY_INFO_FILE, Context.MODE_PRIVATE)
                .getString(key, "");
    }

    public static void writeValue(Context context, String key, String value) {
        // commit writes to storage before returning, blocking the caller; its success flag is
        // dropped.
        context.getSharedPreferences(AppConfig.SESSION_KEY_INFO_FILE, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }
}
