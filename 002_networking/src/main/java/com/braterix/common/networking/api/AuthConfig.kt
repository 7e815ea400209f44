package com.braterix.common.networking.api

/**
 * Authentication config for network requests.
 * Passed explicitly to RetrofitProvider.
 */
data class AuthConfig(
    val username: String,
    val password: String
)
