/*
 * Decides whether remote key injection must run by combining the recorded injection environment
 * for the serial number with whether keys are present, then injects, skips, or unbinds and
 * reinjects. Failures are logged and reported only as progress.
 */
package com.braterix.mpos.sdk

import com.braterix.mpos.utils.LogConfig

internal suspend fun MPOSBraterixImpl.performRKIIfNeededBlock(callback: MPOSConnectionCallback) {
    try {
        callback.onProcessing("Checking key injection status…")
        
        LogConfig.registry.info(
            "Checking if RKI is needed",
            "device",
        )

        // Check if RKI has already been done for this device and environment
        val injectedEnv = rkiManager.getInjectionStatus(serialNumber)
        // Missing keys take priority over any recorded status, so injection runs even if the
        // device was recorded for the current environment.
        val keysExist = rkiManager.fetchKeys()
        if(!keysExist) {
            LogConfig.registry.info(
                "Keys not found on device",
                "device",
                attributes = mapOf("serial_number" to serialNumber)
            )
            callback.onProcessing(
                "Device $serialNumber has already been marked as injected, however keys are not found on device"
            )
            performRKIInjection(callback)
            // Returning here skips the environment comparison, so this path never unbinds from the
            // RKI servers.
            return
        }

        when {
            // A null status is treated as never injected.
            injectedEnv == null -> {
                performRKIInjection(callback)
            }

            injectedEnv == merchantData.env -> {
                LogConfig.registry.info(
                    "RKI has already been completed",
                    "device",
                    attributes = mapOf("serial_number" to serialNumber)
                )
                callback.onProcessing("RKI has already been completed")
            }
            
            else -> {
                LogConfig.registry.info(
                    "Device has already been injected, however environment has changed",
                    "device",
                    attributes = mapOf("serial_number" to serialNumber)
                )
                callback.onProcessing(
                    "Device $serialNumber has already been injected, however environment has changed",
                )
                // When the recorded environment differs from merchantData.env, the device is
                // unbound from all servers before it is injected again.
                unbindDeviceFromAllRKIServers(callback)
                performRKIInjection(callback)
            }
        }
    } catch (e: Exception) {
        LogConfig.registry.error(
            "Exception during RKI process",
            "device",
            e,
            mapOf(
                "serial_number" to serialNumber
            )
        )
        // The exception is swallowed, so this function returns normally and calls no onError
        // itself.
        callback.onProcessing("RKI process failed: ${e.message} (continuing without keys)")
    }
}
