/*
 * Holds a 255-byte array with int capacity and usedLength fields and a mode byte.
 */
package com.seltarix.card;

public class SmallBuffer {
    public int capacity;
    public byte[] bytes = new byte[255];
    public int usedLength;
    public byte mode;

}
