/*
 * Replaces the fixed ring with a growable in-memory stream: write appends to a
 * ByteArrayOutputStream, and reads copy its contents and move readOffset past the bytes already
 * consumed. When every written byte has been read, the next write resets the stream so it does not
 * keep growing. All overriding methods are synchronized on the same object, so readOffset and the
 * stream change together.
 */
package com.pax.usbhost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class StreamBuffer extends RingBuffer {

    private static final int BUFFER_CHUNK_SIZE = 1024;

    private final ByteArrayOutputStream stream;
    private int readOffset;

    public StreamBuffer(int capacity) {
        super(capacity);
        stream = new ByteArrayOutputStream(capacity);
    }

    @Override
    public synchronized int available() {
        // Each call copies the whole stream just to count the bytes left past readOffset.
        return stream.toByteArray().length - readOffset;
    }

    @Override
    public synchronized int read(byte[] buf, int offset, int len) {
        int available = available();
        if (len > available)
        {
            len = available;
        }
        byte[] data = readBytes(len);
        System.arraycopy(data, 0, buf, offset, len);
        return len;
    }

    @Override
    public synchronized byte[] readAll() {
        return readBytes(-1);
    }

    @Override
    public synchronized void clear() {
        stream.reset();
        readOffset = 0;
    }

    @Override
    public synchronized int write(byte[] data, int len) {
        // The reset happens only when no unread bytes remain, so pending data is not discarded.
        if (readOffset == stream.size()) {
            clear();
        }
        stream.write(data, 0, len);
        try {
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return len;
    }

    private byte[] readBytes(int len) {
        // A positive len reads at most len bytes in one pass; otherwise the loop reads in
        // 1024-byte chunks and grows the array by a chunk whenever a read fills one, until the
        // stream runs out.
        boolean lenProvided = len > 0;
        int maxSize = lenProvided ? len : BUFFER_CHUNK_SIZE;
        byte[] result = new byte[maxSize];
        int realSize = 0;

        InputStream source = new ByteArrayInputStream(stream.toByteArray());
        try {
            source.skip(readOffset);
            int nRead;
            while ((nRead = source.read(result, realSize, maxSize)) != -1) {
                realSize += nRead;
                if (nRead < maxSize || lenProvided) {
                    break;
                }
                result = Arrays.copyOf(result, result.length + BUFFER_CHUNK_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        readOffset += realSize;
        return Arrays.copyOf(result, realSize);
    }
}
