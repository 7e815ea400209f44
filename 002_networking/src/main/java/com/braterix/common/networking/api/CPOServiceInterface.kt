/*
 * Retrofit endpoints on the card-reader host, each taking a request body and an optional referrer
 * header.
 */
package com.braterix.common.networking.api

import com.braterix.common.networking.models.CardReaderRequest
import com.braterix.common.networking.models.CardReaderResponse
import com.braterix.common.networking.models.SignatureUploadRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface CPOServiceInterface {

    /**
     * Transfers and authorizations send the same CardReaderRequest and return CardReaderResponse.
     * Only the path differs, so the caller picks the operation by which method it calls.
     */
    @POST("card_reader/transfers")
    suspend fun transfer(
        @Body request: CardReaderRequest,
        @Header("X-Braterix-Referrer-Source") referrer: String?
    ): Response<CardReaderResponse>

    @POST("card_reader/authorizations")
    suspend fun authorize(
        @Body request: CardReaderRequest,
        @Header("X-Braterix-Referrer-Source") referrer: String?
    ): Response<CardReaderResponse>

    /**
     * Returns Response<Void>, so a successful upload carries no body to read.
     */
    @POST("card_reader/signature_uploads")
    suspend fun uploadSignature(
        @Body request: SignatureUploadRequest,
        @Header("X-Braterix-Referrer-Source") referrer: String?
    ): Response<Void>

}
