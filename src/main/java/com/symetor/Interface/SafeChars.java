/*
 * Keeps typed characters XOR-masked with a random per-position key made once in the constructor,
 * so the buffer never holds plain bytes. addEncryptChars masks the first byte of its input at the
 * given position and counts it. getPlainChars unmasks positions 0 to length-1 and turns them into
 * text through ByteCodec, and encryptChars hex-encodes that text and passes it to
 * TripleDesCipher.tripleDesMac. release zeroes the masked buffer and the count but keeps the key,
 * so one instance serves repeated input sessions.
 */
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
    // Replaces the initial 8-byte key with one key byte per slot of encryptedChars, 20 * 8 = 160
    // in all.
    this.randomKey = createRandom(this.encryptedChars.length);
  }

  public byte[] createRandom(int length)
  {
    byte[] random = new byte[length];
    new SecureRandom().nextBytes(random);
    return random;
  }

  public void addEncryptChars(String chars, int position)
  {
    byte[] bytes = chars.getBytes();
    if (bytes.length < 1)
      return;
    this.encryptedChars[position] = (byte)(bytes[0] ^ this.randomKey[position]);
    this.length += 1;
  }

  public void deleteEncryptChars(int count, int position)
  {
    if ((this.length <= 0) || (position <= 0))
      return;

    this.encryptedChars[position] = 0;
    this.length -= count;
  }

  public String encryptChars(Context context, String text)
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
    return HexUtil.asciiToHex(getPlainChars());
  }

  public String getPlainChars()
  {
    byte[] plain = new byte[this.length];
    for (int i = 0; i < this.length; i++)
    {
      plain[i] = (byte)(this.encryptedChars[i] ^ this.randomKey[i]);
    }
    return ByteCodec.toText(ByteCodec.fromBytes(plain));
  }

  public void release()
  {
    Arrays.fill(this.encryptedChars, (byte)0);
    this.length = 0;
  }
}
