/*
 * Runs one card-present payment from start to finish. It starts the terminal transaction, then
 * reads the card's input method, CVM and encrypted card data. Those go to the server together with
 * the amounts, and the server's reply is fed back into the EMV flow. The caller sees progress
 * through transactionCallback.onProcessing and the outcome through onSuccess or onError, and each
 * handled outcome also calls finishTransaction to close the terminal session. Three local cert
 * variables collect the result, and the outer finally block writes them once, only for chip or
 * contactless reads.
 */
package com.braterix.mpos.sdk

import com.braterix.common.networking.api.NetworkResult
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.models.SplitTransfer
import com.braterix.mpos.models.TransactionType
import com.braterix.mpos.utils.LogConfig
import com.braterix.mpos.utils.SignaturePolicy
import com.paxsz.easylink.api.ResponseCode

/**
 * Post the EMV data associated with the card to the server to complete the transaction.
 */
internal suspend fun MPOSBraterixImpl.postTransactionDataBlock(
    transactionCallback: MPOSTransactionCallback,
    amount: Long,
    surcharge: Long?,
    tipAmount: Long?,
    promptForSignature: PromptForSignature,
    transactionType: TransactionType,
    splitTransfers: List<SplitTransfer>?,
    tags: Map<String, String>,
    buyerIdentityId: String?,
    idempotencyId: String?,
    trans: TransactionalData
) {
    // Declared outside the inner try so the server catch and the finally block can see the
    // detected read method. It stays null if the flow fails before the card is read.
    var inputType: CardReadMethod? = null
    // CAPK certification tracking, logged once when the transaction ends
    var certSuccess = false
    // Stays null on success and on paths that set no code, such as the missing-key path.
    var certFailureCode: String? = null
    var certTransactionId: String? = null
    val logger = LogConfig.registry
    // The outer try exists only to pair with the finally below. The inner try turns any unexpected
    // exception into a PROCESSING_ERROR outcome.
    try {
    try {
        transactionCallback.onProcessing("Insert, swipe or tap")
        logger.debug("Waiting for card input", "transaction")


        val startResult = easyLink.startTransaction()

        // A non-zero return code means the terminal did not start the transaction. ResponseCode
        // from the EasyLink library turns that code into readable text.
        if (startResult != 0)
        {

            // inputType is still null at this point, so the finally block will skip certification
            // logging. This call therefore records the failure directly, with no code and no
            // transaction id.
            emvDetails.logEMVCertificationData(false, null, null)
            finishTransaction()
            val errorMessage =
                "Failed to initiate transaction with the terminal ${ResponseCode.getRespCodeMsg(startResult)} (Error Code: $startResult)"
            logger.error(errorMessage, "transaction", null, mapOf("return_code" to startResult))
            transactionCallback.onError(errorMessage)
            return
        }

        transactionCallback.onProcessing("Reading card")
        logger.debug("Reading card details", "transaction")

        //Card Read Method
        val cardReadMethod = emvDetails.getInputType()
        inputType = cardReadMethod
        val ksn = rkiManager.getDefaultKeys().ksn
        when (cardReadMethod) {
            CardReadMethod.CARD_CHIP -> transactionCallback.onProcessing("Card inserted - reading chip")
            CardReadMethod.CARD_CONTACTLESS -> transactionCallback.onProcessing("Card tapped - reading contactless")
            CardReadMethod.CARD_SWIPE -> transactionCallback.onProcessing("Card swiped - reading magnetic stripe")
            else -> transactionCallback.onProcessing("Unexpected read method: $cardReadMethod")
        }
        logger.debug("Card read method detected", "transaction", mapOf("card_read_method" to cardReadMethod))

        val cvm = emvDetails.getCVM()
        // The signature decision uses the total charged. For example, amount 1000 with surcharge
        // null and tip 200 passes 1200, together with the prompt setting and the card's CVM. The
        // result is also sent to the server as signaturePending.
        val signatureRequired =
            SignaturePolicy.isSignatureRequired(
                amount + (surcharge ?: 0) + (tipAmount ?: 0),
                promptForSignature,
                cvm
            )

        // An empty KSN means no remote key is present, so card data cannot be encrypted; the
        // terminal session is closed before the error is reported.
        if (ksn.isEmpty()) {
            val errorMessage = "Failed to initiate transaction with the terminal, remote key is not injected"
            logger.error(errorMessage, "transaction")
            finishTransaction()
            transactionCallback.onError(errorMessage)
            return
        }
        // The TVR is only logged, and only when it is non-empty; it does not change the flow.
        val terminalVerificationResult = getTvr()
        if (terminalVerificationResult.isNotEmpty()) logger.debug("Terminal Verification Result: $terminalVerificationResult", "transaction")
        val emvData = emvDetails.getEncryptedCardData(cardReadMethod, ksn, cvm)
        // A null result means the card data could not be read or encrypted, and it is recorded as
        // CARD_READ_ERROR.
        if (emvData == null) {
            val errorMessage = "Exception occurred: Null emv details"
            logger.error(errorMessage, "transaction")
            finishTransaction()
            certSuccess = false
            certFailureCode = "CARD_READ_ERROR"
            transactionCallback.onError(errorMessage)
            return
        }
        logger.debug("Card details obtained", "transaction", mapOf("card_read_method" to cardReadMethod))

        val serverRequest = getCardReaderRequest(
            merchantData = merchantData,
            amount = amount,
            input = cardReadMethod,
            serialNumber = serialNumber,
            transactionType = transactionType,
            encryptedCardDetails = emvData,
            splitTransfers = splitTransfers,
            tags = tags,
            buyerIdentityId = buyerIdentityId,
            surcharge = surcharge,
            tipAmount = tipAmount,
            signaturePending = signatureRequired,
            idempotencyId = idempotencyId
        )
        transactionCallback.onProcessing("Processing transaction")
        logger.info(
            "Invoking remote transaction processing",
            "server",
            mapOf("transaction_type" to transactionType, "card_read_method" to cardReadMethod)
        )
        // This inner try keeps server-side failures (NETWORK_ERROR) apart from the earlier
        // terminal and card failures, which the outer catch records as PROCESSING_ERROR.
        try {
            // Post the card data to the server
            val response = serverAction.postTransaction(serverRequest)
            logger.info("Server transaction response received", "server")
            when (response) {
                is NetworkResult.Success -> {
                    logger.info("Server transaction response received", "server")
                    val serverFinalResponse = response.body
                    // Configure the EMV response
                    handleServerEMVResponse(cardReadMethod, serverFinalResponse, trans)
                    // Only the exact state "SUCCEEDED" counts as success. Any other state is
                    // reported as an error, using the server's failure message or "Unknown Error"
                    // plus the transaction type and id.
                    if (serverFinalResponse.state == "SUCCEEDED") {
                        val clientResponse =
                            clientResponseFromServerResponse(serverFinalResponse, signatureRequired)
                        logger.logTransaction(
                            "Transaction successful",
                            transactionType, amount, cardReadMethod,
                            serverFinalResponse.id, true
                        )
                        certSuccess = true
                        certTransactionId = serverFinalResponse.id
                        transactionCallback.onSuccess(clientResponse)
                    } else {
                        val errorMessage = serverFinalResponse.failureMessage ?: "Unknown Error"
                        logger.logTransaction(
                            "Transaction failed: $errorMessage",
                            transactionType, amount, cardReadMethod,
                            serverFinalResponse.id, false, serverFinalResponse.failureCode
                        )
                        certSuccess = false
                        certFailureCode = serverFinalResponse.failureCode
                        certTransactionId = serverFinalResponse.id
                        transactionCallback.onError("$errorMessage ($transactionType id: ${serverFinalResponse.id})")
                    }
                    // On this path the session is closed after the callback has fired, whereas the
                    // error paths below call finishTransaction before reporting.
                    finishTransaction()
                }

                is NetworkResult.HttpError -> {
                    val errorMessage = "Error response from server: ${response.errorMessage}"
                    logger.error(errorMessage, "server")
                    finishTransaction()
                    certSuccess = false
                    certFailureCode = "SERVER_NULL_RESPONSE"
                    transactionCallback.onError(errorMessage)
                    return
                }

                is NetworkResult.NetworkError -> {
                    val errorMessage = "Error response from network: ${response.throwable.message}"
                    logger.error(errorMessage, "server")
                    finishTransaction()
                    certSuccess = false
                    certFailureCode = "SERVER_NULL_RESPONSE"
                    transactionCallback.onError(errorMessage)
                    return
                }
            }
        } catch (e: Exception) {
            val errorMessage = "Exception occurred with server: ${e.message}"
            logger.error(
                errorMessage,
                "server",
                e,
                mapOf("transaction_type" to transactionType, "card_read_method" to inputType)
            )
            // When the server call throws, this fixed response string is handed to the EMV
            // transaction before the session is closed.
            trans.configureEmvResponse("03080000000000000002")
            finishTransaction()
            certSuccess = false
            certFailureCode = "NETWORK_ERROR"
            transactionCallback.onError(errorMessage)
        }
    } catch (e: Exception) {
        val errorMessage = "Exception occurred: ${e.message}"
        logger.error(errorMessage, "transaction", e)
        finishTransaction()
        certSuccess = false
        certFailureCode = "PROCESSING_ERROR"
        transactionCallback.onError(errorMessage)
    }
    } finally {
        // Swiped cards, and transactions that never detected a read method, are not logged here. A
        // failure inside the logging call is only warned about, so it cannot change the outcome
        // already reported to the caller.
        if (inputType == CardReadMethod.CARD_CHIP || inputType == CardReadMethod.CARD_CONTACTLESS) {
            try {
                emvDetails.logEMVCertificationData(certSuccess, certFailureCode, certTransactionId)
            } catch (certException: Exception) {
                logger.warning(
                    "Failed to log CAPK certification data",
                    "emv",
                    certException
                )
            }
        }
    }
}
