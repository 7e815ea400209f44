package com.braterix.common.cardutilities.models

enum class Currency(val currencyName: String, val currencyCode: String) {
    ALL("All", ""),
    USD("USD", "840"),
    CAD("CAD", "124"),
    UNKNOWN("", "");

    companion object {
        /**
         * Returns the Currency whose name equals the trimmed display name in any casing, or null.
         */
        fun fromDisplayName(name: String): Currency? {
            // Both sides are upper-cased, so "usd" gives USD and "ALL" gives ALL.
            // The first match in declaration order wins.
            return entries.firstOrNull {
                it.currencyName.uppercase() == name.trim().uppercase()
            }
        }
    }
}
