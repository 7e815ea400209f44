/*
 * Reports a refund outcome: a nullable result, or an error message.
 */
package com.braterix.mpos.sdk

import com.braterix.mpos.models.RefundResult

interface MPOSRefundCallback {

    fun onSuccess(result: RefundResult?)

    fun onError(errorMessage: String)
}
