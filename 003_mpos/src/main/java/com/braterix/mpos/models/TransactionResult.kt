/*
 * Immutable value holding the outcome of one transaction, with structural equality and copy() from
 * being a data class.
 */
package com.braterix.mpos.models

/**
 * Every property is nullable and defaults to null, so a result can be built from only the fields
 * that are known, and an absent value stays distinct from zero or false.
 */
data class TransactionResult(
    val id: String? = null,
    val amount: Long? = null,
    val amountRequested: Long? = null,
    val maskedAccountNumber: String? = null,
    val brand: String? = null,
    val approvalCode: String? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val state: String? = null,
    val traceId: String? = null,
    val applicationIdentifier: String? = null,
    val applicationPreferredName: String? = null,
    val applicationTransactionCounter: String? = null,
    val cryptogram: String? = null,
    val entryMode: String? = null,
    val paymentType: String? = null,
    val signaturePending: Boolean? = null
)
