/*
 * Keeps a fixed-size circular byte queue: write appends at writePos, while read, readAll and
 * available consume from readPos, and both positions wrap to index 0 at the end of the array.
 * Every public method is synchronized. Two private helpers split the stored data, or the free
 * space, into a run up to the array end and a run from index 0, and the copy steps follow those
 * runs. One slot always stays empty, so equal positions mean empty and a buffer of size n holds at
 * most n - 1 bytes.
 */
package com.pax.usbhost;

import java.util.Locale;

public class RingBuffer {

    private static final String TAG = "UsbHost";

    private final byte[] buffer;
    private int writePos = 0;
    private int readPos = 0;

    public RingBuffer(int size) {
        this.buffer = new byte[size];
    }

    public synchronized int available() {
        return getReadRegions()[0];
    }

    public synchronized int read(byte[] buf, int offset, int len) {
        int readRegions[] = getReadRegions();
        // Requests larger than the stored count are cut down to that count, so the return value
        // can be smaller than len.
        if (len > readRegions[0]) {
            len = readRegions[0];
        }
        if (len <= readRegions[1]) {
            System.arraycopy(buffer, readPos, buf, offset, len);
            readPos += len;
            readPos = readPos % buffer.length;
            return len;
        }

        System.arraycopy(buffer, readPos, buf, offset, readRegions[1]);
        System.arraycopy(buffer, 0, buf, offset + readRegions[1], Math.min(len -  readRegions[1], readRegions[2]));
        // After a wrapped read, readPos is the number of bytes taken from the head run; e.g. size
        // 8, readPos 6, writePos 2 and len 4 copies 2 then 2 and leaves readPos at 2.
        readPos = Math.min(len -  readRegions[1], readRegions[2]);
        return readRegions[1] + readPos;
    }

    public synchronized byte[] readAll() {
        int readRegions[] = getReadRegions();
        byte[] buf = new byte[readRegions[0]];
        System.arraycopy(buffer, readPos, buf, 0, readRegions[1]);
        readPos += readRegions[1];
        readPos = readPos % buffer.length;
        System.arraycopy(buffer, 0, buf, readRegions[1], readRegions[2]);
        readPos += readRegions[2];
        return buf;
    }

    public synchronized int write(byte[] data, int len) {
        int writeRegions[] = getWriteRegions();
        // Bytes beyond the free space are dropped after logging, and the return value tells the
        // caller how many were stored.
        if (len > writeRegions[0]) {
            UsbHostLog.logError(TAG, String.format(Locale.getDefault(), "len %d too long, free space %d not enough, only %d will be saved!",
                    len, writeRegions[0], writeRegions[0]));
            len = writeRegions[0];
        }
        if (len <= writeRegions[1]) {
            System.arraycopy(data, 0, buffer, writePos, len);
            writePos += len;
            writePos = writePos % buffer.length;
        } else {
            System.arraycopy(data, 0, buffer, writePos, writeRegions[1]);
            System.arraycopy(data, writeRegions[1], buffer, 0, len - writeRegions[1]);
            writePos = len - writeRegions[1];
        }
        return len;
    }

    public synchronized void clear() {
        writePos = 0;
        readPos = 0;
    }

    // result: {total available, at end, at head}
    private synchronized int[] getReadRegions() {
        int result[] = new int[3];
        if (writePos >= readPos) {
            result[1] = writePos - readPos;
            result[2] = 0;
        } else {
            result[1] = buffer.length - readPos;
            result[2] = writePos;
        }
        result[0] = result[1] + result[2];
        return result;
    }

    // result: {total free space, at end, at head}
    private synchronized int[] getWriteRegions() {
        int result[] = new int[3];
        // Holding back the slot just before readPos keeps a full buffer from looking empty; e.g.
        // size 8, readPos 3 and writePos 5 give 3 free at the end plus 2 at the head, 5 in all.
        if (writePos >= readPos) {
            result[1] = buffer.length - writePos;
            if (readPos == 0) {
                result[1] -= 1;
            }
            result[2] = readPos;
            if (result[2] > 0) {
                result[2] -= 1;
            }
        } else {
            result[1] = readPos - writePos - 1;
            result[2] = 0;
        }
        result[0] = result[1] + result[2];
        return result;
    }
}
