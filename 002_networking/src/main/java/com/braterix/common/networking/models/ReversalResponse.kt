package com.braterix.common.networking.models

/**
 * Every field is nullable with a null default, so a partial response still parses; amount may
 * differ from amountRequested.
 */
data class ReversalResponse(
    val id: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val amount: Long? = null,
    val amountRequested: Long? = null,
    val currency: String? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val idempotencyId: String? = null,
    val merchant: String? = null,
    val parentTransfer: String? = null,
    val tags: Map<String, String>? = null,
    val traceId: String? = null,
    val state: String? = null,
)
