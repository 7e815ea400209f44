/*
 * Receives EMV processing progress step messages or an error message; it declares no success
 * callback.
 */
package com.braterix.mpos.sdk

interface MPOSEMVProcessingCallback {
    fun onError(errorMessage: String)
    fun onProcessing(currentStepMessage: String)
}
