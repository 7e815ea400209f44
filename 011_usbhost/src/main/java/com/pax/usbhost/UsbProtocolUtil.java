/*
 * Low-level helpers for the posvcom transfer: reading the device release number from the raw
 * descriptors, sending a vendor control request, computing and checking the two checksum styles,
 * and decoding 32-bit integers. writeChecksum and verifyChecksum both read the 16-bit length from
 * bytes 2 and 3 and treat the frame as starting at index 0. verifyChecksum clears the checksum
 * nibbles on success, so callers then see plain sequence and command bytes.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteOrder;

class UsbProtocolUtil {

    private static final String TAG = "UsbHost";
    private UsbProtocolUtil() {
    }

    /**
     * If the raw descriptors are null or shorter than 18 bytes, fromBytes returns null and reading
     * bcdDevice throws a NullPointerException.
     */
    public static short getReleaseNumber(UsbDeviceConnection usbDeviceConnection) {
        UsbDeviceDescriptor stUsbDevDesc = UsbDeviceDescriptor.fromBytes(
                usbDeviceConnection.getRawDescriptors());

        UsbHostLog.logDebug(TAG, "Device release number: 0x" + Integer
                .toHexString(stUsbDevDesc.bcdDevice));

        return stUsbDevDesc.bcdDevice;
    }

    /**
     * Sends a host-to-device vendor request (request type 0x40) with request 1, the given value
     * and no data, using a 200 ms timeout; it returns controlTransfer's result, which is negative
     * on failure.
     */
    public static int vendorCommand(UsbDeviceConnection usbDeviceConnection, int request) {
        return usbDeviceConnection
                .controlTransfer(0x0040, 0x01,
                        request,
                        0x00, null, 0, 0, 200);
    }

    /**
     * 根据数据长度计算异或校验
     * @param buf 输入数据
     * @param len 数据长度
     * @return 校验结果
     */
    public static byte xorChecksum(byte[] buf, int len) {
        // Covers indices 0 to len-1, so the header is included; {0x01, 0x02, 0x04} with len 3
        // gives 0x07.
        byte checksum = 0;
        for (int i = 0; i < len; ++i) {
            checksum ^= buf[i];
        }
        return checksum;
    }

    /**
     * 把校验值写入头部前两个字节的高4位（按照协议规则），发送前调用
     * @param buf 输入数据
     */
    public static void writeChecksum(byte[] buf) {
        // XORs bytes 2 through 3+length with the low nibbles of bytes 0 and 1. The checksum's high
        // nibble goes into byte 0's high nibble and its low nibble into byte 1's high nibble. Byte
        // 1's high nibble is OR-ed in, so it must already be clear.
        int dn = 0;
        dn |= ((buf[2]) & 0x00ff);
        dn |= ((buf[3] << 8) & 0xff00);
        dn += 4;

        byte checksum = 0;
        for (int i = 2; i < dn; ++i) {
            checksum ^= buf[i];
        }
        checksum ^= ((buf[0]) & 0x0f);
        checksum ^= ((buf[1]) & 0x0f);

        buf[0] = (byte) ((buf[0] & 0x0f) | (checksum & 0xf0));
        buf[1] |= (checksum << 4) & 0xf0;
    }

    /**
     * 确认接收到的数据校验是否正确（按照协议规则）
     * @param buf 接收到的数据
     * @return 0：正确
     *         -1: 错误
     *         -2: 数据长度不足
     */
    public static int verifyChecksum(byte[] buf) {
        int dn = 0;
        dn |= ((buf[2]) & 0x00ff);
        dn |= ((buf[3] << 8) & 0xff00);
        dn += 4;
        // Returns -2 when the declared length runs past the array.
        if (dn > buf.length) {
            UsbHostLog.logError(TAG, "verify_checksum:dn=" + dn + ",buffer len=" + buf.length + ",dn > buffer len");
            return -2;
        }
        byte checksum = 0;
        for (int i = 2; i < dn; ++i) {
            checksum ^= buf[i];
        }
        checksum ^= ((buf[0]) & 0x0f);
        checksum ^= ((buf[1]) & 0x0f);

        // Rebuilds the stored value from byte 0's high nibble and byte 1's high nibble, mirroring
        // writeChecksum.
        if (checksum != (byte) (((buf[1] >> 4) & 0x0f) | (buf[0] & 0xf0))) {
            return -1;
        }

        // Cleared only on success, leaving byte 0 with just the sequence and byte 1 with just the
        // command.
        buf[0] &= 0x0f;
        buf[1] &= 0x0f;
        return 0;
    }

    /**
     * 按字节序从缓冲区读取4字节整数
     * @param buf         输入缓冲区
     * @param offset      偏移
     * @param byteOrder   字节序
     * @return 读取的整数
     */
    public static int readInt32(byte[] buf, int offset, ByteOrder byteOrder)
            throws IllegalArgumentException {
        // Each byte is masked after shifting to stop sign extension; little-endian {0x00, 0x10,
        // 0x00, 0x00} gives 4096.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            return (buf[offset] << 24) & 0xff000000
                    | (buf[offset + 1] << 16) & 0x00ff0000
                    | (buf[offset + 2] << 8) & 0x0000ff00
                    | buf[offset + 3] & 0x000000ff;
        } else {
            return (buf[(offset + 3)] << 24) & 0xff000000
                    | (buf[(offset + 2)] << 16) & 0x00ff0000
                    | (buf[(offset + 1)] << 8) & 0x0000ff00
                    | (buf[offset] & 0x000000ff);
        }
    }
}
