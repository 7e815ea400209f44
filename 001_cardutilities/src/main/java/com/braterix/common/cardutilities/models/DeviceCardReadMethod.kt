/*
 * Names how a device read a payment, or that no card read took place, each value with a display
 * string. It also turns loosely worded text into one of these values.
 */
package com.braterix.common.cardutilities.models

enum class DeviceCardReadMethod(val stringValue: String) {
    CARD_CHIP("Chip"),
    CARD_CONTACTLESS("Contactless"),
    CARD_SWIPE("Swipe"),
    MANUAL_ENTRY("ManualEntry"),
    FAILED("Failed"),
    CASH("Cash"),
    NONE("None"),
    UNKNOWN("Unknown");

    companion object {
        fun from(value: String?): DeviceCardReadMethod {
            // Only case is normalised and nothing is trimmed, so "Card Insert" gives CARD_CHIP but
            // " chip" gives UNKNOWN. Null and any unlisted text also give UNKNOWN.
            return when (value?.lowercase()) {
                "chip", "insert", "card_chip", "card chip", "card insert", "card_insert", "card_contact", "contact", "card contact" -> CARD_CHIP
                "contactless", "card_contactless", "card contactless" -> CARD_CONTACTLESS
                "swipe", "card_swipe", "card swipe" -> CARD_SWIPE
                "manual", "manual_entry", "card_manual", "card manual", "manual entry" -> MANUAL_ENTRY
                "failed" -> FAILED
                "cash", "cash_entry", "cash entry" -> CASH
                "none", "n/a" -> NONE
                else -> UNKNOWN
            }
        }
    }
}
