/*
 * Retrofit endpoint on the main API host that reverses a transfer.
 */
package com.braterix.common.networking.api

import com.braterix.common.networking.models.ReversalRequest
import com.braterix.common.networking.models.ReversalResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface BraterixServiceInterface {

    /**
     * The transfer ID fills the path segment, and a null referrer leaves the header off because
     * Retrofit skips null header values.
     */
    @POST("transfers/{transfer_id}/reversals")
    suspend fun reversals(
        @Body request: ReversalRequest,
        @Path("transfer_id") transferId: String,
        @Header("X-Braterix-Referrer-Source") referrer: String?
    ): Response<ReversalResponse>

}
