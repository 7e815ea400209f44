/*
 * Scans for Bluetooth devices for a timeout given in seconds, reporting each device's name,
 * identifier and RSSI, and signals onFinished at the end.
 */
package com.pax.gl.commhelper;

public interface IBtScanner {
    interface IBtDevice {
        String getName();

        String getIdentifier();

        int getRSSI();
    }

    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    void start(IBtScannerListener listener, int timeoutSec);

    void stop();
}
