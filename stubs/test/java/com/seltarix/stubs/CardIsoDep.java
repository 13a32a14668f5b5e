/*
 * Sends every transceive straight to the static card, connected or not, unlike Android's IsoDep,
 * which throws IllegalStateException until connect() is called.
 */
package com.seltarix.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * STAND-IN for an NFC card: a shadow of IsoDep, not a real tag, that hands each transceive to the
 * SmartCard set in {@link #card}. Tests name it in @Config(shadows = ...).
 */
@Implements(IsoDep.class)
public class CardIsoDep extends ShadowIsoDep {

    public static volatile SmartCard card;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
        return card.process(data);
    }
}
