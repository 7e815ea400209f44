/*
 * Carries one card reader result as a data class; traceId, id, amount and amountRequested must
 * always be passed, while the other fields default to null, 0 or an empty list.
 */
package com.braterix.common.networking.models

data class CardReaderResponse(
    val traceId: String?,
    val amount: Long,
    val amountRequested: Long,
    val maskedAccountNumber: String? = null,
    val brand: String? = null,

    val emvResponse: String? = null,
    val approvalCode: String? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val state: String? = null,
    val surchargeAmount: Long = 0,
    val tipAmount: Long = 0,
    val id: String?,

    val tags: Map<String, String>? = null,
    val splitTransfers: List<String> = listOf(),
)
