/*
 * Carries a numeric error code for USB host failures and takes its message from a fixed table
 * keyed by that code.
 */
package com.pax.usbhost.exception;

import java.util.HashMap;

public class UsbHostException extends Exception {
    private final int errCode;

    public final static int ERR_CONNECT = 0x01;
    public final static int ERR_SEND = 0x02;
    public final static int ERR_RECV = 0x03;
    public final static int ERR_DISCONNECT = 0x04;
    public final static int ERR_CANCEL = 0x05;

    /**
     * The table is filled once in the static block; a code missing from it gives the exception a
     * null message, since HashMap.get returns null for an absent key.
     */
    private final static HashMap<Integer, String> messages = new HashMap<>();

    static {
        messages.put(ERR_CONNECT, "connect error");
        messages.put(ERR_SEND, "send error");
        messages.put(ERR_RECV, "recv error");
        messages.put(ERR_DISCONNECT, "disconnect error");
        messages.put(ERR_CANCEL, "canceled");
    }

    public UsbHostException(int errCode) {
        super(messages.get(errCode));
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
