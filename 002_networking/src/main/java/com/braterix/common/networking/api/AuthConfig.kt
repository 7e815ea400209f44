package com.braterix.common.networking.api

/**
 * Authentication config for network requests.
 * Passed explicitly to RetrofitProvider.
 */
internal data class AuthConfig(
    val username: String,
    val password: String
)
