/*
 * Bundles encrypted track data, emv and ksn with the encryption method, mode and
 * cardholderVerification; both track fields, emv and deviceModel may be null.
 */
package com.braterix.common.networking.models

data class EncryptedCardDetails(
    val deviceModel: DeviceModel?,
    val encryptedTrack1: String?,
    val encryptedTrack2: String?,
    val encryptionMethod: EncryptionMethod,
    val encryptionMode: EncryptionMode,
    val ksn: String,
    val cardholderVerification: CardHolderVerification,
    val emv: String?,
    val cardholderName: String = "",
)
