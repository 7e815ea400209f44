/*
 * Describes each supported payment card brand as a fixed singleton. Each one holds a display name,
 * its accepted name spellings, its RID prefixes by country and the EMV tags read for it. The
 * companion resolves a brand from free text or from a card AID. Both lookups walk one shared list
 * in a fixed order and return the first brand that matches, falling back to Unknown for null,
 * blank or unmatched input. Every named brand appends the same three application-identity tags to
 * its own tag list, while Unknown carries only its own name, no RIDs and no tags. getAllTags
 * merges the tag lists of all brands into one de-duplicated list of tag strings.
 */
package com.braterix.common.cardutilities.models

import com.braterix.common.cardutilities.emv.EMVTag

/**
 * Represents card brand information including supported RIDs (Registered Application Identifiers) by country
 * and associated EMV tags used for tag reading.
 */
sealed class CardBrand(
    val displayName: String,
    val ridByCountry: Map<Country, Set<String>>,
    val possibleNames: List<String>,
    private val networkEMVTags: List<EMVTag>
) {
    /** Placeholder for unknown or unrecognized card brands. */
    data object Unknown :
        CardBrand("UNKNOWN", emptyMap(), listOf("UNKNOWN"), emptyList())

    /** Amex card brand details and associated RIDs/tags. */
    data object Amex : CardBrand(
        displayName = "AMEX",
        ridByCountry = mapOf(
            Country.USA to setOf("A000000025"),
            Country.CANADA to setOf("A000000025", "A000000065")
        ),
        possibleNames = listOf("AMEX", "AMERICAN EXPRESS", "AMERICANEXPRESS", "AMERICAN_EXPRESS"),
        networkEMVTags = listOf(
            EMVTag.APPLICATION_CRYPTOGRAM_9F26,
            EMVTag.ISSUER_APPLICATION_DATA_9F10,
            EMVTag.UNPREDICTABLE_NUMBER_9F37,
            EMVTag.APPLICATION_TRANSACTION_COUNTER_9F36,
            EMVTag.TERMINAL_VERIFICATION_RESULTS_95,
            EMVTag.TRANSACTION_DATE_9A,
            EMVTag.TRANSACTION_TYPE_9C,
            EMVTag.AMOUNT_AUTHORIZED_9F02,
            EMVTag.TRANSACTION_CURRENCY_CODE_5F2A,
            EMVTag.TERMINAL_COUNTRY_CODE_9F1A,
            EMVTag.APPLICATION_INTERCHANGE_PROFILE_82,
            EMVTag.AMOUNT_OTHER_9F03,
            EMVTag.PAN_SEQUENCE_NUMBER_5F34,
            EMVTag.CRYPTOGRAM_INFORMATION_DATA_9F27,
            EMVTag.ISSUER_CODE_TABLE_9F11,
            EMVTag.APPLICATION_PREFERRED_NAME_9F12
        ) + additionalTags
    )

    /** Discover card brand details and associated RIDs/tags. */
    data object Discover : CardBrand(
        displayName = "DISCOVER",
        ridByCountry = mapOf(
            Country.USA to setOf("A000000152", "A000000065", "A000000333", "A000000324"),
            Country.CANADA to setOf("A000000333", "A000000152", "A000000324")
        ),
        possibleNames = listOf("DISCOVER"),
        networkEMVTags = listOf(
            EMVTag.AMOUNT_AUTHORIZED_9F02,
            EMVTag.APPLICATION_INTERCHANGE_PROFILE_82,
            EMVTag.APPLICATION_TRANSACTION_COUNTER_9F36,
            EMVTag.APPLICATION_CRYPTOGRAM_9F26,
            EMVTag.DEDICATED_FILE_NAME_84,
            EMVTag.ISSUER_APPLICATION_DATA_9F10,
            EMVTag.TERMINAL_CAPABILITIES_9F33,
            EMVTag.TERMINAL_COUNTRY_CODE_9F1A,
            EMVTag.TERMINAL_VERIFICATION_RESULTS_95,
            EMVTag.TRANSACTION_DATE_9A,
            EMVTag.TRANSACTION_TYPE_9C,
            EMVTag.TRANSACTION_CURRENCY_CODE_5F2A,
            EMVTag.UNPREDICTABLE_NUMBER_9F37,
            EMVTag.AMOUNT_OTHER_9F03,
            EMVTag.FORM_FACTOR_INDICATOR_9F6E,
            EMVTag.APPLICATION_VERSION_NUMBER_9F09,
            EMVTag.APPLICATION_PREFERRED_NAME_9F12,
            EMVTag.ISSUER_CODE_TABLE_9F11,
            EMVTag.IFD_SERIAL_NUMBER_9F1E,
            EMVTag.TRANSACTION_SEQUENCE_COUNTER_9F41,
            EMVTag.STORAGE_DATA_DF3F
        ) + additionalTags
    )

    /** Interac card brand details and associated RIDs/tags. */
    data object Interac : CardBrand(
        displayName = "INTERAC",
        ridByCountry = mapOf(
            Country.CANADA to setOf("A000000277")
        ),
        possibleNames = listOf("INTERAC"),
        networkEMVTags = listOf(
            EMVTag.APPLICATION_CRYPTOGRAM_9F26,
            EMVTag.APPLICATION_INTERCHANGE_PROFILE_82,
            EMVTag.APPLICATION_TRANSACTION_COUNTER_9F36,
            EMVTag.CARDHOLDER_VERIFICATION_METHOD_RESULTS_9F34,
            EMVTag.CRYPTOGRAM_INFORMATION_DATA_9F27,
            EMVTag.TERMINAL_CAPABILITIES_9F33,
            EMVTag.TERMINAL_TYPE_9F35,
            EMVTag.TERMINAL_VERIFICATION_RESULTS_95,
            EMVTag.ISSUER_APPLICATION_DATA_9F10,
            EMVTag.UNPREDICTABLE_NUMBER_9F37,
            EMVTag.AMOUNT_AUTHORIZED_9F02,
            EMVTag.AMOUNT_OTHER_9F03,
            EMVTag.TERMINAL_COUNTRY_CODE_9F1A,
            EMVTag.TRANSACTION_CURRENCY_CODE_5F2A,
            EMVTag.TRANSACTION_DATE_9A,
            EMVTag.TRANSACTION_TYPE_9C,
            EMVTag.PAN_SEQUENCE_NUMBER_5F34
        ) + additionalTags
    )

    /** Mastercard card brand details and associated RIDs/tags. */
    data object Mastercard : CardBrand(
        displayName = "MASTERCARD",
        ridByCountry = mapOf(
            Country.USA to setOf("A000000004"),
            Country.CANADA to setOf("A000000004")
        ),
        possibleNames = listOf("MASTERCARD", "MASTER CARD", "MAESTRO"),
        networkEMVTags = listOf(
            EMVTag.APPLICATION_CRYPTOGRAM_9F26,
            EMVTag.CRYPTOGRAM_INFORMATION_DATA_9F27,
            EMVTag.ISSUER_APPLICATION_DATA_9F10,
            EMVTag.UNPREDICTABLE_NUMBER_9F37,
            EMVTag.APPLICATION_TRANSACTION_COUNTER_9F36,
            EMVTag.TERMINAL_VERIFICATION_RESULTS_95,
            EMVTag.TRANSACTION_DATE_9A,
            EMVTag.TRANSACTION_TYPE_9C,
            EMVTag.AMOUNT_AUTHORIZED_9F02,
            EMVTag.TRANSACTION_CURRENCY_CODE_5F2A,
            EMVTag.APPLICATION_INTERCHANGE_PROFILE_82,
            EMVTag.TERMINAL_COUNTRY_CODE_9F1A,
            EMVTag.CARDHOLDER_VERIFICATION_METHOD_RESULTS_9F34,
            EMVTag.TERMINAL_CAPABILITIES_9F33,
            EMVTag.DEDICATED_FILE_NAME_84,
            EMVTag.AMOUNT_OTHER_9F03,
            EMVTag.APPLICATION_VERSION_NUMBER_9F09,
            EMVTag.TAG_DF21,
            EMVTag.TAG_DF12
        ) + additionalTags
    )

    /** Visa card brand details and associated RIDs/tags. */
    data object Visa : CardBrand(
        displayName = "VISA",
        ridByCountry = mapOf(
            Country.USA to setOf("A000000003", "A000000098", "325041592"),
            Country.CANADA to setOf("A000000003", "A000000098", "325041592")
        ),
        possibleNames = listOf("VISA"),
        networkEMVTags = listOf(
            EMVTag.ISSUER_SCRIPT_TEMPLATE_1_71,
            EMVTag.ISSUER_SCRIPT_TEMPLATE_2_72,
            EMVTag.APPLICATION_INTERCHANGE_PROFILE_82,
            EMVTag.DEDICATED_FILE_NAME_84,
            EMVTag.ISSUER_AUTHENTICATION_DATA_91,
            EMVTag.TERMINAL_VERIFICATION_RESULTS_95,
            EMVTag.TRANSACTION_DATE_9A,
            EMVTag.TRANSACTION_TYPE_9C,
            EMVTag.SECONDARY_PIN_BLOCK_C0,
            EMVTag.TRANSACTION_CURRENCY_CODE_5F2A,
            EMVTag.AMOUNT_AUTHORIZED_9F02,
            EMVTag.AMOUNT_OTHER_9F03,
            EMVTag.ISSUER_APPLICATION_DATA_9F10,
            EMVTag.TERMINAL_COUNTRY_CODE_9F1A,
            EMVTag.APPLICATION_CRYPTOGRAM_9F26,
            EMVTag.TERMINAL_CAPABILITIES_9F33,
            EMVTag.APPLICATION_TRANSACTION_COUNTER_9F36,
            EMVTag.UNPREDICTABLE_NUMBER_9F37,
            EMVTag.ISSUER_SCRIPT_RESULTS_9F5B,
            EMVTag.APPLICATION_PREFERRED_NAME_9F12,
            EMVTag.ISSUER_CODE_TABLE_9F11,
            EMVTag.TAG_9F7C
        ) + additionalTags
    )

    /**
     * Holds the values and lookups shared across the brand singletons; none of them keeps mutable
     * state.
     */
    companion object {
        // Application-identity tags appended to each named brand's tag list, so they are read for
        // every brand except Unknown; getAllTags still reports them only once.
        private val additionalTags = listOf(
            EMVTag.APPLICATION_IDENTIFIER_TERMINAL_9F06,
            EMVTag.APPLICATION_IDENTIFIER_CARD_4F,
            EMVTag.APPLICATION_LABEL_50
        )

        // Lookup order for fromString and getBrandFromAID, where the first match wins. The lazy
        // delegate defers touching the brand objects until the first lookup rather than during the
        // companion's own initialization. Unknown is last and has no RIDs, so an AID never
        // resolves to it by matching; it is reached by name or as the fallback.
        private val cardBrandList: List<CardBrand> by lazy {
            listOf(Visa, Mastercard, Amex, Interac, Discover, Unknown)
        }

        /**
         * Returns a [CardBrand] instance based on a string representation.
         *
         * @param brand The string representation of the card brand.
         * @return A [CardBrand] instance.
         */
        fun fromString(brand: String?): CardBrand {
            // Input is trimmed and upper-cased, then compared whole against each spelling, so "
            // maestro " gives Mastercard and "american express" gives Amex. Inner spacing must
            // match exactly: "AMERICAN  EXPRESS" with two spaces matches nothing. Null input or
            // unmatched text gives Unknown, and so does the literal "UNKNOWN", which matches the
            // Unknown object itself.
            return brand?.trim()?.uppercase()?.let { normalizedBrand ->
                cardBrandList.firstOrNull { cardBrand ->
                    cardBrand.possibleNames.any { possibleName ->
                        normalizedBrand.equals(possibleName, ignoreCase = true)
                    }
                } ?: Unknown
            } ?: Unknown
        }

        /**
         * Retrieves a [CardBrand] instance from the provided AID (Application Identifier).
         *
         * @param country The card's country context.
         * @param aid The AID to identify the card brand.
         * @return The matching [CardBrand], or [Unknown] if no match is found.
         */
        fun getBrandFromAID(country: Country, aid: String?): CardBrand {
            // A brand matches when any of its RIDs for the given country appears anywhere in the
            // AID, compared case-sensitively. For example, with USA the AID "A0000000041010"
            // contains "A000000004" and yields Mastercard. A country missing from a brand's map
            // skips that brand, and a null or blank AID yields Unknown without scanning. Because
            // the test is a substring check, an AID containing RIDs of two brands resolves to
            // whichever brand comes first in cardBrandList.
            return aid?.takeIf { it.isNotBlank() }?.let { nonEmptyAid ->
                cardBrandList.firstOrNull { brand ->
                    brand.ridByCountry[country]?.any { rid -> nonEmptyAid.contains(rid) } == true
                } ?: Unknown
            } ?: Unknown
        }

        /**
         * Retrieves all unique EMV tags used by all card brands.
         *
         * @return A list of EMV tags as strings.
         */
        fun getAllTags(): List<String> {
            // Duplicates are removed on the EMVTag values before they are mapped to strings, so
            // tags shared by several brands, such as the three additional ones, appear once. The
            // set keeps first-seen order, so Visa's tags lead, followed by tags first introduced
            // by Mastercard, Amex, Interac and Discover in turn.
            return cardBrandList.flatMap { it.networkEMVTags }.toSet().map { it.tag }
        }
    }
}
