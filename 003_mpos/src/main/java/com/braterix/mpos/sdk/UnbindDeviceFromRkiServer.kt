package com.braterix.mpos.sdk

import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.reader.EnvironmentMapper
import com.braterix.mpos.utils.MposLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unbind device from a specific RKI server
 *
 * @return true if unbind was successful
 */
internal suspend fun MPOSBraterixImpl.unbindDeviceFromRKIServerBlock(
    envEnum: EnvEnum,
    callback: MPOSConnectionCallback
): Boolean {
    return try {
        // Any exception from mapping or unbinding skips the status clear below and goes to the
        // catch path.
        val target = EnvironmentMapper.mapToTarget(envEnum)

        // Use existing device-based RKI manager
        rkiManager.unbindDevice(
            host = target.host,
            port = target.port,
            listener = RkiCallbackForwarder("Device RKI unbind from ${envEnum.displayName}", callback)
        )

        // Clear device RKI status since we unbound this device
        clearDeviceRKIStatus(serialNumber)

        // True only means no exception was thrown.
        true
    } catch (e: Exception) {
        MposLogger.error(
            context = "device",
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
