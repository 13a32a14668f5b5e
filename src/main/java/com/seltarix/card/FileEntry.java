/*
 * Holds a type byte, its own ApduState, two long offsets and an Object owner.
 */
package com.seltarix.card;

public class FileEntry {
    public byte entryType;
    public ApduState state = new ApduState();
    public long startOffset;
    public long endOffset;
    public Object owner;
}
