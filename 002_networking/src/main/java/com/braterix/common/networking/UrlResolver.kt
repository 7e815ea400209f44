package com.braterix.common.networking

import com.braterix.common.networking.models.BraterixEnvironments

/**
 * SDK-internal URL resolver.
 * Maps [BraterixEnvironments] enum to actual API base URLs.
 */
internal object UrlResolver {

    const val CPO_URL_PROPERTY = "braterix.cpo.url"
    const val BRATERIX_URL_PROPERTY = "braterix.api.url"

    /**
     * Exhaustive when with no else branch: adding a new environment fails to compile until both
     * URL maps cover it. The system property [CPO_URL_PROPERTY], when set, overrides every
     * environment's card-reader host (for example a local server).
     */
    fun cpoUrl(env: BraterixEnvironments): String = System.getProperty(CPO_URL_PROPERTY) ?: when (env) {
        BraterixEnvironments.PROD -> "https://card-reader.prod.payments.example/"
        BraterixEnvironments.SB   -> "https://card-reader.sb.payments.example/"
        BraterixEnvironments.QA   -> "https://card-reader.qa.payments.example/"
    }

    /**
     * Base URLs end in a slash, which Retrofit requires for relative endpoint paths to resolve.
     * The system property [BRATERIX_URL_PROPERTY], when set, overrides the main API host.
     */
    fun braterixUrl(env: BraterixEnvironments): String = System.getProperty(BRATERIX_URL_PROPERTY) ?: when (env) {
        BraterixEnvironments.PROD -> "https://api.live.payments.example/"
        BraterixEnvironments.SB   -> "https://api.sandbox.payments.example/"
        BraterixEnvironments.QA   -> "https://api.qa.payments.example/"
    }
}
