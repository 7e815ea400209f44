/*
 * Holds an immutable record of one card-reader transaction request, carrying the amount, read
 * method, transaction type, terminal and merchant identifiers, plus optional card, failure, tip,
 * surcharge and split-transfer details.
 */
package com.braterix.common.networking.models

/**
 * Callers must pass amount, input, serialNumber, transactionDateTime, transactionType, deviceId,
 * applicationId, merchantId and mid, since these have no defaults. applicationId may be null but
 * must still be given explicitly. Currency defaults to USD, gateway to BRATERIX_V1, and tip and
 * surcharge to 0.
 */
data class CardReaderRequest(
    val traceId: String = "",
    val amount: Long,
    val currency: CPOCurrency = CPOCurrency.USD,
    val input: CardReadMethod,
    val serialNumber: String,
    val transactionDateTime: String,
    val transactionType: CPOTransactionType,
    val cardDetails: CardDetails? = null,
    val deviceId: String,
    val applicationId: String?,
    val merchantId: String,
    val mid: String,
    val gateway: CPOGateway = CPOGateway.BRATERIX_V1,
    val failureDetails: TerminalTransactionFailure? = null,
    val errorCode: String? = null,
    val tipAmount: Long = 0,
    val surchargeAmount: Long = 0,
    val signaturePending: Boolean? = false,
    val accountType: AccountType? = null,
    val terminalTimeZone: String? = null,
    val idempotencyId: String? = null,
    val encryptedCardDetails: EncryptedCardDetails? = null,
    val tags: Map<String, String> = mapOf(),
    val splitTransfers: List<SplitTransferRequest>? = null,
    val identityId: String? = null
)
