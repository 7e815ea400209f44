package com.braterix.common.networking.api

/**
 * Base URL, timeouts and logging switch for one host/environment.
 */
data class NetworkConfig(
    val baseUrl: String,
    val connectTimeoutSeconds: Long = 60,
    val readTimeoutSeconds: Long = 60,
    val writeTimeoutSeconds: Long = 60,
    val enableLogging: Boolean = false
)
