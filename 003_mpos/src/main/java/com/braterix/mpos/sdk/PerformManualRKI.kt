/*
 * Runs a manual key injection against the host and port mapped from the merchant environment,
 * returning the injection result, or false after an exception is logged and reported.
 */
package com.braterix.mpos.sdk

import com.braterix.mpos.reader.EnvironmentMapper
import com.braterix.mpos.utils.LogConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MPOSBraterixImpl.performManualRKIBlock(callback: MPOSConnectionCallback): Boolean {
    return try {
        callback.onProcessing("Starting manual key injection…")

        // Changing merchantData.env changes which host receives the key injection.
        val target = EnvironmentMapper.mapToTarget(merchantData.env)
        rkiManager.injectKeys(target.host, target.port, RkiCallbackForwarder("Manual RKI", callback))
    } catch (e: Exception) {
        LogConfig.registry.error("Exception during manual RKI", "device", throwable = e)
        // Only the error report is switched to the main dispatcher.
        withContext(Dispatchers.Main) { callback.onError("Manual RKI failed: ${e.message}") }
        false
    }
}
