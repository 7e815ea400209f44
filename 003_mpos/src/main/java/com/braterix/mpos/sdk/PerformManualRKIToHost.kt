/*
 * Runs the same manual key injection with a caller-supplied host and port, skipping the
 * environment mapping.
 */
package com.braterix.mpos.sdk

import com.braterix.mpos.utils.LogConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Overloads the single-argument performManualRKIBlock; it is selected only when host and port are
 * passed.
 */
internal suspend fun MPOSBraterixImpl.performManualRKIBlock(
    callback: MPOSConnectionCallback,
    host: String,
    port: String
): Boolean {
    return try {
        callback.onProcessing("Starting manual key injection…")

        rkiManager.injectKeys(host, port, RkiCallbackForwarder("Manual RKI", callback))
    } catch (e: Exception) {
        LogConfig.registry.error("Exception during manual RKI", "device", throwable = e)
        // Any exception becomes an onError on the main dispatcher and a false result.
        withContext(Dispatchers.Main) { callback.onError("Manual RKI failed: ${e.message}") }
        false
    }
}
