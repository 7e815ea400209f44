/*
 * Lists the block cipher modes ECB and CBC that EncryptedCardDetails can carry.
 */
package com.braterix.common.networking.models

enum class EncryptionMethod {
    ECB, CBC
}
