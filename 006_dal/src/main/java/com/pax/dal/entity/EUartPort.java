/*
 * Names communication ports by a byte channel, and valuesOf maps a channel back to its port by
 * scanning the constants in declaration order.
 */
package com.pax.dal.entity;

public enum EUartPort {
    COM1(0),
    COM2(1),
    WIRELESS(2),
    PINPAD(3),
    MODEM(4),
    WIFI(5),
    FTDIUSB(10),
    USBDEV(11),
    USBHOST(12),
    USBCCID(13),
    COM19(19),
    USBCOM10(10),
    USBCOM30(30),
    USBDEV50(50),
    ;

    private byte channel;

    EUartPort(int channel) {
        this.channel = (byte) channel;
    }

    public byte getChannel() {
        return this.channel;
    }

    /**
     * FTDIUSB and USBCOM10 both use channel 10, so valuesOf(10) yields FTDIUSB; a channel that
     * matches no constant yields null.
     */
    public static EUartPort valuesOf(int channel) {
        for (EUartPort v : values()) {
            if (v.getChannel() == (byte) channel) {
                return v;
            }
        }
        return null;
    }
}
