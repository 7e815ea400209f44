/*
 * Runs a Bluetooth RFCOMM listening server: a background accept thread takes incoming connections
 * and hands each one to a fixed-size thread pool, which wraps it in a BtComm and passes it to the
 * listener's onPeerConnected. start() and shutdown() are synchronized and each spawns its own
 * thread. acceptThread and shutdownThread double as state flags, so a start during a shutdown, or
 * while already running, reports an error instead. Shutdown stops the pool, waits for queued
 * tasks, then closes the server socket, which makes the blocked accept() throw and ends the accept
 * loop. Listener callbacks run on whichever worker thread raises them.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.IBtServer;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class BtListenerServer implements IBtServer {

    private static final String TAG = BtListenerServer.class.getSimpleName();
    private Context context;
    /**
     * Service name registered together with serviceUuid when the listening socket is opened.
     */
    private final String serviceName = "CommBterver";

    /**
     * Written by the accept thread and read by the shutdown thread; shutdown treats either being
     * null as "not listening yet".
     */
    BluetoothServerSocket serverSocket = null;
    ExecutorService executor = null;

    // 标准 Serial Port Profile (SPP) UUID
    // UUID = Bluetooth_Base_UUID + 16-bit UUID
    private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;
    /**
     * Sizes the thread pool; a value below 1 makes the accept thread report ERROR_PARAM instead of
     * listening.
     */
    private int maxTaskNum;
    private IListener listener;

    /**
     * Volatile because the spawned threads clear these outside the synchronized methods, and
     * start() or shutdown() must see that.
     */
    private volatile Thread acceptThread;
    private volatile Thread shutdownThread;

    public BtListenerServer(Context context, int maxTask, IListener listener) {
        this.context = context;
        this.maxTaskNum = maxTask;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // A running shutdown takes priority, so start is refused even while acceptThread is still
        // set.
        if (null != shutdownThread) {
            if (null != listener) {
                listener.onError(IListener.ServerError.ERROR_IS_SHUTTING_DOWN);
            }
            return;
        }

        if (null != acceptThread) {
            if (null != listener) {
                listener.onError(IListener.ServerError.ERROR_IS_RUNNING);
            }
            return;
        }

        acceptThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed start clears acceptThread, so a later start() tries again.
                if (maxTaskNum < 1) {
                    GLCommDebug.e(TAG, "server config error!");
                    acceptThread = null;
                    if (null != listener) {
                        listener.onError(IListener.ServerError.ERROR_PARAM);
                    }
                    return;
                }

                try {
                    // If getDefaultAdapter() returns null, the call on the next line throws and
                    // lands in this catch, reporting ERROR_LISTENING.
                    adapter = BluetoothAdapter.getDefaultAdapter();
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid);
                } catch (Exception e) {
                    e.printStackTrace();
                    acceptThread = null;

                    if (null != listener) {
                        listener.onError(IListener.ServerError.ERROR_LISTENING);
                    }
                    return;
                }

                // The pool is created only after listening succeeds, so a non-null executor
                // implies serverSocket is set.
                executor = Executors.newFixedThreadPool(maxTaskNum);

                if (null != listener) {
                    listener.onServerStarted();
                }

                BluetoothSocket socket;
                while (true) {
                    socket = null;

                    GLCommDebug.d(TAG, "start accept");

                    try {
                    	// Blocks until a peer connects; shutdown closing serverSocket makes it
                    	// throw, which is how this loop normally ends.
                    	socket = serverSocket.accept();
                    } catch (Exception e) {
                        GLCommDebug.d(TAG, " accept exception");

                        try {
                            // Every accept failure ends the thread here; acceptThread stays set
                            // until shutdown's finally block clears it.
                            serverSocket.close();
                            return;
                        } catch (Exception ec) {
                            ec.printStackTrace();
                            return;
                        }

                    }
                    GLCommDebug.d(TAG, "accepted new socket");

                    final BluetoothSocket socketPeer = socket;

                    // Catches a peer accepted after executor.shutdown() but before
                    // serverSocket.close(): both sockets are closed and the thread waits for
                    // pending tasks before leaving.
                    if (executor.isShutdown()) {
                        GLCommDebug.w(TAG, "server is shuting down, do not launch new tasks!");
                        try {
                            serverSocket.close();
                            if (null != socketPeer) {
                                socketPeer.close();
                            }
                            try {
                                GLCommDebug.w(TAG,"wait executor terminate...");
                                while (!executor.isTerminated()) {
                                    executor.awaitTermination(3, TimeUnit.SECONDS);
                                }
                                GLCommDebug.w(TAG,"executorService terminated, quit!");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // One task per peer; with maxTaskNum 2 a third peer's task waits in the pool's
                    // queue until one running onPeerConnected returns.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPeerConnected(new BtComm(context,
                                    socketPeer),
                                    socketPeer);
                        }
                    });
                }
            }
        });

        acceptThread.start();

    }

    @Override
    public synchronized void shutdown() {
        // Repeated calls while a shutdown is in progress are ignored without any callback.
        if (null != shutdownThread) {
            return;
        }
        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Before the server is listening there is nothing to stop; a server still
                // starting comes up and can be shut down then.
                if (null == serverSocket || null == executor) {
                    shutdownThread = null;
                    return;
                }

                GLCommDebug.w(TAG,"shutting down...");
                if (null != listener) {
                    listener.onServerShuttingDown();
                }

                // shutdown() rejects new tasks but lets queued ones run; the loop below waits in
                // 3-second steps until every onPeerConnected returns, so a listener that blocks
                // there holds the server from stopping.
                executor.shutdown();

                try {
                    while (!executor.isTerminated()) {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Closing the server socket is what unblocks accept() on the accept thread.
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both flags are cleared in finally so a later start() is accepted even if the
                    // close failed.
                    shutdownThread = null;
                    acceptThread = null;
                    if (null != listener) {
                        listener.onServerStopped();
                    }
                }
            }
        });
        shutdownThread.start();
    }
}
