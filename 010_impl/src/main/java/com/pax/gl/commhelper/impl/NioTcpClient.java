/*
 * Opens a non-blocking TCP connection and waits on a selector until the connect completes,
 * connectTimeout runs out or disconnect stops it, then passes the connected channel to the base
 * class through setConnectedSocketChannel. The constructor formats the host once. connect builds
 * the address, registers the channel for OP_CONNECT and loops over select and finishConnect. The
 * selector and channel are shared fields: closeResources releases them on every failure path of
 * connect and on disconnect.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class NioTcpClient extends BaseTcpComm implements ICommTcpClient {
    private static final String TAG = NioTcpClient.class.getSimpleName();
    private SocketChannel channel;
    private Context context;
    private String formattedHost;
    private int port;
    /**
     * Scratch buffer used only to drain bytes already readable right after connecting; what it
     * reads is discarded.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(1024);
    /**
     * Set by disconnect to stop the connect loop, and reset to false at the start of every connect
     * attempt.
     */
    private boolean aborted = false;

    public NioTcpClient(Context context, String host, int port) {
        super(context);
        this.context = context;
        this.formattedHost = AddressHelper.getInstance().formatIpAddress(host);
        this.port = port;
    }

    /**
     * Created anew by each connect call; closeResources closes it and sets it to null.
     */
    Selector selector = null;

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.d(TAG, ">>>connect");

        try {
            SocketAddress svrAddr = PaxGLComm.createSocketAddress(formattedHost, port);
            GLCommDebug.d(TAG, "host=" + formattedHost); //$NON-NLS-1$
            GLCommDebug.d(TAG, "port=" + port); //$NON-NLS-1$
            GLCommDebug.d(TAG, "connectTimeout=" + connectTimeout);

            channel = SocketChannel.open();
            channel.configureBlocking(false);
            selector = Selector.open();

            // Registering before connect makes the completion of the connect show up as OP_CONNECT
            // readiness on this selector.
            SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
            channel.connect(svrAddr);

            // Absolute deadline: with connectTimeout 5000 started at time T, end is T+5000, and
            // each select waits only for the time left.
            long end = System.currentTimeMillis() + connectTimeout;
            aborted = false;

            while (!aborted && System.currentTimeMillis() < end) {
                GLCommDebug.d(TAG, "try select...");
                int readyChannels = selector.select(Math.max(1, end - System.currentTimeMillis())); // select(0) would wait without limit
                // Zero ready keys means select timed out or was woken; the loop condition then
                // rechecks the deadline and the aborted flag.
                if (readyChannels == 0) {
                    GLCommDebug.w(TAG, "no channel ready!,trying...");
                    continue;
                }

                GLCommDebug.d(TAG, "readyChannels=" + readyChannels);

                // A cancelled key, for example after the selector was closed, ends the loop at
                // once and falls through to the failure path.
                if (!key.isValid() || !key.isConnectable()) {
                    GLCommDebug.e(TAG, "key is not valid or is not connectable");
                    break;
                }

                GLCommDebug.d(TAG, "key valid and connectable");
                try {
                    // true means the TCP handshake is done; false means it is still pending, so
                    // the loop selects again; an IOException is logged and the loop keeps trying
                    // until the deadline.
                    if (channel.finishConnect()) {
                        if (channel.isConnected()) {
                            GLCommDebug.d(TAG, "clientChannel.isConnected==true");
                            key.cancel();

                            // Drains bytes already waiting, clearing the buffer each time; in
                            // non-blocking mode the read returns 0 when nothing is available and
                            // -1 at end of stream, and both stop the loop.
                            while (channel.read(readBuffer) > 0) {
                                readBuffer.clear();
                            }

                            // The selector stays open here; disconnect releases it later through
                            // closeResources.
                            setConnectedSocketChannel(channel);
                            GLCommDebug.d(TAG, "tcp connected");
                            return;
                        } else {
                            GLCommDebug.w(TAG, "clientChannel.isConnected==false,connect then try select...");
                            channel.connect(svrAddr);
                        }
                    } else {
                        GLCommDebug.w(TAG, "clientChannel.finishConnect return false,try select...");
                    }
                } catch (IOException e) {
                    GLCommDebug.w(TAG, "finishConnect exception,trying select...");
                    e.printStackTrace();
                }
            }

            // Reached on timeout, on abort, or on an invalid or non-connectable key.
            key.cancel();
            GLCommDebug.e(TAG, "Not connected!");
            closeResources();
            throw new CommException(CommException.ERR_CONNECT);
        } catch (Exception e) {
            GLCommDebug.e(TAG, "tcp connect exception");
            e.printStackTrace();
            closeResources();
            throw new CommException(CommException.ERR_CONNECT);
        }
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.d(TAG, ">>>disconnect");
        super.disconnect();
        aborted = true;

        // Closing the selector wakes a select in progress, and the connect loop then fails on the
        // closed selector and reports ERR_CONNECT.
        closeResources();
    }

    /**
     * Each resource is set to null in finally, even when close fails, so repeated calls are
     * harmless; close errors are only printed.
     */
    private void closeResources() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                selector = null;
            }
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                channel = null;
            }
        }
    }
}
