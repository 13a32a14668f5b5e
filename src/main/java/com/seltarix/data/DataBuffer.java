/*
 * Mutable record pairing a fixed 4096-byte array with offset, size, capacity, mode and timestamp
 * fields.
 */
package com.seltarix.data;

public class DataBuffer {

    public byte[] buffer = new byte[4096];
    public int offset;
    // The transports' reader threads set these last, once a reply is complete.
    public volatile int size;
    public volatile int capacity;
    public int mode;
    public long timestamp;
}
