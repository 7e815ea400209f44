/*
 * Implements send, recv and disconnect for a TCP channel in non-blocking mode, handed in through
 * setConnectedSocketChannel. Each call that looks blocking is a loop that retries the channel,
 * parking 1 ms when nothing moved, until its data is done or the send or recv timeout passes. The
 * channel and the recvCancelled flag are volatile and shared. send, recv, recvNonBlocking and the
 * drain in reset hold the object lock. disconnect, cancelRecv and the flag write in reset do not,
 * so they can reach a recv that holds it.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/**
 * Send, receive and disconnect over a connected non-blocking channel, polled until the timeouts.
 */
abstract class BaseTcpComm extends AbstractComm {
    private static final String TAG = BaseTcpComm.class.getSimpleName();
    private Context context;
    /**
     * Null until a channel is set and again after disconnect; readers copy it to a local once, so
     * a concurrent disconnect can't null it between the check and the use.
     */
    private volatile SocketChannel channel;
    /**
     * Set by disconnect, reset and cancelRecv; recv clears it when it starts, so only a recv
     * already running sees a cancel.
     */
    private volatile boolean recvCancelled;

    BaseTcpComm(Context context) {
        this.context = context;
    }

    void setConnectedSocketChannel(SocketChannel channel) {
        this.channel = channel;
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        SocketChannel ch = channel;
        return ch != null && ch.isConnected() ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }

    // Not synchronized, so it can stop a connect or recv that holds the lock.
    @Override
    public void disconnect() throws CommException {
        // Raised first, so a recv looping on the old channel can stop at its next pass.
        recvCancelled = true;
        SocketChannel ch = channel;
        // Nulled before close, so later calls fail with their own codes even when close throws.
        channel = null;
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException e) {
                throw new CommException(CommException.ERR_DISCONNECT, e);
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d(TAG, ">>>send");
        SocketChannel ch = channel;
        if (ch == null) {
            throw new CommException(CommException.ERR_SEND);
        }
        if (data == null || data.length == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        // The deadline is checked before each write, so a peer that stops reading makes send fail
        // after about getSendTimeout() ms; with a timeout of 0 or less, send fails before writing
        // anything.
        long end = System.currentTimeMillis() + getSendTimeout();
        try {
            while (buf.hasRemaining()) {
                if (System.currentTimeMillis() >= end) {
                    throw new CommException(CommException.ERR_SEND);
                }
                // A zero write means the socket's send buffer is full; the 1 ms park keeps the
                // loop from spinning.
                if (ch.write(buf) == 0) {
                    LockSupport.parkNanos(1000000L);
                }
            }
        } catch (IOException e) {
            throw new CommException(CommException.ERR_SEND, e);
        }
    }

    /**
     * Returns what arrived before the timeout, possibly nothing; code 7 when cancelled, 3 when the
     * peer closed with nothing read.
     */
    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.d(TAG, ">>>recv,expLen=" + expLen);
        SocketChannel ch = channel;
        if (ch == null) {
            throw new CommException(CommException.ERR_RECV);
        }
        if (expLen <= 0) {
            return new byte[0];
        }
        ByteBuffer buf = ByteBuffer.allocate(expLen);
        long end = System.currentTimeMillis() + getRecvTimeout();
        recvCancelled = false;
        try {
            // Ends on a full buffer or at the deadline; e.g. expLen 10 with only "abc" arrived
            // returns those 3 bytes after the timeout, and a timeout of 0 or less returns an empty
            // array without reading.
            while (buf.hasRemaining() && System.currentTimeMillis() < end) {
                if (recvCancelled) {
                    throw new CommException(CommException.ERR_CANCELLED);
                }
                int len = ch.read(buf);
                // End of stream: data already read is returned, and only a read with nothing in
                // hand becomes an error.
                if (len < 0) {
                    if (buf.position() > 0) {
                        break;
                    }
                    throw new CommException(CommException.ERR_RECV);
                }
                if (len == 0) {
                    LockSupport.parkNanos(1000000L);
                }
            }
        } catch (IOException e) {
            throw new CommException(CommException.ERR_RECV, e);
        }
        // Copies only the filled part, so the result may be shorter than expLen.
        return Arrays.copyOf(buf.array(), buf.position());
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        SocketChannel ch = channel;
        if (ch == null) {
            throw new CommException(CommException.ERR_RECV);
        }
        // A single read of at most 10240 bytes; it returns at once, with an empty array when
        // nothing is waiting.
        ByteBuffer buf = ByteBuffer.allocate(10240);
        try {
            if (ch.read(buf) < 0) {
                throw new CommException(CommException.ERR_RECV);
            }
        } catch (IOException e) {
            throw new CommException(CommException.ERR_RECV, e);
        }
        return Arrays.copyOf(buf.array(), buf.position());
    }

    @Override
    public void reset() {
        // Set before taking the lock so a recv holding it stops and lets the drain run.
        recvCancelled = true;
        synchronized (this) {
            SocketChannel ch = channel;
            ByteBuffer buf = ByteBuffer.allocate(1024);
            try {
                // Reads and drops pending bytes until a read gives 0 or end of stream; the flag
                // stays set, but the next recv clears it.
                while (ch != null && ch.read(buf) > 0) {
                    buf.clear();
                }
            } catch (IOException e) {
                // Errors during the drain are only printed; reset never throws.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancelRecv() {
        recvCancelled = true;
    }
}
