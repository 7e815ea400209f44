/*
 * Holds card data as read or entered; every field defaults to null, so a partial read fits.
 */
package com.braterix.common.networking.models

data class CardDetails(
    var name: String? = null,
    var cardNumber: String? = null,
    var expiry: String? = null,
    val cardHolderVerification: String? = null,
    val emv: String? = null,
    var track1: String? = null,
    var track2: String? = null,
    var securityCode: String? = null,
)
