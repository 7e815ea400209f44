package com.pax.usbhost;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

@SuppressLint("NewApi")
class UsbBulkChannel {

    private static final String TAG = "UsbHost";

    /**
     * Base class that performs raw bulk transfers over one claimed interface.
     */
    private UsbDeviceConnection connection;
    protected UsbEndpoint inEndpoint, outEndpoint;

    private boolean opened;

    public UsbBulkChannel() {}

    /**
     * Channel open
     *
     * @param connection   USB connection
     * @param outEndpoint  OUT endpoint
     * @param inEndpoint   IN endpoint
     */
    public void open(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        this.connection = connection;
        this.outEndpoint = outEndpoint;
        this.inEndpoint = inEndpoint;
        this.opened = true;
    }

    /**
     * Channel close
     */
    public void close() {
        // Only the flag is cleared; the connection is closed by its owner.
        opened = false;
    }

    /**
     * check if the Channel is opened
     */
    public boolean isOpen() {
        return opened;
    }

    /**
     * Send/recieve data
     *
     * @param endpoint device's endpoint,can be IN or OUT
     * @param data     send/recieve data
     * @param offset   starting address would be send/recieve
     * @param length   data length which would send/recieve
     * @param timeout  timeout in ms when to wait
     * @return data actual send/recieve length, -101 if the channel is closed, -100 on transfer error
     */
    public synchronized int transfer(UsbEndpoint endpoint, byte[] data, int offset, int length, int timeout) {
        int hasSendRecv = 0;
        int toSendRecv;
        int ret = 0;
        // Loops until all data is moved, stopping on a short transfer or an error. A -101 is
        // returned only when the channel is closed before a chunk is moved.
        while (hasSendRecv < length) {
            if (!opened) {
                return -101;
            }
            toSendRecv = length - hasSendRecv;
            ret = connection.bulkTransfer(endpoint, data, offset + hasSendRecv, toSendRecv, timeout);
            if (ret <= 0) {
                UsbHostLog.logError(TAG, "bulkTransfer ret1:" + ret + " hasSendRecv:" + hasSendRecv + " toSendRecv:" + (toSendRecv) + " len:" + length);
                break;
            } else {
                hasSendRecv += ret;
                UsbHostLog.logDebug(TAG, "bulkTransfer ret2:" + ret + " hasSendRecv:" + hasSendRecv + " toSendRecv:" + (toSendRecv) + " len:" + length);
                // A short transfer ends the exchange, which for IN data means the device had no
                // more to send at that point.
                if (ret < toSendRecv) {
                    UsbHostLog.logDebug(TAG, "bulkTransfer, hasSendRecv " + hasSendRecv + " < toSendRecv " + (toSendRecv) + ", break");
                    break;
                } else if (ret > toSendRecv) {
                    UsbHostLog.logError(TAG, "bulkTransfer ret3:" + ret + " hasSendRecv:" + hasSendRecv + " toSendRecv:" + (toSendRecv) + " len:" + length);
                }
            }
        }

        // A failed chunk returns -100 even if earlier chunks succeeded, so the partial count is
        // lost.
        if (ret < 0) {
            return -100;
        } else {
            return hasSendRecv;
        }
    }

    /**
     * process zero-length packed situation:need to recieve a segment useless data
     */
    public void processZeroLengthPacket() {
        if (!opened) {
            return;
        }

        UsbHostLog.logWarn(TAG, "@@@processZeroLenPack-need recv the zero-length packet");
        byte[] readBuffer = new byte[0]; // notice that length need to be 0
        int ret = connection.bulkTransfer(inEndpoint, readBuffer, 0, 5);
        UsbHostLog.logWarn(TAG, "@@@processZeroLenPack-ret=" + ret);
    }

}
