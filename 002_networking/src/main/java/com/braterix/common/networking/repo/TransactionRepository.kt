/*
 * Sends card-reader transactions, refunds and signature uploads to two remote services and turns
 * each reply or failure into a NetworkResult instead of throwing. Each suspend method forwards or
 * builds a request and passes the referrer's value, or null when no referrer is given. Coroutine
 * cancellation is rethrown, and any other throwable becomes a NetworkError. The class keeps no
 * state beyond the two injected services, so its methods can be called in any order.
 */
package com.braterix.common.networking.repo

import com.braterix.common.networking.api.CPOServiceInterface
import com.braterix.common.networking.api.BraterixServiceInterface
import com.braterix.common.networking.api.NetworkResult
import com.braterix.common.networking.api.toNetworkResult
import com.braterix.common.networking.models.CPOTransactionType
import com.braterix.common.networking.models.CardReaderRequest
import com.braterix.common.networking.models.CardReaderResponse
import com.braterix.common.networking.models.ReferrerSource
import com.braterix.common.networking.models.ReversalRequest
import com.braterix.common.networking.models.ReversalResponse
import com.braterix.common.networking.models.SignatureUploadRequest
import java.util.concurrent.CancellationException

class TransactionRepository(
    private val cpoService: CPOServiceInterface,
    private val braterixService: BraterixServiceInterface
) {

    suspend fun performTransaction(
        transactionRequest: CardReaderRequest,
        referrerSource: ReferrerSource? = null
    ): NetworkResult<CardReaderResponse> {
        return try {
            // The when is used as an expression, so it covers every transaction type: sale, refund
            // and void all go through transfer, and only authorization uses authorize.
            val response = when (transactionRequest.transactionType) {
                CPOTransactionType.SALE, CPOTransactionType.REFUND, CPOTransactionType.SALE_VOID -> {
                    cpoService.transfer(transactionRequest, referrerSource?.value)
                }

                CPOTransactionType.AUTHORIZATION -> {
                    cpoService.authorize(request = transactionRequest, referrer = referrerSource?.value)
                }
            }

            response.toNetworkResult()
        } catch (e: CancellationException) {
            // This catch must stay above the Throwable catch. Otherwise cancellation would be
            // swallowed as a NetworkError and the calling coroutine would not stop.
            throw e
        } catch (e: Throwable) {
            NetworkResult.NetworkError(e)
        }
    }

    suspend fun performRefund(refundRequest: ReversalRequest, transferId: String, referrerSource: ReferrerSource? = null): NetworkResult<ReversalResponse> {
        return try {
            // Refunds of an existing transfer go to the Braterix reversal endpoint, keyed by
            // transferId, not the CPO service.
            braterixService.reversals(refundRequest, transferId, referrer = referrerSource?.value).toNetworkResult()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            NetworkResult.NetworkError(e)
        }
    }

    suspend fun uploadSignature(pngEncodedBase64: String, traceId: String, referrerSource: ReferrerSource? = null): NetworkResult<Unit> {
        return try {
            val request = SignatureUploadRequest(rawData = pngEncodedBase64, traceId = traceId)
            val response = cpoService.uploadSignature(request, referrer = referrerSource?.value)

            // Only a successful status counts as Success, and it carries Unit because the reply
            // body is not read. Any other status becomes an HttpError with the status code and the
            // error body text, which is null when the response has no error body.
            if (response.isSuccessful) {
                NetworkResult.Success(Unit, response.code())
            } else {
                NetworkResult.HttpError(code = response.code(), errorBody = response.errorBody()?.string())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            NetworkResult.NetworkError(e)
        }
    }
}
