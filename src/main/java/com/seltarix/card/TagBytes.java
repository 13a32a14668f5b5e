/*
 * Declares six byte constants, TAG_1 to TAG_6, counting 0 to 5.
 */
package com.seltarix.card;

public interface TagBytes {

    byte TAG_1 = 0;
    byte TAG_2 = 1;
    byte TAG_3 = 2;
    byte TAG_4 = 3;
    byte TAG_5 = 4;
    byte TAG_6 = 5;
}
