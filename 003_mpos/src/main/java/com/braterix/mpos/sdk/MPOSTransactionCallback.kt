/*
 * Reports a transaction's result or error, plus progress messages while it runs.
 */
package com.braterix.mpos.sdk

import com.braterix.mpos.models.TransactionResult

interface MPOSTransactionCallback {
    fun onSuccess(result: TransactionResult?)
    fun onError(errorMessage: String)
    fun onProcessing(currentStepMessage: String)
}
