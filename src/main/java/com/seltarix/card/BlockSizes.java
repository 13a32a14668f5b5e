/*
 * Declares int constants 64, 128, 256 and 4096, plus byte constants 0 and 1.
 */
package com.seltarix.card;

public interface BlockSizes {

    int BLOCK_1 = 0x40;
    int BLOCK_2 = 0x80;
    int BLOCK_3 = 256;
    int BLOCK_4 = 0x1000;
    byte BLOCK_5 = (byte)0x00;
    byte BLOCK_6 = (byte)0x01;
}
