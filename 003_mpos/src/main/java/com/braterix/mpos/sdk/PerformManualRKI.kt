package com.braterix.mpos.sdk

import com.braterix.mpos.reader.EnvTarget
import com.braterix.mpos.utils.LogConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the result of injectKeys, or false on any exception. Only onError is switched to the
 * main thread.
 */
suspend fun MPOSBraterixImpl.performManualRKI(callback: MPOSConnectionCallback): Boolean {
    return try {
        callback.onProcessing("Starting manual key injection…")

        val target = EnvTarget.mapper.mapToTarget(merchantData.env)
        rkiManager.injectKeys(target.host, target.port, rkiCallbackForward(callback, "Manual RKI"))
    } catch (e: Exception) {
        LogConfig.registry.error("Exception during manual RKI", "device", exception = e)
        withContext(Dispatchers.Main) { callback.onError("Manual RKI failed: ${e.message}") }
        false
    }
}
