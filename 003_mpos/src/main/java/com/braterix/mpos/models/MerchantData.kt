/*
 * Holds merchant credentials and settings; currency defaults to USD and environment to SB.
 */
package com.braterix.mpos.models

class MerchantData(
    val merchantId: String,
    val mid: String,
    val deviceId: String,
    val currency: Currency = Currency.USD,
    val env: EnvEnum = EnvEnum.SB,
    val userId: String,
    val password: String
)
