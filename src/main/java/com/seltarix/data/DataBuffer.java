package com.seltarix.data;

public class DataBuffer {

    public byte[] buffer = new byte[4096];
    public int offset;
    public int size;
    public int capacity;
    public int mode;
    public long timestamp;
}
