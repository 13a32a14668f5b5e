/*
 * Integer constants that are powers of two, from 64 up to 524288.
 */
package com.seltarix.crypto;

public interface SizeFlags {

    int FLAG_64 = 64;
    int FLAG_128 = 128;
    int FLAG_4K = 4096;
    int FLAG_64K = 65536;
    int FLAG_128K = 131072;
    int FLAG_256K = 262144;
    int FLAG_256 = 256;
    int FLAG_512K = 524288;
}
