/*
 * Holds one server error's code and message, both nullable.
 */
package com.braterix.common.networking.api

internal data class BraterixServerError(
    val code: String?,
    val message: String?
)
