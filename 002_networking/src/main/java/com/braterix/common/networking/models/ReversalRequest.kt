package com.braterix.common.networking.models

/**
 * Represents a request to reverse a transfer
 *
 * - Parameters:
 *  - refundAmount: amount to reverse
 *  - idempotencyId: prevent ambiguous reversal attempts
 *  - tags: Custom fields & values to store on the API object
 */
data class ReversalRequest(
    val refundAmount: Long,
    val idempotencyId: String? = null,
    val tags: Map<String, String>? = null,
)
