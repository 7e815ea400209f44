package com.braterix.common.networking.api

import retrofit2.Response

/**
 * Never throws: a 2xx with a body is Success, any other response is HttpError, and an exception
 * while reading becomes NetworkError.
 */
inline fun <T: Any> Response<T>.toNetworkResult(): NetworkResult<T> = try {
    if (isSuccessful) {
        val body = body()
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
