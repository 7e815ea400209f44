/*
 * Enumerates cardholder verification methods: none, signature, three PIN variants, or mobile.
 */
package com.braterix.common.networking.models

enum class CardHolderVerification
{
    NO_CVM,
    SIGNATURE,
    OFFLINE_PLAIN_PIN,
    OFFLINE_ENCIPHERED_PIN,
    ONLINE_PIN,
    MOBILE_CVM,
}
