/*
 * Wraps an accepted Bluetooth socket as a channel. The constructor starts a reader thread that
 * copies the socket input, in chunks of up to 1024 bytes, into a ring buffer made with size 10240.
 * recv and recvNonBlocking take bytes from that buffer instead of the socket, while send writes
 * straight to the output stream. When the input ends or fails, the thread stores the cause in
 * recvError, which recv turns into a receive error once the buffer is empty. recvCancelled is set
 * without the lock and cleared when recv starts.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.usbhost.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Channel over an accepted Bluetooth socket; a reader thread fills the ring buffer that recv
 * drains.
 */
class BtComm extends AbstractComm {
    private static final String TAG = BtComm.class.getSimpleName();
    private Context context;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final RingBuffer ringBuffer = new RingBuffer(1024 * 10);
    /**
     * Set once, by the reader thread or the constructor, and never cleared, so after the stream
     * ends each recv that finds the buffer empty fails.
     */
    private volatile Exception recvError;
    private volatile boolean recvCancelled;

    BtComm(Context context, BluetoothSocket socket) {
        this.context = context;
        this.socket = socket;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] chunk = new byte[1024];
                    try {
                        int len;
                        // read returns -1 only at end of stream; that is turned into an exception
                        // below so the end and a failed read are recorded the same way.
                        while ((len = inputStream.read(chunk)) >= 0) {
                            ringBuffer.write(chunk, len);
                        }
                        throw new IOException("input stream read error: " + len);
                    } catch (Exception e) {
                        recvError = e;
                    }
                }
            }).start();
        } catch (Exception e) {
            // If the streams can't be had, no reader starts and the stored error makes recv fail
            // on its first pass.
            e.printStackTrace();
            recvError = e;
        }
    }

    /**
     * The socket comes in already accepted, so connect does nothing.
     */
    @Override
    public void connect() throws CommException {
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.d(TAG, ">>>disconnect");
        // Set before the lock so a recv holding it stops and the close can go ahead.
        recvCancelled = true;
        synchronized (this) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                throw new CommException(CommException.ERR_DISCONNECT, e);
            } finally {
                // Cleared even when close fails, so send and recv afterwards fail with their error
                // codes.
                socket = null;
                outputStream = null;
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        if (outputStream == null) {
            throw new CommException(CommException.ERR_SEND);
        }
        if (data == null || data.length == 0) {
            return;
        }
        try {
            // A plain blocking write of the whole array; no send timeout applies here.
            outputStream.write(data);
        } catch (IOException e) {
            throw new CommException(CommException.ERR_SEND, e);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        if (socket == null) {
            throw new CommException(CommException.ERR_RECV);
        }
        if (expLen <= 0) {
            return new byte[0];
        }
        byte[] buf = new byte[expLen];
        int total = 0;
        long end = System.currentTimeMillis() + getRecvTimeout();
        recvCancelled = false;
        // Polls the buffer, yielding between passes, until expLen bytes or the deadline. E.g. the
        // peer sends "ab" and closes: recv(5) gets 2 bytes, sees the error and returns "ab"; the
        // next recv(1) reads 0 with the error set and throws.
        while (total < expLen && System.currentTimeMillis() < end) {
            if (recvCancelled) {
                throw new CommException(CommException.ERR_CANCELLED);
            }
            // The error is read before the buffer, so bytes that came before the end are kept.
            Exception error = recvError;
            total += ringBuffer.read(buf, total, expLen - total);
            if (error != null) {
                if (total == 0) {
                    throw new CommException(CommException.ERR_RECV, error);
                }
                break;
            }
            Thread.yield();
        }
        return Arrays.copyOf(buf, total);
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        if (socket == null) {
            throw new CommException(CommException.ERR_RECV);
        }
        // Drains whatever the reader thread has buffered, possibly nothing.
        return ringBuffer.readAll();
    }

    @Override
    public void reset() {
        recvCancelled = true;
        // Drops buffered bytes without taking the lock; a stored end-of-stream error is kept.
        ringBuffer.clear();
    }

    @Override
    public void cancelRecv() {
        recvCancelled = true;
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected() ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }
}
