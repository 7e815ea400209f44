/*
 * A final class with only a private constructor and no members, so other classes cannot create
 * instances of it.
 */
package com.pax.usbhost;

public final class UsbHostConstants {

    private UsbHostConstants() {
    }
}
