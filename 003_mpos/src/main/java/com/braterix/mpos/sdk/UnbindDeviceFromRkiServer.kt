package com.braterix.mpos.sdk

import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.reader.EnvTarget
import com.braterix.mpos.utils.mposLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unbind device from a specific RKI server
 *
 * @return true if unbind was successful
 */
suspend fun MPOSBraterixImpl.unbindDeviceFromRKIServer(
    envEnum: EnvEnum,
    callback: MPOSConnectionCallback
): Boolean {
    return try {
        // Any exception from mapping or unbinding skips the status clear below and goes to the
        // catch path.
        val target = EnvTarget.mapToTarget(envEnum)

        // Use existing device-based RKI manager
        rkiManager.unbindDevice(
            host = target.host,
            port = target.port,
            callback = rkiCallbackForward(callback, "Device RKI unbind from ${envEnum.displayName}")
        )

        // Clear device RKI status since we unbound this device
        clearDeviceRKIStatus(serialNumber)

        // True only means no exception was thrown.
        true
    } catch (e: Exception) {
        mposLogger.error(
            serviceTag = "device",
            message = "Exception during device unbind",
            throwable = e
        )
        // onError is always delivered on the Main dispatcher.
        withContext(Dispatchers.Main) {
            callback.onError("Device unbind failed: ${e.message}")
        }
        // False is returned only after onError has been called.
        false
    }
}
