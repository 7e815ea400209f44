/*
 * Lists DUKPT and TDES as the encryptionMode values EncryptedCardDetails can carry.
 */
package com.braterix.common.networking.models

enum class EncryptionMode {
    DUKPT, TDES
}
