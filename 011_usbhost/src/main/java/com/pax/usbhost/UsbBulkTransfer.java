/*
 * Provides one lazily created shared instance that moves raw bulk data over the connection and
 * endpoints kept by the UsbBulkChannel superclass. open hands the connection and endpoints to the
 * superclass and then allocates a 10240-byte ring buffer, which bulkTransferInBuffered needs
 * before it can run. Writes are split into chunks no larger than the out endpoint's max packet
 * size. Buffered reads drain the ring buffer before touching the device and otherwise stage one
 * packet into it. readPacket returns all buffered bytes, or else one transfer's bytes as a new
 * array.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

class UsbBulkTransfer extends UsbBulkChannel {

    private static final String TAG = "UsbHost";
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static UsbBulkTransfer instance;
    public static final int DEFAULT_TIMEOUT = 100;
    /**
     * Static staging area of 1024 bytes for readPacket, reused by every call; results are copied
     * out of it before they are returned.
     */
    private static final byte[] receiveBuffer = new byte[1024];
    /**
     * Returned by readPacket when a transfer yields nothing or an error other than -101, so
     * callers can tell "no data" apart from null.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Packet-sized staging array for bulkTransferInBuffered, reallocated only when its length
     * differs from the in endpoint's max packet size.
     */
    private static byte[] tempBuffer;

    /**
     * Holds bytes received but not yet handed to a caller; null until open or allocBuffer runs.
     */
    private RingBuffer buffer;

    private UsbBulkTransfer() {

    }

    public static UsbBulkTransfer getInstance() {
        if (instance == null) {
            instance = new UsbBulkTransfer();
        }
        return instance;
    }

    @Override
    public void open(UsbDeviceConnection mUsbConn, UsbEndpoint epOut,
                     UsbEndpoint epIn) {
        super.open(mUsbConn, epOut, epIn);
        // Each open replaces the ring buffer, so bytes left over from an earlier session are
        // discarded.
        allocBuffer(10240);
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Sends srcLength bytes starting at srcOffset and advances by what each transfer reports; for
     * example, 150 bytes with a 64-byte max packet go out as 64, 64 and 22. Returns the total
     * sent, -101 if the channel is closed before a chunk, or -100 on the first negative transfer
     * result.
     */
    public int bulkTransferOut(byte[] src, int srcOffset, int srcLength, int timeout) {
        int totalSendLen = 0;

        int bufferSendLen;
        UsbHostLog.logDebug(TAG, "bulkTransferOut, to be send data len=" + srcLength
                + " mEndpointOutMaxSize=" + outEndpoint.getMaxPacketSize());

        while (totalSendLen < srcLength) {
            // The outEndpoint field is used for sending here, and for sending commands in the other
            // channel as well.
            bufferSendLen = Math.min(srcLength - totalSendLen, outEndpoint.getMaxPacketSize());

            // Checked before every chunk, so a connection that closes mid-send stops the loop.
            if (!isOpen()) {
                UsbHostLog.logError(TAG, "bulkTransferOut,connection is closed!");
                return -101;
            }
            int r = transfer(outEndpoint, src, srcOffset + totalSendLen, bufferSendLen,
                    timeout);

            if (r < 0) {
                UsbHostLog.logError(TAG, "bulkTransferOut, err:" + r);
                cleanup();
                return -100;
            }

            totalSendLen += r;
        }

        UsbHostLog.logDebug(TAG, "bulkTransferOut, has send data len=" + totalSendLen);
        return totalSendLen;
    }

    /**
     * While bytes are buffered it never touches the device and returns min(available, receiveLen);
     * for example, with 10 buffered and receiveLen 4 it returns 4 and leaves 6. Otherwise it does
     * one packet-sized read into the ring buffer and returns 0, so the caller must call again to
     * collect the data, or it passes a negative transfer result through.
     */
    public int bulkTransferInBuffered(byte[] dstBuffer, int dstBufferOffset,
                                      int receiveLen, int transferTimeoutMilliseconds) {

        int bufferedLen = buffer.available();
        // to read data
        if (bufferedLen > 0) {
            if (bufferedLen >= receiveLen) {
                buffer.read(dstBuffer, dstBufferOffset, receiveLen);

                return receiveLen;
            } else {
                buffer.read(dstBuffer, dstBufferOffset, bufferedLen);

                return bufferedLen;
            }
        }

        if (tempBuffer == null
                || tempBuffer.length != inEndpoint.getMaxPacketSize()) {
            tempBuffer = new byte[inEndpoint.getMaxPacketSize()];
        }
        int r = transfer(inEndpoint, tempBuffer, 0,
                tempBuffer.length, transferTimeoutMilliseconds);

        if (r > 0) {
            buffer.write(tempBuffer, r);
        } else if (r < 0) {
            return r;
        }

        // Zero both when a packet was staged and when nothing arrived; staged data is handed out
        // on the next call.
        return 0;
    }

    /**
     * Buffered bytes take priority and are all returned at once. Otherwise it waits up to
     * totalTimeout for one transfer of at most 1024 bytes; a 300-byte read yields a new 300-byte
     * array. A -101 result maps to null.
     */
    public byte[] readPacket(int totalTimeout) {
        if (buffer != null && buffer.available() > 0) {
            return buffer.readAll();
        }

        int r = transfer(inEndpoint, receiveBuffer, 0, receiveBuffer.length,
                totalTimeout);
        if (r > 0) {
            // A full 1024-byte read returns a copy of the whole shared static buffer, so the next
            // call cannot overwrite what the caller holds.
            if (r == receiveBuffer.length) {
                return receiveBuffer.clone();
            } else {
                byte[] ret = new byte[r];
                System.arraycopy(receiveBuffer, 0, ret, 0, r);
                return ret;
            }
        } else if (r == -101) {
            return null;
        } else {
            return EMPTY;
        }
    }

    /**
     * Replaces the buffer rather than resizing it, so anything already buffered is lost.
     */
    public void allocBuffer(int size) {
        buffer = new RingBuffer(size);
    }

    /**
     * Does nothing until a ring buffer exists.
     */
    public void flushBuffer() {
        if (buffer != null) {
            buffer.clear();
        }
    }

    private void cleanup() {
    }
}
