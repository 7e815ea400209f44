/*
 * Runs the payment calls of a connected MPOSBraterix against the local payment server and prints
 * each outcome. Each chip transaction first places a card at the reader through presentCard. Each
 * asynchronous result becomes a CompletableDeferred that is awaited with a timeout. The sale's id
 * and trace id then feed the refund and the signature upload. The server's transfer list is read
 * to confirm that the signature arrived.
 */
package com.braterix.example

import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.models.RefundResult
import com.braterix.mpos.models.TransactionResult
import com.braterix.mpos.models.TransactionType
import com.braterix.mpos.sdk.MPOSBraterix
import com.braterix.mpos.sdk.MPOSRefundCallback
import com.braterix.mpos.sdk.MPOSTransactionCallback
import com.braterix.stubs.paymentapi.PaymentApiServer
import com.paxsz.easylink.api.EasyLinkSdkManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Payment jobs, while [sdk] is connected: a chip sale, an authorization, a refund of part of the
 * sale, a signature upload, a cancelled transaction. [reader] presents the cards.
 */
suspend fun paymentJobs(sdk: MPOSBraterix, reader: EasyLinkSdkManager, server: PaymentApiServer) {
    class Tx : MPOSTransactionCallback {
        /**
         * Completed with the result on success and with null on error; CompletableDeferred keeps
         * only the first completion.
         */
        val done = CompletableDeferred<TransactionResult?>()
        override fun onSuccess(result: TransactionResult?) { done.complete(result) }
        override fun onError(errorMessage: String) { println("  onError: $errorMessage"); done.complete(null) }
        override fun onProcessing(currentStepMessage: String) = println("  $currentStepMessage")
    }
    suspend fun chipTransaction(title: String, type: TransactionType, amount: Long): TransactionResult? {
        println(title)
        // A chip card (input type 3) with a single application, so the reader's startTransaction
        // skips application selection.
        reader.presentCard(3, "", "4111111111111111=2512101", 1, 9, listOf("VISA CREDIT" to "A0000000031010"))
        val tx = Tx().also { sdk.startTransaction(amount, type, it, promptForSignature = PromptForSignature.ThresholdAmount(1000)) }
        // Throws TimeoutCancellationException if no callback arrives within 30 s, which ends
        // paymentJobs.
        val result = withTimeout(30_000) { tx.done.await() }
        println("  onSuccess: $result")
        delay(300) // the SDK closes the reader session just after calling back
        return result
    }

    // Amounts are in minor units: 1500 is the 15.00 in the title.
    val sale = chipTransaction("Sale of 15.00 (chip card):", TransactionType.SALE, 1500)
    chipTransaction("Authorization of 8.00 (chip card):", TransactionType.AUTHORIZATION, 800)

    val refund = CompletableDeferred<String>()
    // If the sale fails, its result is null, and the refund is then requested for the id none.
    sdk.startRefund(sale?.id ?: "none", 500, object : MPOSRefundCallback {
        override fun onSuccess(result: RefundResult?) { refund.complete("onSuccess: $result") }
        override fun onError(errorMessage: String) { refund.complete("onError: $errorMessage") }
    }, "example-refund-1")
    println("Refund of 5.00 of the sale:\n  ${withTimeout(30_000) { refund.await() }}")

    val traceId = sale?.traceId ?: "none"
    sdk.uploadSignature("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGBgAAAABQABpfZFQAAAAABJRU5ErkJggg==", traceId)
    val transfer = server.transfers.firstOrNull { it.traceId == traceId }
    // The transfer is looked up once, before polling. If it is found, its signature field is
    // checked every 100 ms for up to 5 s; if not, the loop simply waits the full 5 s.
    for (i in 1..50) if (transfer?.signature == null) delay(100)
    println("Signature upload for trace id $traceId: ${if (transfer?.signature != null) "received by the server" else "not received"}")

    println("Cancel a transaction waiting for a card:")
    val waiting = Tx().also { sdk.startTransaction(100, TransactionType.SALE, it) }
    // No card is presented, so the transaction keeps waiting. While it is unfinished,
    // cancelTransaction is repeated every 100 ms, up to 50 times.
    for (i in 1..50) if (!waiting.done.isCompleted) { delay(100); sdk.cancelTransaction() }
    sdk.finishTransaction()
    println("Finished: the reader's transaction data is cleared")
}
