/*
 * Holds a 64-byte array and several byte and short fields, all starting at zero.
 */
package com.seltarix.buffer;

public class ChannelBuffer {
    public byte fieldB;
    public byte fieldC;
    public byte fieldD;
    public short shortE;
    public byte fieldF;
    public byte fieldG;
    public byte fieldH;
    public short shortI;
    public byte fieldJ;
    public byte fieldK;
    public byte[] buffer = new byte[64];

    public ChannelBuffer() {
        int i;
        // After this constructor, all 64 buffer bytes and every field read zero.
        for(i = 0; i < 64; i++)
            buffer[i] = 0;

        fieldK = 0;

    }
}
