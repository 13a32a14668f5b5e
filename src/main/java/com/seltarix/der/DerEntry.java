/*
 * Holds one named DER item: its name, whether it is constructed, and its raw content bytes. The
 * setters store the given values, and setContent keeps the array it is passed rather than a copy.
 */
package com.seltarix.der;

public class DerEntry {
    private String name;
    private boolean constructed;
    private byte[] content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConstructed(boolean constructed) {
        this.constructed = constructed;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public boolean isConstructed() {
        return this.constructed;
    }

    public byte[] getContent() {
        return content;
    }
}
