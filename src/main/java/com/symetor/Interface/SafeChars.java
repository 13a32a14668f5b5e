package com.symetor.Interface;

import android.content.Context;

import com.symetor.keyboard.codec.ByteCodec;
import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.TripleDesCipher;

import java.security.SecureRandom;
import java.util.Arrays;

public class SafeChars implements ISafeChars
{
  public static int maxlen = 20;

  private static boolean initialized = false;

  private static boolean ready = true;

  int blockSize = 8;

  int length = 0;

  byte[] charBuffer = new byte[maxlen];

  byte[] encryptedChars = new byte[maxlen * this.blockSize];

  private byte[] randomKey = new byte[8];

  public SafeChars()
  {
    this.randomKey = createRandom(this.encryptedChars.length);
  }

  public byte[] createRandom(int paramInt)
  {
    byte[] arrayOfByte = new byte[paramInt];
    new SecureRandom().nextBytes(arrayOfByte);
    return arrayOfByte;
  }

  public void addEncryptChars(String paramString, int paramInt)
  {
    byte[] arrayOfByte = paramString.getBytes();
    if (arrayOfByte.length < 1)
      return;
    this.encryptedChars[paramInt] = (byte)(byte)(arrayOfByte[0] ^ this.randomKey[paramInt]);
    this.length += 1;
  }

  public void deleteEncryptChars(int paramInt1, int paramInt2)
  {
    if ((this.length <= 0) || (paramInt2 <= 0))
      return;

    this.encryptedChars[paramInt2] = ((byte)0);
    this.length -= paramInt1;
  }

  public String encryptChars(Context paramContext, String paramString)
  {
    return new TripleDesCipher().tripleDesMac(decryptBuffer(), "00000000000000000000000000000000", true);
  }

  public byte[] decrypte()
  {
    byte[] arrayOfByte = new byte[4];

    return arrayOfByte;
  }

  private String decryptBuffer()
  {
    String str = getPlainChars();
    return HexUtil.asciiToHex(str);
  }

  public String getPlainChars()
  {
    byte[] arrayOfByte = new byte[this.length];
    for (int i = 0; i < this.length; i++)
    {
      int j = this.encryptedChars[i];
      arrayOfByte[i] = (byte)(j ^ this.randomKey[i]);
    }
    return ByteCodec.toText(ByteCodec.fromBytes(arrayOfByte));
  }

  public void release()
  {
    Arrays.fill(this.encryptedChars, (byte)0);
    this.length = 0;
  }
}
