/*
 * A communication failure tagged with one of twelve numeric codes, 1 to 12. Two constructors take
 * the message from a fixed English table keyed by that code, and the third takes the caller's
 * message instead.
 */
package com.pax.gl.commhelper.exception;

import java.util.HashMap;

public class CommException extends Exception {
    private final int errCode;

    public final static int ERR_CONNECT = 1;
    public final static int ERR_SEND = 2;
    public final static int ERR_RECV = 3;
    public final static int ERR_DISCONNECT = 4;
    public final static int ERR_HTTP_GET = 5;
    public final static int ERR_HTTP_POST = 6;
    public final static int ERR_CANCELLED = 7;
    public final static int ERR_SSL = 8;
    public final static int ERR_HTTP_RESPONSE = 9;
    public final static int ERR_HTTP_SEND_DATA = 10;
    public final static int ERR_HTTP_CONNECT = 11;
    public final static int ERR_SSL_HANDSHAKE = 12;

    /**
     * Filled once in the static block; a code with no entry, such as 0 or 13, makes messages.get
     * return null, so the exception's message is null.
     */
    private final static HashMap<Integer, String> messages = new HashMap<>();

    static {
        messages.put(ERR_CONNECT, "connect error");
        messages.put(ERR_SEND, "send error");
        messages.put(ERR_RECV, "recv error");
        messages.put(ERR_DISCONNECT, "disconnect error");
        messages.put(ERR_HTTP_GET, "http get error");
        messages.put(ERR_HTTP_POST, "http post error");
        messages.put(ERR_CANCELLED, "recv cancelled");
        messages.put(ERR_SSL, "ssl setup error");
        messages.put(ERR_HTTP_RESPONSE, "http response error");
        messages.put(ERR_HTTP_SEND_DATA, "http send data error");
        messages.put(ERR_HTTP_CONNECT, "http connect error");
        messages.put(ERR_SSL_HANDSHAKE, "ssl handshake error");
    }

    public CommException(int errCode) {
        super(messages.get(errCode));
        this.errCode = errCode;
    }

    /**
     * Uses the same table lookup and keeps the given throwable as the cause.
     */
    public CommException(int errCode, Throwable cause) {
        super(messages.get(errCode), cause);
        this.errCode = errCode;
    }

    /**
     * Skips the table, so the message is the caller's text whatever the code.
     */
    public CommException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
