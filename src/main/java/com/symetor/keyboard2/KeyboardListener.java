/*
 * Declares an empty package-private interface with no methods.
 */
package com.symetor.keyboard2;

interface KeyboardListener {
}
