package com.symetor.Interface;

import android.content.Context;

public interface ISafeChars
{
    public String encryptChars(Context paramContext, String paramString);

    public void addEncryptChars(String paramString, int paramInt);

    public void deleteEncryptChars(int paramInt1, int paramInt2);

    public void release();
}
