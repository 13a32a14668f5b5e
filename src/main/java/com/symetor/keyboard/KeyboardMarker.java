/*
 * Empty package-private interface with no members.
 */
package com.symetor.keyboard;

interface KeyboardMarker {
}
