/*
 * Implements every callback method as an empty body, so all notifications are silently discarded.
 */
package com.braterix.mpos.sdk

/**
 * No-op implementation of [MPOSConnectionCallback].
 */
internal class EmptyConnectionCallback : MPOSConnectionCallback {
    override fun onSuccess() {}
    override fun onError(errorMessage: String) {}
    override fun onProcessing(currentStepMessage: String) {}
}
