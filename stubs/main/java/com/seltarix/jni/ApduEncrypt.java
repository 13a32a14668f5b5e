/*
 * The one shared instance rebinds to each getInstance caller's application context, and every
 * later session key read uses that context.
 */
package com.seltarix.jni;

import android.content.Context;

import com.seltarix.bluetooth.SessionStore;
import com.seltarix.crypto.TripleDesCipher;

/**
 * STAND-IN for the native APDU cipher library, which is not available here. It holds no native
 * code: it deciphers the Bluetooth key's "01" payloads with the session key stored under
 * "SESSIONKEY" (the inverse of BluetoothTspChannel's encryptCommand step) through
 * TripleDesCipher.
 */
public class ApduEncrypt {

    private static ApduEncrypt instance;

    private Context context;
    private String lastDeciphered;

    public static synchronized ApduEncrypt getInstance(Context context) {
        if (instance == null) {
            instance = new ApduEncrypt();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * True while a session key is stored.
     */
    public boolean isHaveRandom() {
        return !SessionStore.readValue(context, "SESSIONKEY").isEmpty();
    }

    public String getDeciphStr(String hex) {
        lastDeciphered = new TripleDesCipher().tripleDesMac(hex, SessionStore.readValue(context, "SESSIONKEY"), false);
        return lastDeciphered;
    }

    /**
     * Forgets what the last exchange deciphered.
     */
    public void setReset() {
        lastDeciphered = null;
    }
}
