/*
 * Wraps an already connected java.net.Socket: a background thread copies everything from the
 * socket's input stream into a ring buffer, and recv and recvNonBlocking read from that buffer
 * instead of from the socket. setConnectedSocket, called by one constructor or later by the owner,
 * takes the streams, marks the object connected and starts the receive thread, while connect does
 * nothing. When the receive thread stops on a read error or end of stream, it stores the exception
 * in receiveError, and recv raises it once no bytes are left. cancelRecv, reset and disconnect set
 * recvCancelled without taking the monitor, so they can stop a recv loop that holds it.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.usbhost.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketComm extends AbstractComm {

    private static final String TAG = SocketComm.class.getSimpleName();
    private Context context;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean isConnected = false;
    /**
     * Written by other threads while recv spins under the monitor; recv clears it at the start of
     * each call, so a cancel issued before recv begins has no effect on it.
     */
    private volatile boolean recvCancelled;

    /**
     * If taking a stream fails, the error is only printed: isConnected stays false and no receive
     * thread is started.
     */
    public void setConnectedSocket(Socket socket){
        this.socket = socket;
        try {
            this.outputStream = this.socket.getOutputStream();
            this.inputStream = this.socket.getInputStream();
            this.isConnected = true;

            // Started only after inputStream is assigned, because the thread's run loop reads from
            // that field.
            startReceiveThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SocketComm(Context context, Socket socket){
        this.context = context;
        setConnectedSocket(socket);
    }

    public SocketComm(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void connect() throws CommException {
        return;
    }
    /**
     * Opened by the receive thread when run starts; startReceiveThread waits on it.
     */
    private ConditionVariable readyCondition;
    private byte[] receiveBuffer = new byte[1024 * 100];

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (isConnected)
            return IComm.EConnectStatus.CONNECTED;
        else
            return IComm.EConnectStatus.DISCONNECTED;
    }

    @Override
    public void disconnect() throws CommException {
        try {
            GLCommDebug.d(TAG, ">>>disconnect");
            // Set before taking the monitor so that a running recv throws ERR_CANCELLED and
            // releases the lock, letting this method continue.
            recvCancelled = true;
            synchronized (this) {
                if (isConnected) {
                    // Closing the socket makes the receive thread's blocking read fail or return
                    // -1, which ends that thread with receiveError set.
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    GLCommDebug.d(TAG, "socket closed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_DISCONNECT);
        } finally {
            // Runs even when closing throws, so afterwards the object always reports DISCONNECTED;
            // ringBuffer and receiveThread are left as they are.
            socket = null;
            inputStream = null;
            outputStream = null;
            isConnected = false;
            GLCommDebug.d(TAG, "close finally");
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d(TAG, ">>>send");

        // The connection is checked before the data, so even empty data sent on a closed
        // connection throws ERR_SEND.
        if (!(isConnected && outputStream != null)) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(CommException.ERR_SEND);
        }

        if (data == null || data.length == 0) {
            return;
        }

        try {
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_SEND);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.d(TAG, ">>>recv");

        if (!isConnected || ringBuffer == null) {
            GLCommDebug.e(TAG, "not connected or recv thread has terminated");
            throw new CommException(CommException.ERR_RECV);
        }

        if (expLen <= 0)
            return new byte[0];

        byte[] buf = new byte[expLen];

        try {

            int totalLen = 0;
            long countDown = getRecvTimeout();
            long end = System.currentTimeMillis() + countDown;
            GLCommDebug.d(TAG, "timeout " + countDown); //$NON-NLS-1$
            recvCancelled = false;

            while ((totalLen < expLen) && (System.currentTimeMillis() < end)) {
                if (recvCancelled) {
                    GLCommDebug.w(TAG, "recv cancelled! currently recved " + totalLen);
                    throw new CommException(CommException.ERR_CANCELLED);
                }

                // The count returned by the ring buffer is added to totalLen; the loop busy-polls
                // with Thread.yield between reads instead of blocking.
                int cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;

                Thread.yield();

                // A set receiveError means the receive thread has stopped; one last read collects
                // bytes it wrote just before failing.
                if(receiveError == null)
                    continue;

                GLCommDebug.w(TAG, "recv exception! try check ringbuffer again..., current total " + totalLen);
                cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);

                totalLen += cLen;

                // Partial data takes priority over the error; the stored error is raised only when
                // nothing at all was collected.
                if (totalLen > 0) {
                    GLCommDebug.w(TAG, totalLen + "bytes in ringbuffer, return data");
                    break;
                } else {
                    GLCommDebug.e(TAG, "nothing in ringbuffer, throw exception");
                    throw receiveError;
                }
            }

            if (totalLen == 0)
                GLCommDebug.w(TAG, "recv nothing");

            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);
            return ret;
        } catch (CommException ce) {
            ce.printStackTrace();

            // Cancellation passes through unchanged; any other failure, including a thrown
            // receiveError, becomes ERR_RECV carrying that exception's cause rather than the
            // exception itself.
            if (ce.getErrCode() == CommException.ERR_CANCELLED)
                throw ce;
            else
                throw new CommException(CommException.ERR_RECV, ce.getCause());
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_RECV, e.getCause());
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.d(TAG, ">>>recvNonBlocking");

        if (!isConnected || ringBuffer == null) {
            GLCommDebug.e(TAG, "not connected or recv thread has terminated");
            throw new CommException(CommException.ERR_RECV);
        }

        return ringBuffer != null ? ringBuffer.readAll() : new byte[0];
    }

    @Override
    public void reset() {
        GLCommDebug.d(TAG, ">>>reset");
        // Cancelling first makes a running recv leave and release the monitor, so the buffered
        // bytes can then be discarded.
        recvCancelled = true;
        synchronized (this) {
            if (ringBuffer != null)
                ringBuffer.clear();
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.d(TAG, ">>>cancelRecv");
        recvCancelled = true;
    }

    private volatile Exception receiveError = null;
    private ReceiveThread receiveThread = null;
    private RingBuffer ringBuffer;

    private void startReceiveThread() {
        // A thread that ended with an error is dropped, so a newly set socket gets a fresh thread;
        // while a thread is registered without an error, no second one is started.
        if (receiveError != null) {
            receiveThread = null;
            receiveError = null;
        }

        if (receiveThread == null) {
            receiveThread = new ReceiveThread();
            readyCondition = new ConditionVariable();
            receiveThread.start();
            // Waits at most 2000 ms for run to begin and continues even if the thread has not
            // signalled yet.
            readyCondition.block(2000L);
        }
    }

    class ReceiveThread extends Thread {
        private byte[] chunk = new byte[1024 * 10];

        public ReceiveThread() {
            // Each new thread replaces the outer ring buffer with a fresh 10 KB one, dropping any
            // bytes left unread from an earlier thread.
            ringBuffer = new RingBuffer(1024 * 10);
        }

        @Override
        public void run() {
            Looper.prepare();

            try {
                if (readyCondition != null)
                    readyCondition.open();
                while (true) {
                    // Blocks until bytes arrive; -1 at end of stream is turned into an IOException
                    // so that it is recorded the same way as a read failure.
                    int len = inputStream.read(chunk);
                    if (len < 0)
                        throw new IOException("input stream read error: " + len);
                    ringBuffer.write(chunk, len);
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Published through the volatile field; recv sees it on its next pass through its
                // loop.
                receiveError = e;
                chunk = null;
            }
        }
    }


}
