/*
 * Maps a fixed set of EMV tag identifiers to enum constants and converts between those identifiers
 * and the constants. Each identifier is an upper-case hex string of two or four characters. The
 * companion finds a constant by its string in any casing. It also lists every tag, either as
 * strings or as byte arrays made by ByteTools.str2Bcd, with both lists in declaration order.
 */
package com.braterix.common.cardutilities.emv

import com.braterix.common.cardutilities.utilities.ByteTools

/**
 * Enum of all EMV tags used in transactions.
 * @param tag The hexadecimal string of the EMV tag.
 */
enum class EMVTag(val tag: String) {
    /**
     * Every tag string below is distinct, so fromTag can match at most one constant. Each
     * constant's name ends with its own tag.
     */
    APPLICATION_IDENTIFIER_TERMINAL_9F06("9F06"),
    APPLICATION_IDENTIFIER_CARD_4F("4F"),
    APPLICATION_CRYPTOGRAM_9F26("9F26"),
    CRYPTOGRAM_INFORMATION_DATA_9F27("9F27"),
    ISSUER_APPLICATION_DATA_9F10("9F10"),
    UNPREDICTABLE_NUMBER_9F37("9F37"),
    APPLICATION_TRANSACTION_COUNTER_9F36("9F36"),
    TERMINAL_VERIFICATION_RESULTS_95("95"),
    TRANSACTION_DATE_9A("9A"),
    TRANSACTION_TYPE_9C("9C"),
    AMOUNT_AUTHORIZED_9F02("9F02"),
    TRANSACTION_CURRENCY_CODE_5F2A("5F2A"),
    APPLICATION_INTERCHANGE_PROFILE_82("82"),
    TERMINAL_COUNTRY_CODE_9F1A("9F1A"),
    CARDHOLDER_VERIFICATION_METHOD_RESULTS_9F34("9F34"),
    TERMINAL_CAPABILITIES_9F33("9F33"),
    DEDICATED_FILE_NAME_84("84"),
    AMOUNT_OTHER_9F03("9F03"),
    ISSUER_SCRIPT_TEMPLATE_1_71("71"),
    ISSUER_SCRIPT_TEMPLATE_2_72("72"),
    ISSUER_AUTHENTICATION_DATA_91("91"),
    SECONDARY_PIN_BLOCK_C0("C0"),
    ISSUER_SCRIPT_RESULTS_9F5B("9F5B"),
    FORM_FACTOR_INDICATOR_9F6E("9F6E"),
    TERMINAL_TYPE_9F35("9F35"),
    PAN_SEQUENCE_NUMBER_5F34("5F34"),
    APPLICATION_LABEL_50("50"),
    AUTHORISATION_RESPONSE_CODE_8A("8A"),
    AUTHORISATION_CODE_89("89"),
    CAPK_INDEX_8F("8F"),
    CAPK_INDEX_9F22("9F22"),
    APPLICATION_VERSION_NUMBER_9F09("9F09"),
    ISSUER_CODE_TABLE_9F11("9F11"),
    APPLICATION_PREFERRED_NAME_9F12("9F12"),
    IFD_SERIAL_NUMBER_9F1E("9F1E"),
    TRANSACTION_SEQUENCE_COUNTER_9F41("9F41"),
    STORAGE_DATA_DF3F("DF3F"),
    TAG_DF21("DF21"),
    TAG_DF12("DF12"),
    TAG_9F7C("9F7C"),
    APPLICATION_IDENTIFIER_ISSUER_9F01("9F01");

    companion object {
        fun fromTag(tag: String): EMVTag? {
            // Scans all constants in order, so "9f26" finds APPLICATION_CRYPTOGRAM_9F26, while an
            // unlisted string gives null.
            return entries.find { it.tag.equals(tag, ignoreCase = true) }
        }

        fun getAllTagsAsString(): List<String> {
            return entries.map { it.tag }
        }

        fun getAllTagsAsBytes(): List<ByteArray> {
            // Each entry is index-aligned with getAllTagsAsString, so position i in both lists
            // refers to the same constant.
            return entries.map { ByteTools.str2Bcd(it.tag) }
        }
    }
}
