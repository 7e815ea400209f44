/*
 * Enumerates transaction kinds: sale, refund, authorization, and voiding a sale.
 */
package com.braterix.common.networking.models

enum class CPOTransactionType {
    SALE,
    REFUND,
    AUTHORIZATION,
    SALE_VOID,
}
