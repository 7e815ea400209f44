package com.braterix.common.cardutilities.models

enum class Currency(val currencyName: String, val currencyCode: String) {
    ALL("All", ""),
    USD("USD", "840"),
    CAD("CAD", "124"),
    UNKNOWN("", "");

    companion object {
        /**
         * Returns the Currency whose name equals the trimmed, upper-cased display name, or null.
         */
        fun fromDisplayName(name: String): Currency? {
            // Only the input is normalised; currencyName is compared exactly, so "usd" gives USD.
            // The first match in declaration order wins.
            return entries.firstOrNull {
                it.currencyName == name.trim().uppercase()
            }
        }
    }
}
