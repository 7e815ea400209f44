/*
 * Turns a Retrofit Response into one of three results: a body with its status, an HTTP error with
 * a readable message, or a caught exception.
 */
package com.braterix.common.networking.api

import com.google.gson.Gson
import retrofit2.Response

/**
 * Result of an API call.
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val body: T, val code: Int) : NetworkResult<T>()
    data class HttpError(val code: Int, val errorBody: String? = null) : NetworkResult<Nothing>() {
        /**
         * For example, {"_embedded":{"errors":[{"message":"Declined"}]}} gives "Declined". A
         * missing message or unparseable text gives the raw body, and a null or blank body gives
         * "Unknown error".
         */
        val errorMessage: String
            get() {
                if (errorBody.isNullOrBlank()) return "Unknown error"
                return try {
                    val errorResponse = gson.fromJson(errorBody, BraterixServerErrorResponse::class.java)
                    errorResponse.embedded?.errors?.firstOrNull()?.message ?: errorBody
                } catch (e: Exception) {
                    errorBody
                }
            }
        companion object {
            private val gson = Gson()
        }
    }
    data class NetworkError(val throwable: Throwable) : NetworkResult<Nothing>()
}

inline fun <T: Any> Response<T>.toNetworkResult(): NetworkResult<T> = try {
    if (isSuccessful) {
        val body = body()
        // A 2xx reply with no body, such as 204, becomes HttpError rather than Success.
        if (body != null) {
            NetworkResult.Success(body, code())
        } else {
            NetworkResult.HttpError(code(), "Response body is null" )
        }
    } else {
        NetworkResult.HttpError(code(), errorBody()?.string())
    }
} catch (t: Throwable) {
    NetworkResult.NetworkError(t)
}
