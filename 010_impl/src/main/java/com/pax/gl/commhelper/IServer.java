/*
 * Server with start and stop whose Bluetooth listener reports the start, each peer as an IComm
 * with its socket, shutting down, stopped and an EServerError; EServerError adds three codes
 * beyond IBtServer's four.
 */
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothSocket;

public interface IServer {
    enum EServerError {
        ERR_START,
        ERROR_PARAM,
        ERROR_LISTENING,
        ERROR_IS_RUNNING,
        ERROR_IS_SHUTTING_DOWN,
        ERROR_MAX_CONNECTION,
        ERROR_COMMON
    }

    interface IBtServerListener {
        void onStarted();

        void onPeerConnected(IComm comm, BluetoothSocket socket);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    void start();

    void stop();
}
