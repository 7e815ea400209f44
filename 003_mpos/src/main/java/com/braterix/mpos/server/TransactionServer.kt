package com.braterix.mpos.server

import com.braterix.common.networking.CPNetworkingServiceLocator
import com.braterix.common.networking.api.NetworkResult
import com.braterix.common.networking.models.BraterixEnvironments
import com.braterix.common.networking.models.CardReaderRequest
import com.braterix.common.networking.models.CardReaderResponse
import com.braterix.common.networking.models.ReversalRequest
import com.braterix.common.networking.models.ReversalResponse
import com.braterix.mpos.models.MerchantData

/**
 * Sends the SDK's transaction requests to the Braterix API of the merchant's environment.
 */
class TransactionServer(merchantData: MerchantData) {

    private val repository = CPNetworkingServiceLocator.provideTransactionRepository(
        BraterixEnvironments.valueOf(merchantData.env.name),
        merchantData.userId,
        merchantData.password
    )

    suspend fun postTransaction(request: CardReaderRequest): NetworkResult<CardReaderResponse> =
        repository.performTransaction(request)

    suspend fun reverseTransaction(transactionId: String, request: ReversalRequest): NetworkResult<ReversalResponse> =
        repository.performRefund(request, transactionId)

    suspend fun uploadSignature(pngEncodedBase64: String, traceId: String): NetworkResult<Unit> =
        repository.uploadSignature(pngEncodedBase64, traceId)
}
