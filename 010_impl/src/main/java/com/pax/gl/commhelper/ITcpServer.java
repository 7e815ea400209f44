/*
 * TCP server with start and shutdown; its listener gets the local IP addresses and port on start,
 * each peer as an IComm with its Socket, shutting down, stopped and ServerError.
 */
package com.pax.gl.commhelper;

import java.net.Socket;
import java.util.List;

public interface ITcpServer {
    interface IListener {
        enum ServerError {
            ERROR_PARAM,
            ERROR_LISTENING,
            ERROR_IS_RUNNING,
            ERROR_IS_SHUTTING_DOWN
        }

        void onServerStarted(List<String> localIpAddresses, int port);

        void onPeerConnected(IComm comm, Socket socket);

        void onServerShuttingDown();

        void onServerStopped();

        void onError(ServerError error);
    }

    void start();

    void shutdown();
}
