/*
 * Two string-in, string-out card operations; CardSessionTest calls both on a CardSession.
 */
package com.seltarix.asp;

/**
 * String operations that the card performs for the caller.
 */
public interface AspOperations {

    String encodeString(String s);

    String decodeString(String s);
}
