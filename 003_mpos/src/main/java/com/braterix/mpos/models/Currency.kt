package com.braterix.mpos.models

/**
 * Only support USD
 */
enum class Currency {
    /**
     * Adding a value here changes the set the MerchantData default is picked from.
     */
    USD,
}
