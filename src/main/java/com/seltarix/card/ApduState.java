/*
 * Bundles one StateBlock, one SmallBuffer and one KeyTable, each created new by the constructor
 * for every instance.
 */
package com.seltarix.card;

public class ApduState {
    public StateBlock block;
    public SmallBuffer buffer;
    public KeyTable keyTable;

    public ApduState() {
        block = new StateBlock();
        buffer = new SmallBuffer();
        keyTable = new KeyTable();
    }
}
