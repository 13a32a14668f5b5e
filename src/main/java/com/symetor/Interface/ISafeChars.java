/*
 * Contract for a per-position character store: add or delete characters, produce an encoded
 * string, then release.
 */
package com.symetor.Interface;

import android.content.Context;

public interface ISafeChars
{
    public String encryptChars(Context context, String text);

    public void addEncryptChars(String chars, int position);

    public void deleteEncryptChars(int count, int position);

    public void release();
}
