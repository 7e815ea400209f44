package com.braterix.mpos.sdk

/**
 * Used where an EMV processing callback is required but its messages are not needed; every event
 * is dropped.
 */
class NoOpEmvProcessingCallback : MPOSEMVProcessingCallback {
    override fun onError(errorMessage: String) {
        // For no-op callback, we don't need to do anything with the error
    }

    override fun onProcessing(currentStepMessage: String) {
        // For no-op callback, we don't need to do anything with the progress updates
    }
}
