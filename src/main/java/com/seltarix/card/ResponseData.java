/*
 * Holds type, subtype, status and result bytes, int counters and a 32-byte payload array allocated
 * for each instance.
 */
package com.seltarix.card;

public class ResponseData {
    public byte typeByte;
    public byte subtypeByte;
    public byte statusByte;
    public int dataLength;
    public byte[] payload = new byte[32];
    public byte resultByte;
    public int sequence;
    public int flags;
    public int bitCount;
}
