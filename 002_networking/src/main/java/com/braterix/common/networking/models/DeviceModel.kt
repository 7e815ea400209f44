/*
 * Names device models for EncryptedCardDetails; PAX_D135 is the sole value.
 */
package com.braterix.common.networking.models

enum class DeviceModel {
    PAX_D135
}
