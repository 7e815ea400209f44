/*
 * Walks a connected reader through the SDK's device and key calls in a fixed order, printing each
 * answer. It repeats a connect while already connected, then tries manual key injection with no
 * host, with localhost:7000 and with a blank host. It reads the RKI status of the device and of
 * all devices before and after each clear, unbinds from every server, then resets and disconnects.
 * Calls followed by await block until the SDK reports success or error. The performManualRKI and
 * unbind results are printed at once, without waiting for their callbacks.
 */
package com.braterix.example

import com.braterix.mpos.sdk.MPOSBraterix

/** Device and key jobs: connect set-up, key injection, certificates, RKI status, unbind, reset. */
suspend fun deviceJobs(sdk: MPOSBraterix, deviceName: String, deviceAddress: String) {
    // For D135-12345678 this gives 12345678; a name without a hyphen is used whole.
    val serial = deviceName.substringAfter('-')
    println("connected: ${sdk.isConnected()}, device: ${sdk.getConnectedDeviceName()}")
    PrintingCallback("connect").also { sdk.connect(deviceName, deviceAddress, it) }.await()
    println("connected: ${sdk.isConnected()}, device: ${sdk.getConnectedDeviceName()}")
    PrintingCallback("connect again").also { sdk.connect(deviceName, deviceAddress, it) }.await()
    println("keys injected: ${sdk.isRKIInjected()}")
    println("certificates: ${sdk.getCertificateList()}")
    println("manual RKI: ${sdk.performManualRKI(PrintingCallback("manual RKI"))}")
    println("manual RKI to localhost:7000: ${sdk.performManualRKI(PrintingCallback("manual RKI host"), "localhost", "7000")}")
    println("manual RKI to a blank host: ${sdk.performManualRKI(PrintingCallback("manual RKI blank"), "", "7000")}")
    println("certificates: ${sdk.getCertificateList()}")
    println("RKI status of $serial: ${sdk.getDeviceRKIStatus(serial)}, all: ${sdk.getAllDevicesRKIStatus()}")
    sdk.clearDeviceRKIStatus(serial)
    println("after clearDeviceRKIStatus: ${sdk.getDeviceRKIStatus(serial)}, all: ${sdk.getAllDevicesRKIStatus()}")
    sdk.clearAllDevicesRKIStatus()
    println("after clearAllDevicesRKIStatus: ${sdk.getAllDevicesRKIStatus()}")
    println("unbind from all RKI servers: ${sdk.unbindDeviceFromAllRKIServers(PrintingCallback("unbind"))}")
    println("keys injected: ${sdk.isRKIInjected()}, certificates: '${sdk.getCertificateList()}'")
    PrintingCallback("reset").also { sdk.resetDevice(it) }.await()
    println("connected after reset: ${sdk.isConnected()}")
    PrintingCallback("disconnect").also { sdk.disconnect(it) }.await()
}
