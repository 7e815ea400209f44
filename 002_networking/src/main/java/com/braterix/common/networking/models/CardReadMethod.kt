/*
 * Pairs each card read method with the string used for processing; a failed read maps to UNKNOWN.
 */
package com.braterix.common.networking.models

enum class CardReadMethod(val processingValue: String) {
    CARD_CHIP("CHIP_ENTRY"),
    CARD_CONTACTLESS("CONTACTLESS"),
    CARD_SWIPE("SWIPED"),
    FAILED("UNKNOWN"),
    MANUAL_ENTRY("MANUAL_ENTRY"),
}
