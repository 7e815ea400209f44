/*
 * Implements IComm's timeout getters and setters over three protected fields and leaves the
 * channel I/O abstract; being package-private, it can be extended only inside this package.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;

/**
 * Holds the timeouts, in milliseconds, shared by every channel.
 */
abstract class AbstractComm implements IComm {
    /**
     * Each timeout starts at 20000 ms, 20 seconds; the setters store values unchecked, so zero or
     * negative values reach subclasses exactly as given.
     */
    protected int connectTimeout = 20000;
    protected int sendTimeout = 20000;
    protected int recvTimeout = 20000;

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int timeoutMs) {
        this.connectTimeout = timeoutMs;
    }

    @Override
    public int getSendTimeout() {
        return sendTimeout;
    }

    @Override
    public void setSendTimeout(int timeoutMs) {
        this.sendTimeout = timeoutMs;
    }

    @Override
    public int getRecvTimeout() {
        return recvTimeout;
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        this.recvTimeout = timeoutMs;
    }
}
