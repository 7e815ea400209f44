/*
 * USB host channel: getPeerDevice lists devices with their interfaces and an isPaxDevice flag, and
 * setUsbDevice chooses the device, interface and endpoint transfer type.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        ArrayList<UsbInterface> getDeviceInterfaces();

        boolean isPaxDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endPointXferType);

    void setPaxDaemonMode(boolean isDaemonMode);
}
