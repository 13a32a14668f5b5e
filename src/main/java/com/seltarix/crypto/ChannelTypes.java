/*
 * Declares the two channel kinds, iMSecure and iInComm, as a nested enum.
 */
package com.seltarix.crypto;

public interface ChannelTypes {

    enum ChannelKind {
        iMSecure,
        iInComm
    }
}
