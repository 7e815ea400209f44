/*
 * Finds attached USB devices, wraps each in a UsbDevInfo that keeps only the interfaces of the
 * class picked from its vendor and product id, and lets a caller choose a device and interface
 * before connect(). connect() fills in a default choice when none was made, asks for permission,
 * opens the device, finds the OUT and IN endpoints, opens either UsbPosvcomTransfer or
 * UsbBulkTransfer, and registers a detach receiver. send, recv, recvNonBlocking, reset and
 * isConnected all go through whichever of those two objects usesPosvcomProtocol() selects.
 * selectedDevice, with its selected interface and connection, is the shared state. The volatile
 * receiving flag lets cancelRecv, disconnect and reset stop a recv loop from another thread. The
 * expected call order is an optional selection, then connect, then transfers, then disconnect.
 */
package com.pax.usbhost;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.usbhost.exception.UsbHostException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * USB channel
 *
 * USBChannel use CDC(communications device class, model USB virtual  serial port) method to transfer data between USB devices and android devices
 * PAX device(vendorId == 0x1234) use Posvcom protocol(bulktransfer)
 * Other devices use CDC protocol(bulktransfer)
 *
 */
@SuppressLint("NewApi")
public class UsbHost {
    private final static String TAG = "UsbHost";

    /**
     * One enumerated device. interfaceList is fixed when the object is built, while
     * selectedInterface and connection are filled in later by the selection methods and connect().
     * getUsbDevList builds new instances on every call, so a selection made on one instance is not
     * seen through another.
     */
    public static class UsbDevInfo {
        private UsbDevice device;
        private UsbInterface selectedInterface;
        private UsbDeviceConnection connection;
        /**
         * True for any of the three vendor constants. The secondary vendor id still falls into the
         * CDC branch of collectInterfaces, so such a device is paxDevice but never uses the
         * Posvcom path.
         */
        private final boolean paxDevice;
        /**
         * Holds only interfaces whose class matches the one collectInterfaces expects, in device
         * interface order. It may be empty, and the selection methods then refuse the device.
         */
        private final ArrayList<UsbInterface> interfaceList;

        private UsbDevInfo(UsbDevice device) {
            this.device = device;
            int vendorId = device.getVendorId();
            this.paxDevice = vendorId == PAX_VENDOR_ID_TRADITIONAL || vendorId == PAX_VENDOR_ID_SECONDARY || vendorId == PAX_VENDOR_ID_REGISTERED;
            this.interfaceList = collectInterfaces(device);
        }

        public UsbDevice getDevice() {
            return device;
        }

        public boolean isPaxDevice() {
            return paxDevice;
        }

        /**
         * Both conditions must hold. A registered-vendor device that was given CDC data interfaces
         * returns false here. This must be called only after an interface has been selected,
         * because it reads selectedInterface.
         */
        private boolean usesPosvcomProtocol() {
            return paxDevice && selectedInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC;
        }

        /**
         * The field itself is returned, so the index passed to setUsbDevTobeConnected refers to
         * this same list.
         */
        public ArrayList<UsbInterface> getInterfaceList() {
            return interfaceList;
        }

