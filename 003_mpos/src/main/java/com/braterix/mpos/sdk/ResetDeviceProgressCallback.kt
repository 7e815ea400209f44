/*
 * Passes each progress message from a string function to onProcessing.
 */
package com.braterix.mpos.sdk

internal class ResetDeviceProgressCallback(
    private val callback: MPOSConnectionCallback
) : (String) -> Unit {
    override fun invoke(message: String) {
        callback.onProcessing(message)
    }
}
