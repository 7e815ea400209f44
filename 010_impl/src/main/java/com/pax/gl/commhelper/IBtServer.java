/*
 * Bluetooth server driven by start and shutdown; its listener hears the start, each peer as an
 * IComm with its BluetoothSocket, shutting down, stopped, and failures as ServerError.
 */
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothSocket;

public interface IBtServer {
    interface IListener {
        enum ServerError {
            ERROR_PARAM,
            ERROR_LISTENING,
            ERROR_IS_RUNNING,
            ERROR_IS_SHUTTING_DOWN
        }

        void onServerStarted();

        void onPeerConnected(IComm comm, BluetoothSocket socket);

        void onServerShuttingDown();

        void onServerStopped();

        void onError(ServerError error);
    }

    void start();

    void shutdown();
}
