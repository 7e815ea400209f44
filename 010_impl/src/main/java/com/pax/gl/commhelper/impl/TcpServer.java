/*
 * Listens on a TCP port and, for each accepted connection, wraps the socket in a SocketComm and
 * passes it to listener.onPeerConnected on a pool worker. start() and shutdown() return at once,
 * and callers learn the outcome only through listener callbacks: onServerStarted with the local
 * IPv4 list, onError, onServerShuttingDown and onServerStopped. The accept loop and the shutdown
 * thread share serverSocket and taskExecutor. Shutdown stops the pool, waits for running peer
 * tasks to return, then closes the socket, which breaks the blocked accept and ends the loop.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ITcpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Runs a blocking accept loop on its own thread and hands each accepted socket to a fixed pool of
 * maxTaskNum workers. Only one start and one shutdown can be in flight at a time; both thread
 * fields are cleared when shutdown finishes, startThread also when starting fails.
 */
class TcpServer implements ITcpServer {
    private final static String TAG = TcpServer.class.getSimpleName();

    private Context context;
    private IListener listener;

    private int serverPort;
    private int maxTaskNum;
    /**
     * Set by the start thread and read by the shutdown thread; both stay null until listening
     * succeeds and keep their last values after a shutdown.
     */
    ServerSocket serverSocket = null;
    ExecutorService taskExecutor = null;

    /**
     * Volatile because worker threads clear these fields while start() and shutdown() read them on
     * the callers' threads. A non-null value means that operation is still in progress.
     */
    private volatile Thread shutdownThread;
    private volatile Thread startThread;

    public TcpServer(Context context, int port, int maxTaskNum, IListener listener) {
        this.context = context;
        this.serverPort = port;
        this.maxTaskNum = maxTaskNum;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // Shutdown is checked first because startThread stays set until shutdown ends, so a start
        // during shutdown reports ERROR_IS_SHUTTING_DOWN rather than ERROR_IS_RUNNING.
        if (shutdownThread != null) {
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_IS_SHUTTING_DOWN);
            }
            return;
        }
        // startThread stays non-null for the whole time the server is running, not only while it
        // starts, so any repeated start() lands here.
        if (startThread != null) {
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_IS_RUNNING);
            }
            return;
        }

        startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Parameters are validated on the worker thread; a bad config, like a failed
                // listen, clears startThread so a later start() tries again.
                if (serverPort <= 0 || maxTaskNum <= 0) {
                    GLCommDebug.e(TAG, "server config error!");
                    startThread = null;
                    if (listener != null) {
                        listener.onError(IListener.ServerError.ERROR_PARAM);
                    }
                    return;
                }

                try {
                    // Binding fails here when the port cannot be opened, for example if it is
                    // already in use.
                    serverSocket = new ServerSocket(serverPort);
                } catch (Exception e) {
                    e.printStackTrace();
                    startThread = null;
                    if (listener != null) {
                        listener.onError(IListener.ServerError.ERROR_LISTENING);
                    }
                    return;
                }

                // With maxTaskNum 4, at most four onPeerConnected calls run at once, and a fifth
                // peer waits in the pool's queue until a worker frees up.
                taskExecutor = Executors.newFixedThreadPool(maxTaskNum);

                if (listener != null) {
                    // Called on the start thread before the first accept, so the listener hears of
                    // the server before any peer.
                    listener.onServerStarted(getLocalIpAddresses(), serverPort);
                }

                while (true) {
                    if (serverSocket.isClosed()) {
                        GLCommDebug.w(TAG, "server socket closed!");
                        break;
                    }

                    Socket socket = null;
                    try {
                        // Blocks until a peer connects. Closing the socket from shutdown makes
                        // this throw, and the loop then closes the socket again and exits.
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        try {
                            serverSocket.close();
                        } catch (Exception ec) {
                            ec.printStackTrace();
                        }
                        break;
                    }

                    GLCommDebug.d(TAG, "accepted new socket");

                    // Covers a peer that connects after taskExecutor.shutdown() but before the
                    // socket is closed. Submitting the task would be refused, so that peer's
                    // socket is closed and this thread also waits for the pool to finish.
                    if (taskExecutor.isShutdown()) {
                        GLCommDebug.w(TAG, "server is shuting down, do not launch new tasks!");
                        try {
                            serverSocket.close();
                            if (socket != null) {
                                socket.close();
                            }

                            try {
                                GLCommDebug.w(TAG, "wait executor terminate...");
                                while (!taskExecutor.isTerminated()) {
                                    taskExecutor.awaitTermination(3, TimeUnit.SECONDS);
                                }
                                GLCommDebug.w(TAG, "executorService terminated, quit!");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    final Socket socketPeer = socket;
                    taskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread stays busy until onPeerConnected returns, so a
                            // listener that serves the peer inside this call holds one pool slot.
                            // Shutdown waits for that call to return.
                            listener.onPeerConnected(new SocketComm(context, socketPeer), socketPeer);
                        }
                    });
                }
            }
        });

        startThread.start();
    }

    @Override
    public synchronized void shutdown() {
        // A second shutdown while one is in progress is dropped without any callback.
        if (shutdownThread != null)
            return;

        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Before the server is listening there is nothing to stop; a server still
                // starting comes up and can be shut down then.
                if (serverSocket == null || taskExecutor == null) {
                    shutdownThread = null;
                    return;
                }

                GLCommDebug.w(TAG, "shutting down...");
                if (listener != null) {
                    listener.onServerShuttingDown();
                }

                // Stops new tasks from starting; tasks that are already running or queued still
                // run to completion.
                taskExecutor.shutdown();

                try {
                    // Waits in 3-second steps until every peer task has returned. The server
                    // socket stays open meanwhile, so new connections are still accepted and then
                    // dropped by the accept loop.
                    while (!taskExecutor.isTerminated()) {
                        taskExecutor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Closing the socket is what makes the blocked accept in the start thread
                    // throw and end its loop.
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if close failed: both thread fields are cleared so start() can run
                    // again, and onServerStopped still fires.
                    shutdownThread = null;
                    startThread = null;
                    if (listener != null) {
                        listener.onServerStopped();
                    }
                }
            }
        });

        shutdownThread.start();
    }

    /**
     * Builds entries of the form "displayName-address" for each non-loopback IPv4 address on each
     * interface. A SocketException returns whatever was collected so far, which may be empty.
     */
    private static List<String> getLocalIpAddresses() {
        List<String> resultList = new ArrayList<>();
        try {
            List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nilist) {
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist) {
                    if (!address.isLoopbackAddress()) {
                        String ipv4 = address.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipv4)) {
                            resultList.add(ni.getDisplayName() + "-" + ipv4);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return resultList;
    }
}
