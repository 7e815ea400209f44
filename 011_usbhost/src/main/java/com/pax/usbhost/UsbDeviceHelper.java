/*
 * Static helpers for the steps before a bulk channel can run: picking bulk endpoints from an
 * interface, opening the device and claiming the interface, and getting the user's permission for
 * the device. requestPermission blocks the calling thread on a shared lock until a broadcast
 * receiver registered for the permission result wakes it or the timeout ends. It then answers from
 * UsbManager.hasPermission. UsbManager.openDevice needs that permission, so requestPermission has
 * to succeed before openDevice can return a connection.
 */
package com.pax.usbhost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

class UsbDeviceHelper {
    private static final String TAG = "UsbHost";
    /**
     * Used both for the receiver's filter and for the pending intent, so the system's reply
     * matches the filter.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";

    private UsbDeviceHelper() {
    }

    /**
     * 在usb device 获得相应的in/out 端点
     *
     * @param usbInterface 要找的usb节点
     * @return UsbEndpoint[0] == outPoint
     * UsbEndpoint[1] == inPoint
     */
    public static UsbEndpoint[] findEndpoints(UsbInterface usbInterface) {
        UsbHostLog.logDebug(TAG, "try findEndpoints");
        UsbEndpoint endpoint;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        int endPointCount = usbInterface.getEndpointCount();
        UsbHostLog.logDebug(TAG, "endpoint count = " + endPointCount);
        // Keeps the first bulk OUT and the first bulk IN endpoint in interface order; later bulk
        // endpoints are ignored, and non-bulk endpoints are only logged.
        for (int i = 0; i < endPointCount; i++) {
            endpoint = usbInterface.getEndpoint(i);
            UsbHostLog.logDebug(TAG, "############" + i + "-" + endpoint + "###########");
            int type = endpoint.getType();
            int direction = endpoint.getDirection();
            if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (direction == UsbConstants.USB_DIR_OUT &&
                        out == null) {
                    out = endpoint;
                    UsbHostLog.logDebug(TAG, "find Out endpoints success, address = 0x" +
                            Integer.toHexString(out.getAddress()));
                    UsbHostLog.logDebug(TAG, "Out endpoint MaxPacketSize = " + out.getMaxPacketSize());
                } else if (direction == UsbConstants.USB_DIR_IN &&
                        in == null) {
                    in = endpoint;
                    UsbHostLog.logDebug(TAG, "find In endpoints success, address = 0x" +
                            Integer.toHexString(in.getAddress()));
                    UsbHostLog.logDebug(TAG, "In endpoint MaxPacketSize = " + in.getMaxPacketSize());
                }
            } else {
                UsbHostLog.logDebug(TAG, "not bulk interface");
            }
        }
        // Only logged. A missing endpoint still leaves a null in its slot of the returned array,
        // so callers must check each entry.
        if (in == null && out == null) {
            UsbHostLog.logError(TAG, "epOut & epIn Not found");
        }
        UsbEndpoint[] ends = new UsbEndpoint[2];
        ends[0] = out;
        ends[1] = in;
        return ends;
    }

    /**
     * Returns a connection with the interface claimed, or null. If the claim fails, the opened
     * connection is closed before returning.
     */
    public static UsbDeviceConnection openDevice(Context context, UsbDevice device, UsbInterface usbInterface) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection usbConnection = usbManager.openDevice(device);
        if (usbConnection == null) {
            UsbHostLog.logError(TAG, "Open device failed");
            return null;
        }
        // Tries a normal claim first, and only if that fails claims with force set to true, which
        // detaches a kernel driver bound to the interface.
        if (!usbConnection.claimInterface(usbInterface, false)
                && !usbConnection.claimInterface(usbInterface, true)) {
            UsbHostLog.logError(TAG, "claim interface failed");
            usbConnection.close();
            return null;
        }
        UsbHostLog.logDebug(TAG, "claim interface success");
        return usbConnection;
    }

    /**
     * Static monitor shared by all requestPermission calls and their receivers; the receiver's
     * notifyAll wakes every waiter, including waiters from other requests running at the same
     * time.
     */
    private static final Object LOCK = new Object();

    /**
     * Returns 0 if permission is held after the attempt and -1 otherwise. Without permission it
     * registers a single-use receiver, sends the system request and waits up to timeoutMillis; a
     * value of 0 makes Object.wait block until notified. The result is read from UsbManager, not
     * from the broadcast extras.
     */
    public static int requestPermission(Context context, UsbDevice usbDevice, int timeoutMillis) {
        UsbHostLog.logDebug(TAG, ">>try request permission");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) {
            UsbHostLog.logWarn(TAG, "No permission, request permission");
            BroadcastReceiver usbPermissionActionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UsbDevice device;
                    UsbHostLog.logDebug(TAG, "usbPermissionActionReceiver");
                    if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                        // The extras are only logged here; the final hasPermission call makes the
                        // decision.
                        synchronized (this) {
                            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                    && (device != null)) {
                                UsbHostLog.logDebug(TAG, "USB EXTRA_PERMISSION_GRANTED");
                            } else {
                                UsbHostLog.logDebug(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
                            }
                        }
                        // Wakes the waiting requester whether the user granted or denied.
                        synchronized (LOCK) {
                            LOCK.notifyAll();
                        }
                    }
                }
            };
            IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
            // From API 33 the receiver says it is not exported; it only gets this app's own
            // broadcast, which the pending intent below sends.
            if (Build.VERSION.SDK_INT > 32) {
                context.registerReceiver(usbPermissionActionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbPermissionActionReceiver, permissionFilter);
            }

            int flags;
            // Above API 30 the mutability flag must be explicit, and the system needs it mutable
            // to add the device extras; the intent names this app's package so no other app gets it.
            if (Build.VERSION.SDK_INT > 30) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
            try {
                synchronized (LOCK) {
                    // Requested while LOCK is held, so the receiver's notify can only come once
                    // this wait has started.
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    UsbHostLog.logDebug(TAG, "wait permission start....");
                    // Returns on notify, on timeout or on a spurious wakeup; each case goes on to
                    // the final check.
                    LOCK.wait(timeoutMillis);
                }
            } catch (InterruptedException e) {
                // Fall through to the permission check below.
            }
            // Reached both after a normal wait and after an interruption, so the receiver is
            // unregistered on both paths.
            context.unregisterReceiver(usbPermissionActionReceiver);
            UsbHostLog.logDebug(TAG, "request permission end");
        } else {
            UsbHostLog.logDebug(TAG, "Has permission");
        }
        return usbManager.hasPermission(usbDevice) ? 0 : -1;
    }
}
