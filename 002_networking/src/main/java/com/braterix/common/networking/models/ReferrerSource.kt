package com.braterix.common.networking.models

/**
 * Every value equals its constant name, so value and name are interchangeable today; a new entry
 * whose value differs would break code that relies on name.
 */
enum class ReferrerSource(val value: String) {
    CARD_PRESENT_STANDALONE("CARD_PRESENT_STANDALONE"),
    CARD_PRESENT_STANDALONE_MANUAL_ENTRY("CARD_PRESENT_STANDALONE_MANUAL_ENTRY"),
    CARD_PRESENT_IOS_APP("CARD_PRESENT_IOS_APP"),
    CARD_PRESENT_IOS_APP_MANUAL_ENTRY("CARD_PRESENT_IOS_APP_MANUAL_ENTRY"),
    VIRTUAL_TERMINAL("VIRTUAL_TERMINAL"),
    PAYMENT_LINK("PAYMENT_LINK"),
    CHECKOUT_FORM("CHECKOUT_FORM"),
    PAYOUT_LINK("PAYOUT_LINK"),
    /**
     * Separate Android and iOS constants exist for the same reader, so pick the one for the
     * platform actually in use.
     */
    CARD_PRESENT_ANDROID_D135_SDK("CARD_PRESENT_ANDROID_D135_SDK"),
    CARD_PRESENT_IOS_D135_SDK("CARD_PRESENT_IOS_D135_SDK"),
    SUBSCRIPTION("SUBSCRIPTION"),
}
