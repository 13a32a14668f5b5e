/*
 * Declares two byte constants, MODE_1 = 0 and MODE_2 = 1.
 */
package com.seltarix.card;

public interface ModeFlags {
    byte MODE_1 = (byte)0x00;
    byte MODE_2 = (byte)0x01;
}
