/*
 * Holds two 256-byte arrays, forward and inverse, plus an int count and a short index.
 */
package com.seltarix.card;

public class KeyTable implements CardConstants{
    public byte[] forward = new byte[256];
    public byte[] inverse = new byte[256];
    public int count;
    public short index;
}
