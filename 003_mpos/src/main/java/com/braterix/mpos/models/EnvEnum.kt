package com.braterix.mpos.models

/**
 * Use SB for testing
 */
enum class EnvEnum(
    val displayName: String
) {
    /**
     * SB is the default environment in MerchantData when none is given.
     */
    SB("Sandbox"),
    PROD("Production"),
}
