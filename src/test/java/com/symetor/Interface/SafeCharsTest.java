/*
 * Drives SafeChars through typing, deletion, encryption and release, reading the typed text back
 * through getPlainChars.
 */
package com.symetor.Interface;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.seltarix.crypto.TripleDesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafeCharsTest {

    @Test
    public void keepsTypedCharactersUntilReleased() {
        Context context = RuntimeEnvironment.getApplication();
        ISafeChars chars = new SafeChars();
        chars.addEncryptChars("p", 0);
        chars.addEncryptChars("w", 1);
        chars.addEncryptChars("9", 2);
        assertEquals("pw9", ((SafeChars) chars).getPlainChars());
        // With three characters at slots 0 to 2, this call removes the last one.
        chars.deleteEncryptChars(1, 3);
        assertEquals("pw", ((SafeChars) chars).getPlainChars());

        // The typed characters, padded with 80, under 3DES with the zero key; released, none.
        String zeroKey = "00".repeat(16);
        assertEquals("7077800000000000",
                new TripleDesCipher().tripleDesMac(chars.encryptChars(context, ""), zeroKey, false));
        chars.release();
        assertEquals("", ((SafeChars) chars).getPlainChars());
        // After release the encryption has nothing left to cover and returns an empty string.
        assertEquals("", chars.encryptChars(context, ""));

        // The keyboard takes more than 16 characters: each slot has its own key byte.
        for (int i = 0; i < 17; i++) {
            // Slots 0 to 16 get the digits i % 10, so slot 16 holds 6.
            chars.addEncryptChars(Integer.toString(i % 10), i);
        }
        assertEquals("01234567890123456", ((SafeChars) chars).getPlainChars());
    }
}
