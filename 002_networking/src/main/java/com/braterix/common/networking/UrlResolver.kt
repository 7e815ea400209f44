package com.braterix.common.networking

import com.braterix.common.networking.models.BraterixEnvironments

/**
 * SDK-internal URL resolver.
 * Maps [BraterixEnvironments] enum to actual API base URLs.
 */
internal object UrlResolver {

    /**
     * Exhaustive when with no else branch: adding a new environment fails to compile until both
     * URL maps cover it.
     */
    fun cpoUrl(env: BraterixEnvironments): String = when (env) {
        BraterixEnvironments.PROD -> "https://card-reader.prod.payments.example/"
        BraterixEnvironments.SB   -> "https://card-reader.sb.payments.example/"
        BraterixEnvironments.QA   -> "https://card-reader.qa.payments.example/"
    }

    /**
     * Base URLs end in a slash, which Retrofit requires for relative endpoint paths to resolve.
     */
    fun braterixUrl(env: BraterixEnvironments): String = when (env) {
        BraterixEnvironments.PROD -> "https://api.live.payments.example/"
        BraterixEnvironments.SB   -> "https://api.sandbox.payments.example/"
        BraterixEnvironments.QA   -> "https://api.qa.payments.example/"
    }
}
