/*
 * Fixed set of named tags, each pairing a four-character code string with a readable description.
 */
package com.braterix.mpos.models

enum class TransactionTag(val tag: String, val description: String) {
    CURRENT_TXN_TYPE("0301", "Current Transaction Input Type"),
    PAX_TRACK1_DATA("0304", "Track 1 Data"),
    PAX_TRACK2_DATA("0305", "Track 2 Data"),
    HOLDER_VERIFICATION_METHOD("031A", "Cardholder Verification Method")
}
