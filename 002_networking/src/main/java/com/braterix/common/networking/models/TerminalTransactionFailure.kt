/*
 * Groups an optional failure type with terminal verification results and the tacOnline, tacDefault
 * and tacDenial strings; every field defaults to null.
 */
package com.braterix.common.networking.models

data class TerminalTransactionFailure(
    val failureType: TerminalTransactionFailureType? = null,
    val terminalVerificationResults: String? = null,
    val tacOnline: String? = null,
    val tacDefault: String? = null,
    val tacDenial: String? = null,
)
