/*
 * Runs a framed command protocol over the bulk endpoints inherited from UsbBulkChannel, through
 * one lazily created shared instance. open chooses between two frame variants using the device
 * release number and a vendor control request. The new variant appends an XOR checksum byte and
 * asks the peer for its max data value; the old one packs a 4-bit checksum into the header's high
 * nibbles and caps payloads at 508 bytes. Each public call first sends a status command, whose
 * reply carries the peer's send and receive buffer sizes, and then sizes its data to fit. All
 * frames are built and parsed in one static buffer, so calls must not overlap.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.nio.ByteOrder;

class UsbPosvcomTransfer extends UsbBulkChannel {

    private static final String TAG = "UsbHost";
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static UsbPosvcomTransfer instance;
    public static final int DEFAULT_TIMEOUT = 200;
    private static final int MAX_TRANSFER_SIZE = 65532;
    /**
     * Max data used when the peer's value is unknown; old-protocol bulk-in requests are limited to
     * one less, 507 bytes.
     */
    private static final int DEFAULT_MAX_DATA = 508;
    /**
     * Holds both the outgoing frame and the reply; each reply overwrites the request in place, and
     * readBufferSizes, cmdMaxData and cmdBulkIn read their fields from the last reply.
     */
    private static final byte[] cmdBuffer = new byte[65536];
    private static final byte[] EMPTY = new byte[0];

    /**
     * Peer buffer sizes from the last status reply; -1 until a status succeeds and again after
     * close. Any value of 0 or less makes cmdSend and cmdRecv sleep 50 ms and return 0.
     */
    private int peerSendBufferSize = -1;
    private int peerRecvBufferSize = -1;
    /**
     * -1 means not yet learned; ensureMaxData fills it from the peer or with 508.
     */
    private int mPeerMaxData = -1;
    private boolean mNewProtocol;
    /**
     * Four-bit counter that runs 1 to 15 and then back to 0; replies must echo it in byte 0.
     */
    private byte mSequence;

    private UsbPosvcomTransfer() {

    }

    public static UsbPosvcomTransfer getInstance() {
        if (instance == null) {
            instance = new UsbPosvcomTransfer();
        }
        return instance;
    }


    @Override
    public void open(UsbDeviceConnection mUsbConn, UsbEndpoint epOut,
                     UsbEndpoint epIn) {
        super.open(mUsbConn, epOut, epIn);
        // Negotiation runs on every open, after the superclass has stored the connection; the
        // release number is the descriptor's bcdDevice.
        setPosvcomProtocol(mUsbConn, UsbProtocolUtil.getReleaseNumber(mUsbConn));
    }

    @Override
    public void close() {
        super.close();
        peerSendBufferSize = -1;
        peerRecvBufferSize = -1;
        mPeerMaxData = -1;
    }

    private void setPosvcomProtocol(UsbDeviceConnection usbConnection, final short releaseNumber) {
        // The new protocol needs both a release number of at least 0x0300 and a non-negative
        // answer to vendor request 0x0300. Otherwise request 0x0200 is sent, its result is
        // ignored, and the old protocol is used.
        if (releaseNumber >= 0x0300 && UsbProtocolUtil.vendorCommand(usbConnection, 0x0300) >= 0) {
            mNewProtocol = true;
            UsbHostLog.logDebug(TAG, "set posvcom new protocol");
            return;
        }
        UsbProtocolUtil.vendorCommand(usbConnection, 0x0200);
        mNewProtocol = false;
        UsbHostLog.logDebug(TAG, "set posvcom old protocol");
    }

    /**
     * Returns the bytes accepted, 0 when there is nothing to send or the peer reports no receive
     * room, or a negative error if nothing was sent. For example, size 1200 with a receive buffer
     * of 1000 and max data 508 sends 508 then 492 and returns 1000; the remaining 200 are left for
     * a later call.
     */
    public int cmdSend(byte[] data, int offset, int size) {
        int ret = cmdStatus();
        if (ret < 0) {
            return ret;
        }

        if (size <= 0 || peerRecvBufferSize <= 0) {
            // Short back-off so a polling caller does not hammer the status command.
            SystemClock.sleep(50);
            return 0;
        }
        ensureMaxData();
        size = Math.min(size, peerRecvBufferSize);
        int written = 0;
        while (written < size) {
            int tmpLength = Math.min(size - written, mPeerMaxData);
            ret = cmdBulkOut(data, offset + written, tmpLength);
            if (ret < 0) {
                UsbHostLog.logError(TAG, "cmdSend ret:" + ret);
                break;
            }
            written += ret;
        }
        // A failure after some chunks went through still reports the bytes already accepted.
        if (ret < 0 && written == 0) {
            return ret;
        }
        return written;
    }

    /**
     * Reads at most one frame, asking for the smallest of size, the peer send buffer size and max
     * data; for example, 4096, 700 and 508 give a request of 508. Returns the bytes copied, 0 when
     * the peer answered with status, or a negative error.
     */
    public int cmdRecv(byte[] data, int offset, int size, int timeout) {
        int ret = cmdStatus();
        if (ret < 0) {
            return ret;
        }
        if (size <= 0 || peerSendBufferSize <= 0) {
            SystemClock.sleep(50);
            return 0;
        }
        ensureMaxData();
        int explen = Math.min(size, Math.min(peerSendBufferSize, mPeerMaxData));
        ret = cmdBulkIn(data, offset, explen, timeout);
        UsbHostLog.logDebug(TAG, "cmdRecv ret:" + ret + " explen:" + explen);
        return ret;
    }

    /**
     * Drains up to the peer send buffer size reported by one status, calling cmdRecv until it
     * returns 0 or less. Returns the gathered bytes trimmed to their length, null if nothing came
     * and the last result was -101, or the shared empty array otherwise.
     */
    public byte[] recvAll() {
        int ret = cmdStatus();
        if (ret < 0 || peerSendBufferSize <= 0) {
            return EMPTY;
        }

        final byte[] data = new byte[peerSendBufferSize];
        int offset = 0;
        while (offset < data.length) {
            ret = cmdRecv(data, offset, data.length - offset, DEFAULT_TIMEOUT);
            UsbHostLog.logDebug(TAG, "recv ret:" + ret);
            if (ret <= 0) {
                break;
            }
            offset += ret;
        }

        UsbHostLog.logDebug(TAG, "recvAll len:" + offset);
        if (offset > 0) {
            if (offset < data.length) {
                byte[] temp = new byte[offset];
                System.arraycopy(data, 0, temp, 0, offset);
                return temp;
            } else {
                return data;
            }
        } else if (ret == -101) {
            return null;
        } else {
            return EMPTY;
        }
    }

    /**
     * Command 0 carries the payload; its status reply refreshes the peer buffer sizes, and on
     * success all size bytes count as sent.
     */
    private int cmdBulkOut(final byte[] src, final int srcOffset, final int size) {
        UsbHostLog.logDebug(TAG, ">>cmdBulkOut");
        final int ret = sendCommand((byte) 0, DEFAULT_TIMEOUT, src, srcOffset, size);
        if (ret == 0) {
            readBufferSizes();
            return size;
        }
        return ret;
    }

    /**
     * Command 1 asks for length bytes. The reply's 16-bit little-endian length at bytes 2 and 3,
     * minus the checksum byte, gives the payload, which is copied from byte 4; under the new
     * protocol a header length of 101 means 100 data bytes. A length below 0 or above the amount
     * asked for returns -3.
     */
    private int cmdBulkIn(final byte[] dst, final int dstOffset, int length, final int timeout) {
        UsbHostLog.logDebug(TAG, ">>cmdBulkIn");
        if (!mNewProtocol) {
            // Old protocol has lower limit.
            length = Math.min(length, DEFAULT_MAX_DATA - 1);
        }
        int ret = sendCommand((byte) 1, timeout, null, 0, length);
        if (ret == 0) {
            if (cmdBuffer[1] == 2) {
                // The device answered with its status instead of data.
                readBufferSizes();
                return ret;
            }
            int checksumSize = mNewProtocol ? 1 : 0;
            final int dataLength = ((cmdBuffer[2] & 0xff) | ((cmdBuffer[3] << 8) & 0xff00)) - checksumSize;
            if (dataLength < 0 || dataLength > length || 4 + dataLength > cmdBuffer.length) {
                UsbHostLog.logError(TAG, "cmdBulkIn invalid data length:" + dataLength
                        + " expected:" + length);
                return -3;
            }
            System.arraycopy(cmdBuffer, 4, dst, dstOffset, dataLength);
            if (!mNewProtocol) {
                ret = dataLength;
                // The transfer ended on a packet boundary.
                if ((dataLength + 4) % inEndpoint.getMaxPacketSize() == 0) {
                    // For example, with 64-byte packets, 60 data bytes plus the 4-byte header make
                    // 64, an exact multiple, which takes this branch.
                    processZeroLengthPacket();
                }
            } else {
                ret = dataLength;
            }
        }
        return ret;
    }

    /**
     * Command 2; a verified reply refreshes peerSendBufferSize and peerRecvBufferSize. Every
     * public transfer method calls this first.
     */
    private int cmdStatus() {
        UsbHostLog.logDebug(TAG, ">>cmdStatus");
        final int ret = sendCommand((byte) 2, DEFAULT_TIMEOUT, null, 0, 0);
        if (ret == 0) {
            readBufferSizes();
        }
        UsbHostLog.logDebug(TAG, "cmd status ret:" + ret);
        return ret;
    }

    /**
     * Command 3 expects no reply, so sendCommand reports 0 as soon as the request is written.
     */
    private int cmdReset() {
        UsbHostLog.logDebug(TAG, ">>cmdReset");
        final int ret = sendCommand((byte) 3, DEFAULT_TIMEOUT, null, 0, 0);
        UsbHostLog.logDebug(TAG, "cmd reset ret:" + ret);
        return ret;
    }

    /**
     * Command 4; on success the 16-bit little-endian value at bytes 4 and 5 becomes mPeerMaxData,
     * so {0x00, 0x02} gives 512.
     */
    private int cmdMaxData() {
        UsbHostLog.logDebug(TAG, ">>cmdMaxData");
        final int ret = sendCommand((byte) 4, DEFAULT_TIMEOUT, null, 0, 0);
        if (ret == 0) {
            // Success
            mPeerMaxData = (cmdBuffer[4] & 0xff) | ((cmdBuffer[5] << 8) & 0xff00);
            UsbHostLog.logDebug(TAG, "peer device max data info:" + mPeerMaxData);
        }
        UsbHostLog.logDebug(TAG, "cmd maxdata ret:" + ret);
        return ret;
    }

    /**
     * Builds the frame, writes it, reads the reply into the same buffer and checks the checksum,
     * the sequence and the command, making up to 3 attempts. The header is the sequence, the
     * command, then a 16-bit little-endian length of everything after the header, checksum
     * included. Returns 0 on success or on an empty reply, and -101 at once if a transfer reports
     * it. Otherwise it returns the last failure: -1 for a write error, -2 for a read error, -3 for
     * a bad reply.
     */
    private int sendCommand(final byte cmd, final int timeout, final byte[] val, final int offset,
                            final int size) {
        int sendLen = 0, recvLen = 0, expect = cmd;
        int ret = 0;

        int checksumSize = mNewProtocol ? 1 : 0;
        switch (cmd) {
            case 0: // bulk out
                // Request is command, val and data
                sendLen = 4 + size + checksumSize;
                // Response is only status
                recvLen = 20 + checksumSize;
                expect = 2;
                break;
            case 1: // bulk in
                // Request is command and data length
                sendLen = 4 + 2 + checksumSize;
                // Response is the length of data returned and returned data
                recvLen = Math.max(size, 16) + 4 + checksumSize;
                expect = 1;
                break;
            case 2: // status
                // Request is only command
                sendLen = 4 + checksumSize;
                // Response is status
                recvLen = 20 + checksumSize;
                expect = 2;
                break;
            case 3: // reset
                // Request is only command
                sendLen = 4 + checksumSize;
                // No response
                recvLen = 0;
                break;
            case 4: // max data
                // Request is only command
                sendLen = 4 + checksumSize;
                // Response is command and max data of 2 bytes
                recvLen = 4 + 2 + checksumSize;
                break;
        }
        final int retry = 3;
        // Advanced once per command, outside the retry loop, so every retry resends the same
        // sequence number.
        mSequence = (byte) ((mSequence + 1) & 0x0f);
        // blockStart is always 0, and the old-protocol checksum helpers assume the block starts at
        // index 0.
        int blockStart = 0;
        for (int i = 0; i < retry; i++) {
            // Command block
            cmdBuffer[blockStart + 0] = mSequence;
            cmdBuffer[blockStart + 1] = cmd;
            switch (cmd) {
                case 0:
                    cmdBuffer[blockStart + 2] = (byte) ((size + checksumSize) & 0xff);
                    cmdBuffer[blockStart + 3] = (byte) (((size + checksumSize) >> 8) & 0xff);
                    System.arraycopy(val, offset, cmdBuffer, blockStart + 4, size);
                    if (mNewProtocol) {
                        // XOR of the header and payload, stored right after the payload; size 10
                        // puts it at index 14, covering indices 0 to 13.
                        cmdBuffer[blockStart + 4 + size] = UsbProtocolUtil.xorChecksum(cmdBuffer, blockStart + 4 + size);
                    } else {
                        // No extra byte here; the checksum goes into the high nibbles of bytes 0
                        // and 1.
                        UsbProtocolUtil.writeChecksum(cmdBuffer);
                    }
                    break;
                case 1:
                    cmdBuffer[blockStart + 2] = (byte) ((2 + checksumSize) & 0xff);
                    cmdBuffer[blockStart + 3] = 0;
                    cmdBuffer[blockStart + 4] = (byte) (size & 0xff);
                    cmdBuffer[blockStart + 5] = (byte) ((size >> 8) & 0xff);
                    if (mNewProtocol) {
                        cmdBuffer[blockStart + 6] = UsbProtocolUtil.xorChecksum(cmdBuffer, blockStart + 6);
                    } else {
                        UsbProtocolUtil.writeChecksum(cmdBuffer);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    cmdBuffer[blockStart + 2] = (byte) (checksumSize & 0xff);
                    cmdBuffer[blockStart + 3] = 0;
                    if (mNewProtocol) {
                        cmdBuffer[blockStart + 4] = UsbProtocolUtil.xorChecksum(cmdBuffer, blockStart + 4);
                    } else {
                        UsbProtocolUtil.writeChecksum(cmdBuffer);
                    }
                    break;
            }

            ret = transfer(outEndpoint, cmdBuffer, blockStart, sendLen, timeout);
            if (ret == -101) {
                return -101;
            }
            if (ret < 0) {
                UsbHostLog.logError(TAG, "get status0 err:" + ret + " seq:" + mSequence);
                ret = -1;
                continue;
            }
            // Reset expects no reply, so success is declared once the write has gone through.
            if (cmd == 3) {
                return 0;
            }
            ret = transfer(inEndpoint, cmdBuffer, blockStart, recvLen, timeout);
            if (ret == -101) {
                return -101;
            }
            if (ret < 0) {
                ret = -2;
                continue;
            }
            if (ret == 0) {
                return 0;
            }
            int length = 0;
            if (mNewProtocol) {
                length = (cmdBuffer[blockStart + 2] & 0xff) | ((cmdBuffer[blockStart + 3] << 8) & 0xff00);
                if (blockStart + 4 + length > cmdBuffer.length) {
                    UsbHostLog.logError(TAG, "status length err:" + length + " seq:" + mSequence);
                    ret = -3;
                    continue;
                }
                // The XOR over the header, payload and trailing checksum byte is 0 when the frame
                // is intact, so a nonzero result fails the check below.
                ret = UsbProtocolUtil.xorChecksum(cmdBuffer, blockStart + 4 + length);
                UsbHostLog.logDebug(TAG, "ret: " + ret + " tmpLen: " + length + " recvLen:" + recvLen);
            } else {
                // On success verifyChecksum also clears the checksum nibbles, which lets byte 0 be
                // compared with mSequence below.
                ret = UsbProtocolUtil.verifyChecksum(cmdBuffer);
                UsbHostLog.logDebug(TAG, "ret: " + ret + " recvLen:" + recvLen
                        + " stBulkIo[0]:" + cmdBuffer[blockStart]
                        + " stBulkIo[1]:" + cmdBuffer[blockStart + 1]
                        + " stBulkIo[2]:" + cmdBuffer[blockStart + 2]
                        + " stBulkIo[3]:" + cmdBuffer[blockStart + 3]);
            }

            if (ret != 0 || cmdBuffer[0] != mSequence) {
                UsbHostLog.logError(TAG, "status verify err1:" + ret + " seq:"
                        + mSequence + " stBulkIo[0]:" + cmdBuffer[0] +
                        " stBulkIo[1]:" + cmdBuffer[1] + " stBulkIo[2]:" + cmdBuffer[2]
                        + " stBulkIo[3]:" + cmdBuffer[3]);
                ret = -3;
                continue;
            }
            // A bulk-in request may be answered with a status block.
            if (cmd == 1 && cmdBuffer[1] == 2) {
                return 0;
            }
            // Otherwise the reply's command must match the expected one: 2 for bulk-out and
            // status, 1 for bulk-in, and 4 for max data.
            if (cmdBuffer[1] != expect) {
                UsbHostLog.logError(TAG, "status verify err2:" + ret + " seq:" + mSequence);
                ret = -3;
                continue;
            }


            return 0;
        }
        UsbHostLog.logError(TAG, "cmd posvcom err:" + ret);
        return ret;
    }

    /**
     * Reads from the last reply in cmdBuffer, so it must run right after a status reply;
     * little-endian bytes {0x00, 0x10, 0x00, 0x00} give 4096.
     */
    private void readBufferSizes() {
        peerSendBufferSize = UsbProtocolUtil.readInt32(cmdBuffer, 12, ByteOrder.LITTLE_ENDIAN);
        peerRecvBufferSize = UsbProtocolUtil.readInt32(cmdBuffer, 16, ByteOrder.LITTLE_ENDIAN);

        UsbHostLog.logDebug(TAG, "peer device send buffer size:" + peerSendBufferSize);
        UsbHostLog.logDebug(TAG, "peer device recv buffer size:" + peerRecvBufferSize);
    }

    /**
     * Queries the peer once per session under the new protocol; if that query fails, or under the
     * old protocol, it falls back to 508.
     */
    private void ensureMaxData() {
        if (mPeerMaxData > 0) {
            return;

        }

        if (mNewProtocol) {
            cmdMaxData();
        }
        if (mPeerMaxData < 0) {
            mPeerMaxData = DEFAULT_MAX_DATA;
        }
    }
}
