/*
 * Scans for classic Bluetooth devices for a bounded time through one shared instance, reporting
 * each newly found named device to a listener and calling onFinished when the scan ends. start()
 * registers scanReceiver for device-found and discovery-finished broadcasts, then launches a
 * thread that starts discovery and polls every 10 ms until stop() is requested, the deadline
 * passes or Bluetooth turns off. The receiver drops unnamed, BLE-only and unknown-type devices and
 * repeats of the same address, and restarts discovery when it ends with more than a second left.
 * Listener callbacks are posted through a Handler. setContext must be called before start, because
 * registration and unregistration use the stored context.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.gl.commhelper.IBtScanner;

import java.util.concurrent.CopyOnWriteArrayList;

class BtScanner implements IBtScanner {

    private static final String TAG = BtScanner.class.getSimpleName();
    /**
     * Single shared scanner; its fields carry over between scans, and start() replaces
     * foundDevices each time.
     */
    private static BtScanner instance;
    private Context context;

    private BluetoothAdapter adapter;
    private long scanTimeoutSec;
    /**
     * Wall-clock milliseconds set by runScan; the receiver also reads it to decide whether to
     * restart discovery.
     */
    private long scanDeadline;

    // Written by the receiver on the main thread and cleared by stop() on the scan thread.
    private CopyOnWriteArrayList<ScannedDevice> foundDevices;

    private IBtScannerListener listener;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that first calls
     * getInstance(), which must have one; every listener callback runs on that thread.
     */
    private Handler handler = new Handler();
    private Thread scanThread;
    /**
     * Set by stop() from any thread and polled by the scan thread, hence volatile.
     */
    private volatile boolean stopRequested;

    private BtScanner() {
    }

    public void setContext(Context context) {
    	this.context=context;
    }
    public static synchronized BtScanner getInstance() {
        if (null == instance) {
            instance = new BtScanner();
        }
        return instance;
    }

    @Override
    public synchronized void start(IBtScannerListener listener, int timeoutSec) {
        // scanThread is cleared only at the end of runScan, so a second start() during a scan is
        // dropped with a warning and its listener is never called.
        if (null != scanThread) {
            GLCommDebug.w(TAG, "Scanning is already in progress, ignore current operation!");
            return;
        }
        GLCommDebug.d(TAG, "start bt scanning...");
        foundDevices = new CopyOnWriteArrayList<>();

        adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on devices without Bluetooth; that ends like Bluetooth off.
        if (null == adapter || !adapter.isEnabled()) {
            GLCommDebug.e(TAG, "please enable bt firstly!");
            // let caller know we are finished
            if (null != listener) {
                // This early path posts to the listener argument; the listener field is not
                // updated on this path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                });
            }
            return;
        }

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves both actions and tells them apart by the intent's action string.
        context.registerReceiver(scanReceiver, filter);

        // Register for broadcasts when scan is finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(scanReceiver, filter);

        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runScan();
            }
        });
        // listener, scanTimeoutSec and stopRequested are set before the thread starts. runScan()
        // reads them, so they must not be moved below start(), and a stop() right after start()
        // is not undone.
        this.listener = listener;
        // scanTimeoutSec is a long, so the multiplication in runScan is done in long arithmetic:
        // timeoutSec 12 gives a deadline 12000 ms after discovery starts.
        scanTimeoutSec = timeoutSec;
        stopRequested = false;

        // run the scanning in a separate thread
        scanThread.start();
    }

    @Override
    public synchronized void stop() {
        if (null != foundDevices) {
            // stop() is also called by runScan at the end and by the receiver, so it must tolerate
            // running when no scan is active.
            foundDevices.clear();
        }

        if (null != adapter) {
        	adapter.cancelDiscovery();
        }

        if (null != scanThread) {
            // Only a flag is set here; the scan thread notices within about 10 ms and itself
            // unregisters the receiver and posts onFinished.
            stopRequested = true;
        }
    }

    private void runScan() {
        // Any discovery already in progress is cancelled first so this scan starts from the
        // beginning.
        if (adapter.isDiscovering()) {
        	adapter.cancelDiscovery();
        }

        adapter.startDiscovery();
        scanDeadline = System.currentTimeMillis() + scanTimeoutSec * 1000;

        // wait until user requires stop scanning or got timeout
        while (!stopRequested && System.currentTimeMillis() < scanDeadline) {
            SystemClock.sleep(10);
            if (!adapter.isEnabled()) {
                GLCommDebug.w(TAG, "bt adapter disabled, quit scanning!");
                break;
            }
        }

        GLCommDebug.d(TAG, "unregisterReceiver...");

        try {
            // A failure here is only logged so that clean-up and onFinished still happen.
            context.unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // scanThread is still non-null at this point, so this stop() also sets stopRequested
        // besides cancelling discovery and clearing foundDevices.
        stop(); // clean up

        // Clearing this is what lets the next start() run.
        scanThread = null;

        if (null != listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }
    }

    /**
     * Holds the device's name, its address as the identifier, and the RSSI reported when it was
     * found.
     */
    private class ScannedDevice implements IBtDevice {

        private String name;
        private String identifier;
        private int rssi;

        public ScannedDevice(String name, String identifier, int rssi) {
            this.name = name;
            this.identifier = identifier;
            this.rssi = rssi;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public int getRSSI() {
            return rssi;
        }
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bundle.getShort returns 0 when the RSSI extra is absent.
                final short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);

                // The address is not recorded for an unnamed device, so a later broadcast for it
                // that carries a name is still accepted.
                if (device.getName() == null || device.getName().isEmpty()) {// for special devices, their bt module may not report its name correctly
                    GLCommDebug.w(TAG, "scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
                    return;
                }
                
                int currentapiVersion=android.os.Build.VERSION.SDK_INT;
                GLCommDebug.w(TAG, "currentapiVersion="+currentapiVersion);
                // On API 18 and above, LE-only and unknown types are dropped while classic and
                // dual pass; below 18 every named device passes.
                if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                //高于api 18才显示
                	int deviceType =  device.getType();
                	if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                		GLCommDebug.w(TAG, "Is BLE, name: " + device.getName() + " mac: " + device.getAddress() + " ignore it");
                		return;
                	}else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                		GLCommDebug.w(TAG, "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                	}else if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                		GLCommDebug.w(TAG, "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
                	}else {
                		GLCommDebug.w(TAG, "Unknow type");
                		return ;
                	}
                }

                // Duplicates are matched by address; iterating a CopyOnWriteArrayList works on a
                // snapshot, so a concurrent clear() from stop() cannot break the loop.
                for (final IBtDevice dev : foundDevices) {
                    if (dev.getIdentifier().equals(device.getAddress())) { // avoid device reported multiple times
                        GLCommDebug.w(TAG, device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                        return;
                    }
                }

                // send back scanned device
                final ScannedDevice btDevice = new ScannedDevice(device.getName(), device.getAddress(), rssi);
                foundDevices.add(btDevice);
                // notify caller the scanned device
                if (null != listener) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDiscovered(btDevice);
                        }
                    });
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Example: deadline 30000 ms after start and discovery finishing at 12000 ms gives
                // timeLeft 18000, so discovery restarts; at 29200 ms timeLeft is 800 and the scan
                // stops.
                long timeLeft = scanDeadline - System.currentTimeMillis();
                GLCommDebug.d(TAG, "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);

                if (timeLeft > 1000 && !stopRequested) {
                    if (null != adapter) {
                        GLCommDebug.d(TAG, "restart scanning");
                        adapter.startDiscovery();
                    } else {
                        GLCommDebug.e(TAG, "should NOT happen!");
                        stop();
                    }
                } else {
                    GLCommDebug.d(TAG, "stop scan");
                    // Calling stop() sets stopRequested, so the poll loop in runScan exits before
                    // the deadline.
                    stop();
                }
            }
        }
    };
}
