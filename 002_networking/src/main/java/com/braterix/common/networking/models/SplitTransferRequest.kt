/*
 * Names a merchant and a Long amount; the fee and the string-to-string tags are optional and
 * default to null.
 */
package com.braterix.common.networking.models

data class SplitTransferRequest(
    val merchantId: String,
    val amount: Long,
    val fee: Long? = null,
    val tags: Map<String, String>? = null,
)
