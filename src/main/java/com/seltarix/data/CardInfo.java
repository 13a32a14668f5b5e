/*
 * Mutable holder for a card number, name, sw and three zero-initialised byte flags.
 */
package com.seltarix.data;

public class CardInfo {

    public short sw;
    public String cardNo;
    public String cardName;
    public byte flagA = 0;
    public byte flagB = 0;
    public byte flagC = 0;
}
