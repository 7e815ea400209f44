/*
 * Resolves free-form country text into one of four countries, each tied to a Currency. A map built
 * once from every accepted spelling, upper-cased, turns trimmed input into a constant.
 */
package com.braterix.common.cardutilities.models

enum class Country(
    val currency: Currency,
    val validCountryNames: List<String>,
    val countryName: String
) {
    USA(Currency.USD, listOf("US", "USD", "USA", "UNITED STATES OF AMERICA", "UNITED STATES"), "United States"),
    CANADA(Currency.CAD, listOf("CAD", "CA", "CAN", "CANADA"), "Canada"),
    INTERNATIONAL(Currency.ALL, listOf("International"), "International"),
    UNKNOWN(Currency.UNKNOWN, listOf("", "NULL", "UNKNOWN"), "Unknown");

    companion object {
        private val lookupMap: Map<String, Country> = entries
            .flatMap { country -> country.validCountryNames.map { it.uppercase() to country } }
            .toMap()

        fun from(value: String?): Country {
            // Null or whitespace-only input gives UNKNOWN. Other unmatched text, such as " uk ",
            // gives INTERNATIONAL, while " usa " gives USA.
            if (value.isNullOrBlank()) return UNKNOWN
            return lookupMap[value.trim().uppercase()] ?: INTERNATIONAL
        }
    }
}
