package com.braterix.mpos.models

/**
 * Represents a split transfer for distributing payment amounts across multiple merchants.
 *
 * @property merchantId The merchant who will receive this portion
 * @property amount Amount to transfer to this merchant
 * @property tags Additional metadata for this transfer
 * @property fee Fee for this portion
 */
data class SplitTransfer(
    val merchantId: String,
    val amount: Long,
    val tags: Map<String, String>? = null,
    val fee: Long? = null
)