        /**
         * Picks one interface class from the vendor and product id, then keeps every interface of
         * exactly that class. Any other vendor, including the secondary vendor constant, gets CDC
         * data.
         */
        private ArrayList<UsbInterface> collectInterfaces(UsbDevice device) {
            int expectedInterfaceClass;
            int vendorId = device.getVendorId();
            UsbHostLog.logDebug(UsbHost.TAG, "getVendorId = 0x" + Integer.toHexString(vendorId));

            if (vendorId == PAX_VENDOR_ID_TRADITIONAL) {
                // traditional PAX device, should take Posvcom protocol
                UsbHostLog.logDebug(UsbHost.TAG, "PAX traditional unregistered device - Take Posvcom protocol");
                expectedInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;

            } else if (vendorId == PAX_VENDOR_ID_REGISTERED) {
                // new registered PAX device
                UsbHostLog.logDebug(UsbHost.TAG, "PAX new registered device");
                // Only the top and bottom nibbles count. For example, 0x100B gives group 1 and
                // variant 0xB, so the device takes the vendor-specific class. 0x1F0B gives the
                // same result because the middle bits are ignored. 0x2003 gives group 2 and so
                // takes CDC data.
                int productId = device.getProductId();
                UsbHostLog.logDebug(UsbHost.TAG, "getProductId = 0x" + Integer.toHexString(productId));

                // extract high 4 bits
                int productGroup = (productId >>> 12) & 0x0F;
                // low 4 bits is the product variant
                int productVariant = productId & 0x0F;

                // these product groups and variants should take Posvcom protocol
                if ((productGroup == 0 || productGroup == 1) && (productVariant == 1 || productVariant == 0x0B || productVariant == 0X0E || productVariant == 0X0F)) {
                    UsbHostLog.logDebug(UsbHost.TAG, "PAX new registered device - Take Posvcom protocol");
                    expectedInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;

                } else {
                    UsbHostLog.logDebug(UsbHost.TAG, "PAX new registered device - Take CDC protocol");
                    expectedInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
                }
            } else {
                // not PAX device, take CDC protocol
                UsbHostLog.logDebug(UsbHost.TAG, "Other device - Take CDC protocol");
                expectedInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
            }

            // Interfaces of any other class, such as a CDC communication interface next to the
            // data interface, are left out. Index 0 in the result is therefore not the device's
            // interface 0.
            ArrayList<UsbInterface> result = new ArrayList<>();
            int interfaceCount = device.getInterfaceCount();
            UsbHostLog.logDebug(UsbHost.TAG, "interface count: " + interfaceCount);

            for (int posInterface = 0; posInterface < interfaceCount; posInterface++) {
                UsbInterface ntfc = device.getInterface(posInterface);
                UsbHostLog.logDebug(UsbHost.TAG, "interface " + posInterface + " : " + ntfc);
                if (ntfc.getInterfaceClass() == expectedInterfaceClass) {
                    result.add(ntfc);
                    UsbHostLog.logDebug(UsbHost.TAG, "found one interface");
                }
            }
            return result;
        }

        /**
         * Used only in log messages. selectedInterface may still be null here when no selection
         * has been made.
         */
        private String describe() {
            StringBuilder sb = new StringBuilder("current device: " + device + "\n, interface count: " + interfaceList.size());
            for (UsbInterface ntfc : interfaceList) {
                sb.append("\n");
                sb.append(ntfc.toString());
            }
            sb.append("\ncurrent usbInterface: ").append(selectedInterface);

            return sb.toString();
        }
    }

    /**
     * All three ids set paxDevice, but only TRADITIONAL and REGISTERED change the interface class
     * chosen in collectInterfaces.
     */
    private static final int PAX_VENDOR_ID_TRADITIONAL = 0x1234;
    private static final int PAX_VENDOR_ID_SECONDARY = 0x327;
    private static final int PAX_VENDOR_ID_REGISTERED = 0x2FB8;

    private final Context context;
    /**
     * Stays null until a selection method or connect() sets it. disconnect() keeps the object but
     * clears its selectedInterface.
     */
    private UsbDevInfo selectedDevice;
    /**
     * Volatile because cancelRecv, disconnect and reset clear it without taking the monitor while
     * recv holds the monitor and polls the flag.
     */
    private volatile boolean receiving;

    /**
     * Created and registered once by connect(), and unregistered and cleared by disconnect(), so
     * the next connect registers a new one.
     */
    private BroadcastReceiver detachReceiver;
    /**
     * All three timeouts are in milliseconds. connectTimeout goes to the permission request.
     * recvTimeout bounds the whole recv loop rather than each transfer. sendTimeout is passed only
     * on the CDC send path.
     */
    private int connectTimeout;
    private int recvTimeout;
    private int sendTimeout;

    /**
     * Interface index or port type used by connect() when no interface has been selected.
     */
    @Deprecated
    private int daemonMode = 0;

    /**
     * Constructor
     *
     * @param context where USBChannel will be used
     */
    public UsbHost(Context context) {
        this.context = context;
        this.connectTimeout = 20000;
        this.recvTimeout = 20000;
        this.sendTimeout = 20000;
    }
	
