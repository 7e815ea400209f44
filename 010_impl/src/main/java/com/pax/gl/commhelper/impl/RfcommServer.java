/*
 * Runs one shared Bluetooth RFCOMM server on the SPP UUID: an accept thread takes peers and,
 * through a fixed thread pool, hands each one, wrapped in a BtComm, to a listener. start() checks
 * the adapter, asks for discoverability when needed and launches the accept thread; stop()
 * launches a thread that drains the pool, closes tracked peer sockets and closes the server
 * socket. connectedSockets caps live connections at maxTaskNum through reserveSlot. Every listener
 * callback goes through postEvent onto the main looper, so callbacks run on the main thread in
 * posting order. acceptThread and shutdownThread act as flags that refuse overlapping starts and
 * stops.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
class RfcommServer implements IServer{

    private static final String TAG = RfcommServer.class.getSimpleName();
    private static RfcommServer instance;
    private Context context;

    BluetoothServerSocket serverSocket = null;
    ExecutorService executor = null;


    // 标准 Serial Port Profile (SPP) UUID
    private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //0x1101
    /**
     * Chooses between the secure and insecure listen calls in the accept thread; true unless the
     * four-argument getInstance passes false.
     */
    private boolean secure = true;


    private BluetoothAdapter adapter;
    private int maxTaskNum;
    /**
     * Accepted sockets counted against maxTaskNum; copy-on-write so stop() can iterate while
     * reserveSlot removes entries on the accept thread.
     */
    private CopyOnWriteArraySet<BluetoothSocket> connectedSockets;
    private IBtServerListener listener;

    /**
     * Bound to the main looper, so events posted from the accept, pool and shutdown threads are
     * all delivered on the main thread.
     */
    private Handler handler;

    private volatile Thread acceptThread;
    private volatile Thread shutdownThread;

    private RfcommServer (Context context, int maxTask, IBtServerListener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.connectedSockets = new CopyOnWriteArraySet<>();
        this.context = context;
        this.maxTaskNum = maxTask;
        this.listener = listener;
    }

    private RfcommServer (Context context, int maxTask, IBtServerListener listener, boolean secureConn) {
        this(context, maxTask, listener);
        secure = secureConn;
    }

    /**
     * Only the first call's arguments are used; later calls return the existing server and ignore
     * the context, limit, listener and secure flag they pass.
     */
    public static synchronized RfcommServer getInstance(Context context, int maxTask, IBtServerListener listener) {
        if (null == instance) {
            instance = new RfcommServer(context, maxTask, listener);
        }
        return instance;
    }

    public static synchronized RfcommServer getInstance(Context context, int maxTask, IBtServerListener listener, boolean secureConn) {
        if (null == instance) {
            instance = new RfcommServer(context, maxTask, listener, secureConn);
        }
        return instance;
    }

    @Override
    public synchronized void start() {
        if (null != shutdownThread) {
            postEvent(CommConst.ServerEvent.ERROR,
                    null,
                    null,
                    EServerError.ERROR_IS_SHUTTING_DOWN);
            return;
        }

        adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, or with it turned off below, start reports ERR_START and
        // creates no thread.
        if (adapter==null){
            postEvent(CommConst.ServerEvent.ERROR,
                    null,
                    null,
                    EServerError.ERR_START);
            return;
        }
        if (!adapter.isEnabled()) {
            GLCommDebug.w(TAG, "btAdapter isEnabled:" + false + " Please turn on Bluetooth");
            postEvent(CommConst.ServerEvent.ERROR,
                    null,
                    null,
                    EServerError.ERR_START);
            return;
        }

        // Asks the system to make the device discoverable for 300 seconds. This happens before the
        // running check, so calling start() on a running server re-requests discoverability and
        // then reports ERROR_IS_RUNNING.
        if (BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE != adapter.getScanMode()) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 启动非activity中的activity时需要添加这个flag
            context.startActivity(discoverableIntent);
        }

        if (null != acceptThread) {
            GLCommDebug.d(TAG, "server has been started, only request discoverable");

            postEvent(CommConst.ServerEvent.ERROR,
                    null,
                    null,
                    EServerError.ERROR_IS_RUNNING);

            return;
        }



        acceptThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                // The limit is checked on the accept thread. A value below 1 reports ERROR_PARAM;
                // like a failed listen, it clears acceptThread so a later start() tries again.
                if (maxTaskNum < 1) {
                    GLCommDebug.e(TAG, "server config error!");
                    acceptThread = null;

                    postEvent(CommConst.ServerEvent.ERROR,
                            null,
                            null,
                            EServerError.ERROR_PARAM);

                    return;
                }

                // The service record is published under the adapter's own name in both branches.
                if (secure) {
                    try {
                        GLCommDebug.w(TAG,"try listenUsingRfcommWithServiceRecord...");
                        serverSocket = adapter.listenUsingRfcommWithServiceRecord(adapter.getName(), serviceUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        acceptThread = null;

                        postEvent(CommConst.ServerEvent.ERROR,
                                null,
                                null,
                                EServerError.ERROR_LISTENING);

                        return;
                    }
                } else {
                    GLCommDebug.w(TAG,"try listenUsingInsecureRfcommWithServiceRecord...");
                    try {
                        serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(adapter.getName(), serviceUuid);
                    } catch (IOException e) {
                        e.printStackTrace();
                        acceptThread = null;

                        postEvent(CommConst.ServerEvent.ERROR,
                                null,
                                null,
                                EServerError.ERROR_LISTENING);

                        return;
                    }
                }

                // The pool is created only after listening succeeds, and STARTED is posted only
                // then.
                executor = Executors.newFixedThreadPool(maxTaskNum);

                postEvent(CommConst.ServerEvent.STARTED,
                        null,
                        null,
                        null);

                BluetoothSocket socket;
                while (true) {
                    socket = null;

                    GLCommDebug.d(TAG, "start accept");

                    try {
                        // Blocks until a peer connects; stop() closing serverSocket makes it
                        // throw, which ends this thread.
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        GLCommDebug.d(TAG, " accept exception");

                        try {
                            serverSocket.close();
                            return;
                        } catch (Exception ec) {
                            ec.printStackTrace();
                            return;
                        }

                    }
                    GLCommDebug.d(TAG, "accepted new socket");

                    final BluetoothSocket socketPeer = socket;

                    // Catches a peer accepted after the pool was shut down but before the server
                    // socket closed: both sockets are closed and the thread waits for pending
                    // tasks.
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

                    // A refused peer is closed and the loop keeps accepting. Example: maxTaskNum 2
                    // with two sockets still connected gives ERROR_MAX_CONNECTION for a third
                    // peer.
                    if (!reserveSlot(socketPeer)) {
                        postEvent(CommConst.ServerEvent.ERROR,
                                null,
                                null,
                                EServerError.ERROR_MAX_CONNECTION);

                        try {
                            socketPeer.close();

                            continue;
                        } catch (IOException e) {
                            e.printStackTrace();

                            postEvent(CommConst.ServerEvent.ERROR,
                                    null,
                                    null,
                                    EServerError.ERROR_COMMON);

                            continue;
                        }
                    }


                    	// The task only logs and posts CONNECTED, so a pool thread is freed at
                    	// once; the connection limit comes from connectedSockets, not from the
                    	// pool size.
                    	executor.execute(new Runnable() {
    						@Override
    						public void run() {
    							GLCommDebug.d(TAG, "onPeerConnected, name= " + socketPeer.getRemoteDevice().getName());
    							GLCommDebug.d(TAG, "onPeerConnected, addr= " + socketPeer.getRemoteDevice().getAddress());
    							postEvent(CommConst.ServerEvent.CONNECTED,
    				                    new BtComm(context, socketPeer),
    				                    socketPeer,
    				                    null);
    						}
    					});
                    
                }
            }
        });

        acceptThread.start();

    }

    @Override
    public synchronized void stop() {
        if (null != shutdownThread) {
            return;
        }

        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Before the server is listening there is nothing to stop; a server still
                // starting comes up and can be stopped then.
                if (null == serverSocket || null == executor) {
                    shutdownThread = null;
                    return;
                }

                GLCommDebug.w(TAG,"shutting down...");
                // SHUTTINGDOWN is posted before the pool is drained, so the listener hears it
                // before STOPPED.
                postEvent(CommConst.ServerEvent.SHUTTINGDOWN,
                        null,
                        null,
                        null);

                executor.shutdown();

                try {
                    // Pool tasks only post events, so this wait normally ends quickly; it checks
                    // again every 3 seconds.
                    while (!executor.isTerminated()) {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Closes every socket handed to the listener, including ones still in use; a close
                // failure posts ERROR_IS_SHUTTING_DOWN and the loop continues.
                for (BluetoothSocket socket : connectedSockets) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                        postEvent(CommConst.ServerEvent.ERROR,
                                null,
                                null,
                                EServerError.ERROR_IS_SHUTTING_DOWN);

                    }
                }
                // Emptied so a later start() counts connections from zero.
                connectedSockets.clear();

                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both flags are cleared and STOPPED is posted even if closing the server
                    // socket failed, so start() can be called again.
                    shutdownThread = null;
                    acceptThread = null;

                    postEvent(CommConst.ServerEvent.STOPPED,
                            null,
                            null,
                            null);

                }
            }
        });
        shutdownThread.start();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean reserveSlot(BluetoothSocket socket) {
        for(BluetoothSocket sock : connectedSockets){
            if (!sock.isConnected()) {
                connectedSockets.remove(sock);
            }
        }

        if (connectedSockets.size() >= maxTaskNum) {
            return false;
        }

        if (!socket.isConnected()) {
            return false;
        }

        connectedSockets.add(socket);
        return true;
    }

    /**
     * Runs on the main thread. comm and socketPeer are used only for CONNECTED and err only for
     * ERROR; with no listener every event is dropped.
     */
    private void handleEvent(final CommConst.ServerEvent event, final IComm comm, final BluetoothSocket socketPeer, final EServerError err) {
        if (null == listener) {
            return;
        }

        switch (event) {
            case STARTED:
                listener.onStarted();
                break;
            case CONNECTED:
            	listener.onPeerConnected(comm, socketPeer);
                break;
            case SHUTTINGDOWN:
                listener.onShuttingDown();
                break;
            case STOPPED:
                listener.onStopped();
                break;
            case ERROR:
                listener.onError(err);
                break;
            default:
                break;
        }
    }

    /**
     * Parameters are final because the posted Runnable captures them; handleEvent runs later on
     * the main looper, not on the calling thread.
     */
    private void postEvent(final CommConst.ServerEvent event, final IComm comm, final BluetoothSocket socketPeer, final EServerError err) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(event, comm, socketPeer, err);
            }
        });
    }
}
