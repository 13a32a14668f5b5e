/*
 * Holds counters, timing longs, flags and byte arrays; the constructor allocates mac and iv at 16
 * bytes each and inputBuffer at 512.
 */
package com.seltarix.card;

public class StateBlock {
    public int chainLength;
    public int position;
    public boolean isLocked;
    public boolean isOpen;
    public int counter;
    public long startTime;
    public long endTime;
    public int roundIndex;
    public int roundCount;
    public long seed;
    public boolean isReady;
    public boolean isDone;
    public long lastOffset;
    public long lastLength;
    public byte errorCode;
    public int flagF;
    /**
     * workKey is not allocated by the constructor and stays null until assigned.
     */
    public byte[] workKey;
    public int blockSize;
    public byte[] inputBuffer;
    public byte[] mac;
    public byte[] iv;

    public StateBlock() {
        mac = new byte[16];
        iv = new byte[16];
        inputBuffer = new byte[512];

    }
}
