package com.braterix.mpos.models

/**
 * Result of processing a refund transaction.
 */
data class RefundResult(
    val id: String? = null,
    val amount: Long? = null,
    val traceId: String? = null,
    val state: String? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null
)