    /**
     * get connection timeout
     *
     * @return connection timeout
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * set connection timeout
     *
     * @param timeoutMs connection timeout, unit: ms, default is 20s
     */
    public void setConnectTimeout(int timeoutMs) {
        // No range check is made; the value is passed on as it is.
        this.connectTimeout = timeoutMs;
    }

    /**
     * get receive timeout
     *
     * @return receive timeout
     */
    public int getRecvTimeout() {
        return recvTimeout;
    }

    /**
     * Set receive timeout
     *
     * @param timeoutMs receive timeout,unit: ms, default is 20s
     */
    public void setRecvTimeout(int timeoutMs) {
        this.recvTimeout = timeoutMs;
    }

    /**
     * get send timeout
     *
     * @return send timeout
     */
    public int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * Set send timeout
     *
     * @param timeoutMs send timeout,unit: ms, default is 20s
     */
    public void setSendTimeout(int timeoutMs) {
        this.sendTimeout = timeoutMs;
    }

    /**
     * get the list containing all the USB devices
     *
     * @return UsbInfo list
     */
    public ArrayList<UsbDevInfo> getUsbDevList() {
        UsbHostLog.logDebug(TAG, ">>getUsbDevList");
        // Without the USB host feature an empty list is returned, and connect() turns that into
        // ERR_CONNECT.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            UsbHostLog.logDebug(TAG, "SUPPORT USB HOST!");
            ArrayList<UsbDevInfo> result = new ArrayList<>();
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // HashMap iteration order is not defined, so which device ends up at index 0, and
            // becomes connect()'s fallback, is not predictable.
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            UsbHostLog.logDebug(TAG, "device count: " + deviceList.size());
            for (UsbDevice posdevice : deviceList.values()) {
                UsbHostLog.logDebug(TAG, "###########################################");
                UsbHostLog.logDebug(TAG, "" + posdevice);
                UsbHostLog.logDebug(TAG, "###########################################");
                result.add(new UsbDevInfo(posdevice));
            }
            return result;
        } else {
            UsbHostLog.logError(TAG, "NOT SUPPORT USB HOST!");
            return new ArrayList<>();
        }
    }

    /**
     * select the specified USB device and interface,
     * For android device, should call setUsbDevTobeConnected4Android instead
     * After this, the process is ready to call connect().
     *
     * @param usbDevInfo        specified USB device
     * @param usbInterfaceIndex index of the interface that used to send/recv data
     * @return ture if successful
     */
    synchronized public boolean setUsbDevTobeConnected(UsbDevInfo usbDevInfo, int usbInterfaceIndex) {
        // usbInterfaceIndex indexes the filtered interfaceList, not the raw interface numbers. A
        // device with a CDC communication interface at 0 and a CDC data interface at 1 has only
        // one entry, so the right index is 0. A false return leaves the earlier selection
        // untouched.
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected");
        if (usbDevInfo == null) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo == null");
            return false;
        }

        if (usbDevInfo.interfaceList.isEmpty()) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo.interfaceList count == 0");
            return false;
        }

        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected usbDevInfo: " + usbDevInfo.describe());
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected usbInterfaceIndex: " + usbInterfaceIndex);

        int count = usbDevInfo.interfaceList.size();
        if (usbInterfaceIndex < 0 || usbInterfaceIndex >= count) {
            UsbHostLog.logError(TAG, "setUsbDevTobeConnected failed, usbInterface not found");
            return false;
        }

        selectedDevice = usbDevInfo;
        selectedDevice.selectedInterface = usbDevInfo.interfaceList.get(usbInterfaceIndex);
        UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.selectedInterface);
        return true;
    }

    /**
     * select the specified USB device and interface
     * After this, the process is ready to call connect().
     *
     * @param device          specified USB device
     * @param usbInterface    specified USB Interface of the device
     * @param endPointXferType specified USB end point
     */
    @Deprecated
    synchronized public void setUsbDevTobeConnected(UsbDevice device, UsbInterface usbInterface, int endPointXferType) {
        // Looks the device up in a fresh enumeration and stores usbInterface as given, without
        // checking that it is in interfaceList. If no device matches, nothing changes and the
        // caller is not told.
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected");
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected device: " + device);
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected interface: " + usbInterface);
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected endPointXferType: " + endPointXferType);

        if (device == null) {
            UsbHostLog.logError(TAG, "Parameter device == null");
            return;
        }

        List<UsbDevInfo> devList = getUsbDevList();
        for (int i = 0; i < devList.size(); i++) {
            UsbHostLog.logDebug(TAG, "Try device index " + i);
            UsbDevInfo info = devList.get(i);
            if (info.device.equals(device)) {
                UsbHostLog.logDebug(TAG, "device " + i + " match");
                selectedDevice = info;
                selectedDevice.selectedInterface = usbInterface;
                break;
            } else {
                UsbHostLog.logError(TAG, "device " + i + " mismatch, continue");
            }
        }

    }

    /**
     * Android specified. Select the specified USB device and interface.
     * After this, the process is ready to call connect().
     *
     * @param usbDevInfo AndroidUSBDevInfo
     * @param portType   selects one of the device's CDC data interfaces, depending on its product id
     * @return ture if successful
     */
    public synchronized boolean setUsbDevTobeConnected4Android(UsbDevInfo usbDevInfo, int portType) {
        // The device is chosen first, and then the product-id nibbles decide how portType maps to
        // one of its CDC data interfaces.
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android");
        if (usbDevInfo == null) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo == null");
            return false;
        }

        if (usbDevInfo.interfaceList.isEmpty()) {
            UsbHostLog.logError(TAG, "Parameter usbDevInfo.interfaceList count == 0");
            return false;
        }

        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android usbDevInfo: " + usbDevInfo.describe());
        UsbHostLog.logDebug(TAG, ">>setUsbDevTobeConnected4Android portType: " + portType);

        // This is assigned before any check below, so even when the method returns false this
        // device stays selected, with whatever selectedInterface it already had.
        selectedDevice = usbDevInfo;

        int productId = usbDevInfo.getDevice().getProductId();
        UsbHostLog.logDebug(TAG, "pid = 0x" + Integer.toHexString(productId));

        // extract high 4 bits
        int productGroup = (productId >>> 12) & 0x0F;
        // low 4 bits is the product variant
        int productVariant = productId & 0x0F;

        // Only product groups 2 and 5 are accepted. For example, 0x3001 has group 3 and returns
        // false.
        if (productGroup != 0x02 && productGroup != 0x05) {
            UsbHostLog.logError(TAG, "Not Android device");
            return false;
        }

        // interfaceList is filtered again to CDC data. For a traditional-vendor device, whose list
        // holds vendor-specific interfaces, this leaves nothing, and every branch below then
        // fails.
        List<UsbInterface> comInterfaces = new ArrayList<>();
        for (UsbInterface usbInterface : usbDevInfo.interfaceList) {
            int interfaceClass = usbInterface.getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbHostLog.logDebug(TAG, "CDC interface, class = " + interfaceClass);
                comInterfaces.add(usbInterface);
            } else {
                UsbHostLog.logDebug(TAG, "NON-CDC interface, class = " + interfaceClass);
            }
        }

        int count = comInterfaces.size();
        UsbHostLog.logDebug(TAG, "CDC interface count: " + count);
        for (int i = 0; i < count; i++) {
            UsbHostLog.logDebug(TAG, "CDC usbInterface " + i + " : " + comInterfaces.get(i));
        }

        // Group 2 with variant 3 or 0xF, for example 0x200F. portType 0 selects the first CDC
        // interface and portType 2 the second. portType 1, or a missing interface, returns false.
        if (productGroup == 0x2 && (productVariant == 0x3 || productVariant == 0xf)) {
            // logic 1: variant 0x3 or 0xf,
            // port 0 is the first CDC interface, port 2 the second
            if (portType == 0 && !comInterfaces.isEmpty()) {
                selectedDevice.selectedInterface = comInterfaces.get(0);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.selectedInterface);
                return true;
            } else if (portType == 2 && comInterfaces.size() >= 2) {
                selectedDevice.selectedInterface = comInterfaces.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.selectedInterface);
                return true;
            } else {
                UsbHostLog.logError(TAG, "acm" + portType + " not found");
                return false;
            }
        } else if (productGroup == 0x5 && (productVariant == 0 || productVariant == 1)) {
            // logic 2: variant 0 or 1,
            // CDC ports indexed from 1
            if (portType == 1 && !comInterfaces.isEmpty()) {
                selectedDevice.selectedInterface = comInterfaces.get(0);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.selectedInterface);
                return true;
            } else if (portType == 2 && comInterfaces.size() >= 2) {
                selectedDevice.selectedInterface = comInterfaces.get(1);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.selectedInterface);
                return true;
            } else {
                UsbHostLog.logError(TAG, "acm" + portType + " not found");
                return false;
            }
        } else {
            // logic 3
            // other Android devices: portType is the CDC interface index
            if (portType < count) {
                selectedDevice.selectedInterface = comInterfaces.get(portType);
                UsbHostLog.logDebug(TAG, "Set usbInterface: " + selectedDevice.selectedInterface);
                return true;
            } else {
                UsbHostLog.logError(TAG, "setUsbDevTobeConnected4Android failed");
                return false;
            }
        }
    }

    /**
     * set daemon mode or not
     *
     * @param isDaemonMode PAX daemon mode
     */
    @Deprecated
    public void setPaxDaemonMode(boolean isDaemonMode) {
        UsbHostLog.logDebug(TAG, ">>setPaxDaemonMode:" + isDaemonMode);
        // Stored as 1 or 0. connect() passes this value as the interface index, or as portType for
        // devices in groups 2 and 5, whenever it has to pick an interface itself.
        this.daemonMode = isDaemonMode ? 0x1 : 0x0;
    }

    /**
     * build USB channel connection<br>
     *
     * @throws UsbHostException when no usable device or interface is found, or the connection fails
     */
    synchronized public void connect() throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>connect timeout=" + getConnectTimeout());
        // With no prior selection, a fresh enumeration is taken. Its first entry is the fallback,
        // and the first paxDevice in it is preferred.
        if (selectedDevice == null) {
            UsbHostLog.logDebug(TAG, "Use default settings");
            List<UsbDevInfo> usbDevList = getUsbDevList();
            if (usbDevList.isEmpty()) {
                UsbHostLog.logError(TAG, "UsbDevInfo count : 0");
                throw new UsbHostException(UsbHostException.ERR_CONNECT);
            }

            // use first device by default
            selectedDevice = usbDevList.get(0);
            for (UsbDevInfo info : usbDevList) {
                // try to use PAX device
                if (info.paxDevice) {
                    selectedDevice = info;
                    break;
                }
            }
        }

        // still need to select usbinterface
        if (selectedDevice.selectedInterface == null) {
            // The device is checked again by name against a fresh enumeration. When it is found,
            // the existing selectedDevice object is kept. When it is not, the same default rule as
            // above picks a device from the new list.
            String selectedName = selectedDevice.device.getDeviceName();
            UsbHostLog.logDebug(TAG, "device name: " + selectedName);

            List<UsbDevInfo> usbDevList = getUsbDevList();
            if (usbDevList.isEmpty()) {
                UsbHostLog.logError(TAG, "UsbDevInfo count : 0");
                throw new UsbHostException(UsbHostException.ERR_CONNECT);
            }

            boolean foundDevice = false;
            for (UsbDevInfo info : usbDevList) {
                if (info.device.getDeviceName().equals(selectedName)) {
                    foundDevice = true;
                    break;
                }
            }

            if (!foundDevice) {
                UsbHostLog.logError(TAG, "device " + selectedName + " not found");

                // use first device by default
                selectedDevice = usbDevList.get(0);
                for (UsbDevInfo info : usbDevList) {
                    // try to use PAX device
                    if (info.paxDevice) {
                        selectedDevice = info;
                        break;
                    }
                }
            }

            boolean ret;

            // android device
            int productId = selectedDevice.device.getProductId();
            // extract top 4 bits
            int productGroup = (productId >>> 12) & 0x0F;
            // Groups 2 and 5 use the Android selector with daemonMode as portType, and all other
            // devices use daemonMode as the list index. For example, daemonMode 0 on product id
            // 0x5000 lands in logic 2, which needs port 1 or 2, so connect throws ERR_CONNECT.
            if (productGroup == 0x02 || productGroup == 0x05) {
                ret = setUsbDevTobeConnected4Android(selectedDevice, daemonMode);
            } else {
                ret = setUsbDevTobeConnected(selectedDevice, daemonMode);
            }

            if (!ret) {
                throw new UsbHostException(UsbHostException.ERR_CONNECT);
            }

        }

        // connectTimeout is passed to the permission request, and any negative result aborts
        // before the device is opened.
        int ret = UsbDeviceHelper.requestPermission(context, selectedDevice.device, connectTimeout);
        if (ret < 0) {
            UsbHostLog.logError(TAG, "requestPermission error");
            throw new UsbHostException(UsbHostException.ERR_CONNECT);
        }

        // A connection left from an earlier connect is closed before it is replaced.
        if (selectedDevice.connection != null) {
            selectedDevice.connection.close();
        }
        // A null result is treated as failure, and no transfer object has been opened at that
        // point.
        selectedDevice.connection = UsbDeviceHelper.openDevice(context, selectedDevice.device, selectedDevice.selectedInterface);
        if (selectedDevice.connection == null) {
            UsbHostLog.logError(TAG, "claimInterface error");
            throw new UsbHostException(UsbHostException.ERR_CONNECT);
        }

        // The endpoint array holds OUT at index 0 and IN at index 1, in the same order that
        // open() expects them.
        UsbEndpoint[] endpoints = UsbDeviceHelper.findEndpoints(selectedDevice.selectedInterface);
        // Both directions are needed, because both transfer classes are opened with an OUT and an
        // IN endpoint.
        if (endpoints[0] == null || endpoints[1] == null) {
            UsbHostLog.logError(TAG, "findEndpoints error");
            throw new UsbHostException(UsbHostException.ERR_CONNECT);
        }

        // send, recv, recvNonBlocking, reset and isConnected reach the transfer object through the
        // same usesPosvcomProtocol() test. That test depends on selectedInterface, which keeps the
        // routing consistent until disconnect() clears it.
        if (selectedDevice.usesPosvcomProtocol()) {
            UsbPosvcomTransfer.getInstance().open(selectedDevice.connection, endpoints[0], endpoints[1]);
        } else {
            UsbBulkTransfer.getInstance().open(selectedDevice.connection, endpoints[0], endpoints[1]);
        }

        // Registration happens only after every step above has succeeded, so a failed connect
        // leaves no receiver behind.
        registerDetachReceiver();

        UsbHostLog.logDebug(TAG, ">connect success");
    }

    // disconnect usb connection
    public void disconnect() {
        UsbHostLog.logDebug(TAG, ">>disconnect");
        // Cleared before taking the monitor, so a recv loop that holds the lock sees the flag at
        // its next check, throws ERR_CANCEL and releases the lock for this method.
        receiving = false;
        synchronized (this) {
            UsbHostLog.logDebug(TAG, ">disconnect");
            if (selectedDevice != null) {
                if (selectedDevice.connection != null) {
                    if (selectedDevice.selectedInterface != null) {
                        UsbHostLog.logDebug(TAG, ">>device connection: " + selectedDevice.connection);
                        // Clearing selectedInterface makes isConnected() return false. The next
                        // connect() then runs interface selection again using daemonMode.
                        selectedDevice.connection.releaseInterface(selectedDevice.selectedInterface);
                        selectedDevice.selectedInterface = null;
                        UsbHostLog.logDebug(TAG, "release interface");
                    }

                    selectedDevice.connection.close();
                }

                // Both transfer objects are closed, whichever one connect() opened.
                UsbPosvcomTransfer.getInstance().close();
                UsbBulkTransfer.getInstance().close();
                UsbHostLog.logDebug(TAG, "device connection has been closed");
            }

            // Unregistering here lets a later connect() register a fresh receiver.
            if (detachReceiver != null) {
                context.unregisterReceiver(detachReceiver);
                detachReceiver = null;
            }
        }
    }

    /**
     * check whether the USB is connected or not
     */
    public boolean isConnected() {
        if (selectedDevice == null || selectedDevice.selectedInterface == null) {
            return false;
        }

        // The answer comes from the transfer object's open state, so a closed channel reads as
        // disconnected even while an interface is still selected.
        return selectedDevice.usesPosvcomProtocol() ? UsbPosvcomTransfer.getInstance().isOpen() : UsbBulkTransfer.getInstance().isOpen();
    }

    /**
     * Register a receiver that disconnects when the selected USB device is detached
     */
    private void registerDetachReceiver() {
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Broadcasts that carry no device are ignored.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }

                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { // catch usb be off event
                        UsbHostLog.logWarn(TAG, ">>ACTION_USB_DEVICE_DETACHED");
                        // All four fields must match the selected device before disconnect() is
                        // called, so detaching another device does not close this connection.
                        if (device.getDeviceId() == selectedDevice.device.getDeviceId()
                                && device.getDeviceName().equals(selectedDevice.device.getDeviceName())
                                && device.getVendorId() == selectedDevice.device.getVendorId()
                                && device.getProductId() == selectedDevice.device.getProductId()) {
                            UsbHostLog.logWarn(TAG, ">>call disconnect");
                            // This runs on the receiver's thread and waits for the monitor, but
                            // because disconnect clears receiving first, a running recv ends at
                            // its next check.
                            disconnect();
                        }
                    }
                }
            };
            IntentFilter detachFilter = new IntentFilter();
            detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(detachReceiver, detachFilter);
        }
    }

    /**
     * send data
     *
     * @param sendData data to send
     * @throws UsbHostException when the USB is disconnected or not all data is sent
     */
    synchronized public void send(byte[] sendData) throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>send, timeout=" + sendTimeout);

        // Null or empty data returns without an error, even when nothing is connected.
        if (sendData == null || sendData.length == 0) {
            UsbHostLog.logDebug(TAG, "no data, noting to do");
            return;
        }

        if (!isConnected()) {
            UsbHostLog.logError(TAG, "send error - not connected");
            throw new UsbHostException(UsbHostException.ERR_SEND);
        }

        int length;
        if (selectedDevice.usesPosvcomProtocol()) {
            UsbHostLog.logDebug(TAG, ">>posvcom send");
            // The Posvcom path receives no timeout from this class, so sendTimeout affects only
            // the CDC path.
            length = UsbPosvcomTransfer.getInstance().cmdSend(sendData, 0, sendData.length);
        } else {
            UsbHostLog.logDebug(TAG, ">>cdc send: " + sendData.length);
            length = UsbBulkTransfer.getInstance().bulkTransferOut(sendData, 0, sendData.length, sendTimeout);
        }

        // A short count throws ERR_SEND, but the bytes already written are not taken back.
        if (length != sendData.length) {
            UsbHostLog.logError(TAG, "send error, send data bytes=" + length);
            throw new UsbHostException(UsbHostException.ERR_SEND);
        }

        UsbHostLog.logDebug(TAG, "send success, send data bytes=" + length);
    }

    /**
     * recive data
     */
    synchronized public byte[] recv(int expLen) throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>recv, expLen=" + expLen + ", timeout=" + recvTimeout);

        if (!isConnected()) {
            UsbHostLog.logError(TAG, "recv error - not connected");
            throw new UsbHostException(UsbHostException.ERR_RECV);
        }

        // The connection is checked first, so expLen 0 on a disconnected host still throws
        // ERR_RECV.
        if (expLen <= 0) {
            UsbHostLog.logWarn(TAG, "expect len <=0, nothing to do");
            return new byte[0];
        }

        byte[] result = new byte[expLen];

        // Set under the monitor. Another thread clearing it makes the loop below throw ERR_CANCEL.
        receiving = true;

        // This is an overall wall-clock deadline. Each transfer uses its own DEFAULT_TIMEOUT, so
        // the loop can run past the deadline by up to one such timeout.
        long deadline = System.currentTimeMillis() + getRecvTimeout();

        int alreadyRecv = 0; // accumulated valid data
        // For example, with expLen 10 and two transfers returning 4 and 6, the loop ends after the
        // second one with all 10 bytes.
        while (alreadyRecv < expLen && System.currentTimeMillis() < deadline) {
            if (!receiving) {
                UsbHostLog.logError(TAG, "recv terminated! currently recved " + alreadyRecv);
                throw new UsbHostException(UsbHostException.ERR_CANCEL);
            }

            int recvLen;
            if (selectedDevice.usesPosvcomProtocol()) {
                UsbHostLog.logDebug(TAG, ">>posvcom recv, remaining data len=" + (expLen - alreadyRecv));
                recvLen = UsbPosvcomTransfer.getInstance().cmdRecv(result, alreadyRecv, expLen - alreadyRecv, UsbPosvcomTransfer.DEFAULT_TIMEOUT);
            } else {
                UsbHostLog.logDebug(TAG, ">>cdc recv, remaining data len=" + (expLen - alreadyRecv));
                recvLen = UsbBulkTransfer.getInstance().bulkTransferInBuffered(result, alreadyRecv, expLen - alreadyRecv, UsbBulkTransfer.DEFAULT_TIMEOUT);
            }

            // Only -101 aborts. Zero and other negative results are logged and retried until the
            // deadline passes.
            if (recvLen > 0) {
                alreadyRecv += recvLen;
            } else if (recvLen == -101) {
                UsbHostLog.logError(TAG, "recv error");
                throw new UsbHostException(UsbHostException.ERR_RECV);
            } else {
                UsbHostLog.logError(TAG, "recv ret: " + recvLen);
            }
        }

        receiving = false;

        if (alreadyRecv > 0) {
            UsbHostLog.logDebug(TAG, "recv len=" + alreadyRecv);

            // For example, with expLen 10 and only 6 bytes before the deadline, a new 6-byte array
            // is returned instead of the padded buffer.
            if (alreadyRecv < expLen) {
                UsbHostLog.logWarn(TAG, "recv not enough data");
                byte[] truncated = new byte[alreadyRecv];
                System.arraycopy(result, 0, truncated, 0, alreadyRecv);
                return truncated;
            }

            return result;

        } else {
            // A timeout with no data returns an empty array rather than throwing.
            UsbHostLog.logDebug(TAG, "recv nothing");
            return new byte[0];
        }
    }

    /**
     * do a non-blocking receive with a short timeout
     *
     * @return received data
     * @throws UsbHostException when the USB is disconnected
     */
    synchronized public byte[] recvNonBlocking() throws UsbHostException {
        UsbHostLog.logDebug(TAG, ">>recvNonBlocking");
        if (!isConnected()) {
            UsbHostLog.logDebug(TAG, "recvNonBlocking - not connected");
            throw new UsbHostException(UsbHostException.ERR_RECV);
        }

        // A null packet is treated as a closed connection. An empty but non-null packet is
        // returned as it is.
        byte[] packet = selectedDevice.usesPosvcomProtocol() ? UsbPosvcomTransfer.getInstance().recvAll() : UsbBulkTransfer.getInstance().readPacket(UsbBulkTransfer.DEFAULT_TIMEOUT);

        if (packet != null) {
            return packet;
        } else {
            UsbHostLog.logError(TAG, "connection closed");
            throw new UsbHostException(UsbHostException.ERR_RECV);
        }
    }

    /**
     * cancel receive
     */
    public void cancelRecv() {
        UsbHostLog.logDebug(TAG, ">>cancelRecv");
        // Not synchronized, so it can run while recv holds the monitor.
        receiving = false;
    }

    /**
     * reset usb connection, including to clear all buffered data
     */
    public void reset() {
        UsbHostLog.logDebug(TAG, ">>reset");
        if (!isConnected()) {
            UsbHostLog.logDebug(TAG, "reset - not connected");
            return;
        }

        // Cleared before locking so that a running recv gives up the monitor.
        receiving = false;

        synchronized (this) {
            // disconnect may have run since the check above.
            if (!isConnected()) {
                return;
            }
            // The CDC path's buffer is flushed before draining, so data read before the reset is
            // dropped as well.
            if (!selectedDevice.usesPosvcomProtocol()) {
                UsbBulkTransfer.getInstance().flushBuffer();
            }

            byte[] packet;
            // Reads until a read returns null or an empty packet. Each CDC read waits 10 ms, so
            // the loop keeps going as long as the device keeps sending.
            do {
                packet = selectedDevice.usesPosvcomProtocol() ? UsbPosvcomTransfer.getInstance().recvAll() : UsbBulkTransfer.getInstance().readPacket(10);
            } while (packet != null && packet.length != 0);

            UsbHostLog.logDebug(TAG, "clear cache buffer success");
        }

        UsbHostLog.logDebug(TAG, ">reset end");
    }

}
