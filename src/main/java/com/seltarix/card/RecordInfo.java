/*
 * Plain record of offset, length, count, a kind byte and three strings.
 */
package com.seltarix.card;

public class RecordInfo {
    public int offset;
    public int length;
    public String value;
    public String name;
    public byte kind;
    public String label;
    public int count;
}
