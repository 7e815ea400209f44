/*
 * Forwards remote key injection events to a connection callback. Each event is logged under
 * "device" at a level matching the event and labelled with the given prefix. Success, error and
 * progress all reach the caller as onProcessing messages, so none of them ends the connection
 * flow.
 */
package com.braterix.mpos.sdk

import com.braterix.mpos.reader.RkiListener
import com.braterix.mpos.utils.LogConfig

class RkiCallbackForwarder(
    private val prefix: String,
    private val callback: MPOSConnectionCallback
) : RkiListener {
    override fun onRKISuccess(message: String) {
        LogConfig.registry.info("$prefix successful: $message", "device")
        callback.onProcessing("$prefix successful: $message")
    }

    override fun onRKIError(error: String) {
        LogConfig.registry.error("$prefix failed: $error", "device")
        callback.onProcessing("$prefix failed: $error")
    }

    override fun onRKIProgress(message: String) {
        LogConfig.registry.debug("$prefix progress: $message", "device")
        callback.onProcessing("$prefix: $message")
    }
}
