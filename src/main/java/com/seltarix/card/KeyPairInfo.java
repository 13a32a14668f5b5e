/*
 * Holds two KeyPart byte pairs, created by the constructor, and three strings that stay null until
 * assigned.
 */
package com.seltarix.card;

public class KeyPairInfo {
    public KeyPart keyPartA;
    public KeyPart keyPartB;
    public String label;
    public String privateKeyHex;
    public String publicKeyHex;

    public KeyPairInfo() {
        keyPartA = new KeyPart();
        keyPartB = new KeyPart();
    }
}
