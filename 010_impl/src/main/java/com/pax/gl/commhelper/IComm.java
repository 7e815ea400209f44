/*
 * Contract for one byte channel. Connect, send, recv and disconnect may throw CommException, and
 * connect, send and receive each have their own timeout in milliseconds. recv takes an expected
 * length, recvNonBlocking takes none, and getConnectStatus reports DISCONNECTED or CONNECTED.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {
    enum EConnectStatus {
        DISCONNECTED,
        CONNECTED
    }

    int getConnectTimeout();

    void setConnectTimeout(int timeoutMs);

    int getSendTimeout();

    void setSendTimeout(int timeoutMs);

    int getRecvTimeout();

    void setRecvTimeout(int timeoutMs);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    byte[] recv(int expLen) throws CommException;

    byte[] recvNonBlocking() throws CommException;

    void reset();

    void cancelRecv();

    EConnectStatus getConnectStatus();
}
