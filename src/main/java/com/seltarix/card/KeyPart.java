/*
 * Holds two public bytes, high and low, both zero by default.
 */
package com.seltarix.card;

public class KeyPart {
    public byte high;
    public byte low;
}
