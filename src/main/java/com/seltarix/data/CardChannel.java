/*
 * Mutable, serializable state of one card session, with public fields that the transports and card
 * commands set and read directly and no checks of its own.
 */
package com.seltarix.data;

import android.nfc.Tag;

import java.io.Serializable;

public class CardChannel implements Serializable {

    public boolean connected;
    public boolean authorized;
    public boolean busy;
    public int slotIndex;
    public int commandCode;
    public int sessionId;
    /**
     * Starts at 1; NetworkDevice.open sets it to 2.
     */
    public int state = 1;
    public int statusCode;
    public int dataLength;
    public int timeoutMs;
    public int retryCount;
    public String appName;
    public String pinHex;
    public String responseHex;
    public String atrHex;
    public String remark;
    public String defaultPattern = "BBBBBBBBBB";
    public int fileId;
    public int tagType;
    public Tag nfcTag;
    public Object userData = null;
}
