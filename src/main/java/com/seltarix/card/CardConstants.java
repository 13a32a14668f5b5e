/*
 * Gathers the constants of TagBytes, ModeFlags, BlockSizes and ProtocolCodes through interface
 * inheritance and adds its own int constants, so an implementing class such as KeyTable reaches
 * all of them unqualified.
 */
package com.seltarix.card;

public interface CardConstants extends TagBytes, ModeFlags, BlockSizes, ProtocolCodes {

    int CARD_1 = 0x10000003;
    int CARD_2 = 0x10000004;

    int CARD_3 = 0x10000005;

    int CARD_4 = 0x1000000C;
    int CARD_5 = 0x1000000D;

    int CARD_6 = 0x00000001;
    int CARD_7 = 0;
    int CARD_8 = 1;
    int CARD_9 = 0;

    int CARD_10 = 500;
    int CARD_11 = 1024;
    int CARD_12 = 0x1000000E;
    /**
     * CARD_13 = 0x01C9C380 is 30,000,000 in decimal.
     */
    int CARD_13 = 0x01C9C380;

    int CARD_14 = 0x000000EB;
    int CARD_15 = 0x000000FF;
    int CARD_16 = 0x000000E4;

    int CARD_17 = 0x0000800;

    int CARD_18 = 0x00100;

    int CARD_19 = 0x0400;

    int CARD_20 = 0x00000080;

    int CARD_21 = 64;
    int CARD_22 = 0x8000000E;
    int CARD_23 = 0x8000000F;

    int CARD_24 = 0x00000010;
    int CARD_25 = 76;

    int CARD_26 = 0x00000040;

    int CARD_27 = 8;

    int CARD_28 = 0x00000002;
    int CARD_29 = 0xF8;
    /**
     * CARD_30 and CARD_31 both equal 0x400, which is 1024, the same value as CARD_11.
     */
    int CARD_30 = 0x00000400;

    int CARD_31 = 0x00000400;

    int CARD_32 = 0x00;

    int CARD_33 = 0x10000001;
    int CARD_34 = 0x10000002;
}
