/*
 * Converts between the 18-byte standard USB device descriptor layout and a plain object with one
 * field per descriptor entry. fromBytes reads each field at its fixed offset and toBytes writes it
 * back at the same offset. The four two-byte fields (bcdUsb, idVendor, idProduct, bcdDevice) are
 * little-endian, as the USB standard defines, so a round trip reproduces the first 18 bytes.
 * UsbProtocolUtil runs fromBytes on a connection's raw descriptors to get the device release
 * number.
 */
package com.pax.usbhost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class UsbDeviceDescriptor {
    byte bLength;
    byte bDescriptorType;
    short bcdUsb; // usb specification release number
    byte deviceClass; // usb class
    byte deviceSubClass; // usb sub class
    byte deviceProtocol; // usb protocol
    byte maxPacketSize0; // max packet size for end point 0

    short idVendor;
    short idProduct;
    short bcdDevice; // release number of device
    byte manufacturerIndex;
    byte productIndex;
    byte serialNumberIndex;
    byte configurationCount;

    private UsbDeviceDescriptor() {
    }

    /**
     * Returns null for a null array or one shorter than 18 bytes. Longer arrays are accepted and
     * only their first 18 bytes are read, as with raw descriptors that continue into configuration
     * descriptors.
     */
    public static UsbDeviceDescriptor fromBytes(byte[] buffer) {
        if (buffer == null || buffer.length < 18) {
            return null;
        }
        UsbDeviceDescriptor device = new UsbDeviceDescriptor();
        device.bLength = buffer[0];
        device.bDescriptorType = buffer[1];
        device.bcdUsb = readShort(buffer, 2, 2, ByteOrder.LITTLE_ENDIAN);
        device.deviceClass = buffer[4];
        device.deviceSubClass = buffer[5];
        device.deviceProtocol = buffer[6];
        device.maxPacketSize0 = buffer[7];
        // Bytes 8 and 9 holding {0x34, 0x12} give idVendor 0x1234.
        device.idVendor = readShort(buffer, 8, 2, ByteOrder.LITTLE_ENDIAN);
        device.idProduct = readShort(buffer, 10, 2, ByteOrder.LITTLE_ENDIAN);
        device.bcdDevice = readShort(buffer, 12, 2, ByteOrder.LITTLE_ENDIAN);
        device.manufacturerIndex = buffer[14];
        device.productIndex = buffer[15];
        device.serialNumberIndex = buffer[16];
        device.configurationCount = buffer[17];
        return device;
    }

    /**
     * Null in gives null out; otherwise the result is a new 18-byte array.
     */
    public static byte[] toBytes(UsbDeviceDescriptor d) {
        if (d == null) {
            return null;
        }
        byte[] device = new byte[18];
        device[0] = d.bLength;
        device[1] = d.bDescriptorType;
        System.arraycopy(shortToBytes(d.bcdUsb, ByteOrder.LITTLE_ENDIAN), 0, device, 2, 2);
        device[4] = d.deviceClass;
        device[5] = d.deviceSubClass;
        device[6] = d.deviceProtocol;
        device[7] = d.maxPacketSize0;
        System.arraycopy(shortToBytes(d.idVendor, ByteOrder.LITTLE_ENDIAN), 0, device, 8, 2);
        System.arraycopy(shortToBytes(d.idProduct, ByteOrder.LITTLE_ENDIAN), 0, device, 10, 2);
        System.arraycopy(shortToBytes(d.bcdDevice, ByteOrder.LITTLE_ENDIAN), 0, device, 12, 2);
        device[14] = d.manufacturerIndex;
        device[15] = d.productIndex;
        device[16] = d.serialNumberIndex;
        device[17] = d.configurationCount;
        return device;
    }

    /**
     * Wrapping at offset sets the read position there, so getShort takes bytes offset and offset+1
     * in the given order; every call here passes size 2.
     */
    private static short readShort(byte[] b, int offset, int size, ByteOrder endian) {
        ByteBuffer buffer = ByteBuffer.wrap(b, offset, size);
        buffer.order(endian);
        return buffer.getShort();
    }

    /**
     * Little-endian puts the low byte first, so 0x0200 becomes {0x00, 0x02}.
     */
    private static byte[] shortToBytes(short s, ByteOrder endian) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(endian);
        buffer.putShort(s);
        return buffer.array();
    }
}
