/*
 * Wraps a UsbHost object in the comm interface so USB host transfers can be used like any other
 * link. getPeerDevice turns each attached device into a UsbDeviceInfo bean that lists its
 * interfaces. setUsbDevice hands the chosen device, interface and transfer type to UsbHost before
 * connect is called. connect, send and recv copy the matching timeout from AbstractComm into
 * UsbHost just before each call and turn every UsbHostException into a CommException code. The
 * transfer methods are synchronized on this instance, while disconnect, cancelRecv, reset and the
 * status and mode calls are not.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.usbhost.UsbHost;
import com.pax.usbhost.exception.UsbHostException;

import java.util.ArrayList;

/**
 * Android USB Host mode driver
 * 
 */
class CommUsbHost extends AbstractComm implements ICommUsbHost {

	/**
	 * Created once in the constructor; every comm method below delegates to this one instance.
	 */
	private UsbHost usbHost;
	private Context context;

	/**
	 * USB host implementation class
	 * 
	 * @param context
	 *            application context
	 */
	public CommUsbHost(Context context) {
		// Only the application context is kept, so the object does not keep a short-lived context
		// such as an Activity alive.
		this.context = context.getApplicationContext();
		usbHost = new UsbHost(this.context);
	}

	/**
	 * This method can list all usb devices exist now.
	 * 
	 * @return List of all USB devices connected to USB Host interface.
	 * @see UsbDeviceInfo
	 */
	@Override
	public ArrayList<IUsbDeviceInfo> getPeerDevice() {
		GLCommDebug.d("CommUsbHost", ">>>GetPeerDevice");
		ArrayList<IUsbDeviceInfo> usbDevArray = new ArrayList<>();

		// Without the USB host system feature the method skips enumeration and returns an empty
		// list, never null.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			GLCommDebug.d("CommUsbHost", "SUPPORT USB HOST!");
			ArrayList<UsbHost.UsbDevInfo> devList = usbHost.getUsbDevList();
			GLCommDebug.d("CommUsbHost", "device counts: " + devList.size());

			for (UsbHost.UsbDevInfo usbDev : devList) {
				GLCommDebug.d("CommUsbHost", "###########################################");
				GLCommDebug.d("CommUsbHost", "" + usbDev.getDevice());
				UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
				usbDeviceInfo.setDevice(usbDev.getDevice());
				usbDeviceInfo.setIsPaxDevice(usbDev.isPaxDevice());
				// Interfaces are collected straight from the Android UsbDevice, so the list order
				// is the device's interface index order.
				usbDeviceInfo.setDeviceInterfaces(listDeviceInterfaces(usbDev.getDevice()));
				usbDevArray.add(usbDeviceInfo);
				GLCommDebug.d("CommUsbHost", "###########################################");
			}
		} else {
			GLCommDebug.e("CommUsbHost", "NOT SUPPORT USB HOST!");
		}

