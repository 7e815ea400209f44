/*
 * Receives the connection outcome: success, an error message, or progress step messages.
 */
package com.braterix.mpos.sdk

interface MPOSConnectionCallback {
    fun onSuccess()
    fun onError(errorMessage: String)
    fun onProcessing(currentStepMessage: String)
}
