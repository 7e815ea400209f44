package com.braterix.mpos.sdk

import android.content.Context
import com.braterix.mpos.models.MerchantData

/**
 * Factory for creating MPOS SDK instances.
 */
object MPOSFactory {

    /**
     * Factory method to create a MPOS instance.
     *
     * @param context Application context
     * @param merchantData Merchant data
     * @return MPOS instance
     */
    fun create(context: Context, merchantData: MerchantData): MPOSBraterixImpl {
        // Each call builds a new instance, so callers that need one shared instance must keep it
        // themselves.
        return MPOSBraterixImpl(context, merchantData)
    }
}