		return usbDevArray;
	}

	private ArrayList<UsbInterface> listDeviceInterfaces(UsbDevice device) {
		ArrayList<UsbInterface> deviceInterfaces = new ArrayList<UsbInterface>();
		deviceInterfaces.clear();
		final int intfCount = device.getInterfaceCount();

		// Indices run from 0 to getInterfaceCount()-1, so a device that reports zero interfaces
		// yields an empty list.
		for (int i = 0; i < intfCount; i++) {
			deviceInterfaces.add(device.getInterface(i));
		}

		return deviceInterfaces;
	}

	/**
	 * Set usb device.
	 * 
	 * @see ICommUsbHost#setUsbDevice(android.hardware.usb.UsbDevice, UsbInterface,
	 *      int)
	 */
	@Override
	public synchronized void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endPointXferType) {
		GLCommDebug.d("CommUsbHost", ">>>setUsbDevice");
		// A null device returns here without reaching UsbHost, so the call has no effect at all.
		if (null == device) {
			return;
		}
		usbHost.setUsbDevTobeConnected(device, usbInterface, endPointXferType);
	}

	/**
	 * Notify the USB host component whether a PAX daemon runs.
	 *
	 * @param isDaemonMode
	 *            the flag of whether any USB PAX daemon works on the device node
	 */
	@Override
	public void setPaxDaemonMode(boolean isDaemonMode) {
		GLCommDebug.d("CommUsbHost", "setPaxDaemonMode:" + isDaemonMode);
		usbHost.setPaxDaemonMode(isDaemonMode);
	}

	@Override
	public synchronized void connect() throws CommException {
		GLCommDebug.d("CommUsbHost", ">>>connect");
		try {
			// The timeout is read again on every connect, so a value changed through AbstractComm
			// between calls applies to the next attempt.
			usbHost.setConnectTimeout(getConnectTimeout());
			usbHost.connect();
		} catch (UsbHostException e) {
			// The UsbHostException cause is dropped, and callers only see ERR_CONNECT.
			throw new CommException(CommException.ERR_CONNECT);
		}
		GLCommDebug.d("CommUsbHost", ">>>connect success");
	}

	/**
	 * Not synchronized, so it runs without waiting for a send or recv that holds the lock on this
	 * instance.
	 */
	@Override
	public void disconnect() {
		GLCommDebug.d("CommUsbHost", ">>>disconnect");
		usbHost.disconnect();
	}

	@Override
	public synchronized void send(byte[] sendData) throws CommException {
		GLCommDebug.d("CommUsbHost", ">>>send");
		try {
			usbHost.setSendTimeout(getSendTimeout());
			usbHost.send(sendData);
		} catch (UsbHostException e) {
			throw new CommException(CommException.ERR_SEND);
		}
		GLCommDebug.d("CommUsbHost", ">>>send success");
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.d("CommUsbHost", ">>>recv, expLen=" + expLen);
		try {
			// A cancel is reported as ERR_CANCELLED so callers can tell a cancelRecv from a real
			// failure, and every other UsbHost error becomes ERR_RECV.
			usbHost.setRecvTimeout(getRecvTimeout());
			return usbHost.recv(expLen);
		} catch (UsbHostException e) {
			if (e.getErrCode() == UsbHostException.ERR_CANCEL) {
				throw new CommException(CommException.ERR_CANCELLED);
			} else {
				throw new CommException(CommException.ERR_RECV);
			}
		}
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.d("CommUsbHost", ">>>recvNonBlocking");
		try {
			// No receive timeout is set here, and the result is whatever UsbHost returns, passed
			// on unchanged.
			return usbHost.recvNonBlocking();
		} catch (UsbHostException e) {
			throw new CommException(CommException.ERR_RECV);
		}
	}

	/**
	 * Left unsynchronized on purpose: if it were synchronized, it would have to wait until the
	 * blocked recv it is meant to interrupt released the monitor.
	 */
	@Override
	public void cancelRecv() {
		GLCommDebug.d("CommUsbHost", ">>>cancelRecv");
		usbHost.cancelRecv();
	}

	@Override
	public void reset() {
		GLCommDebug.d("CommUsbHost", ">>>reset");
		usbHost.reset();
	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		// The status comes only from UsbHost's own flag, and this class keeps no connection state
		// of its own.
		if (usbHost.isConnected()) {
			return IComm.EConnectStatus.CONNECTED;
		} else {
			return IComm.EConnectStatus.DISCONNECTED;
		}
	}

	/**
	 * The Usb device info. bean class
	 * 
	 * @see ICommUsbHost.IUsbDeviceInfo
	 */
	private class UsbDeviceInfo implements IUsbDeviceInfo {
		/**
		 * getPeerDevice fills these through the setters, and the getters return the stored
		 * references as they are, including the interface list itself.
		 */
		private UsbDevice device;
		private boolean paxDevice;
		private ArrayList<UsbInterface> deviceInterfaces;

		public void setDevice(UsbDevice device) {
			this.device = device;
		}

		@Override
		public UsbDevice getDevice() {
			return device;
		}

		public void setDeviceInterfaces(ArrayList<UsbInterface> deviceInterfaces) {
			this.deviceInterfaces = deviceInterfaces;
		}

		@Override
		public ArrayList<UsbInterface> getDeviceInterfaces() {
			return deviceInterfaces;
		}

		public void setIsPaxDevice(boolean isPaxDevice) {
			this.paxDevice = isPaxDevice;
		}

		@Override
		public boolean isPaxDevice() {
			return paxDevice;
		}
	}
}
