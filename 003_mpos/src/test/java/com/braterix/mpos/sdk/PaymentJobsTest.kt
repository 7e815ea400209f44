package com.braterix.mpos.sdk

import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.models.RefundResult
import com.braterix.mpos.models.SplitTransfer
import com.braterix.mpos.models.TransactionResult
import com.braterix.mpos.models.TransactionType
import com.braterix.mpos.models.TransactionType.AUTHORIZATION
import com.braterix.mpos.models.TransactionType.SALE
import com.braterix.stubs.paymentapi.PaymentApiServer
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.api.ResponseCode
import com.paxsz.easylink.model.DataModel.DataType.TRANSACTION_DATA
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {

    private class Cb : MPOSTransactionCallback, MPOSRefundCallback, MPOSConnectionCallback {
        val done = CountDownLatch(1)
        val waiting = CountDownLatch(1)
        var tx: TransactionResult? = null
        var refund: RefundResult? = null
        var error: String? = null
        override fun onSuccess(result: TransactionResult?) { tx = result; done.countDown() }
        override fun onSuccess(result: RefundResult?) { refund = result; done.countDown() }
        override fun onSuccess() { done.countDown() }
        override fun onError(errorMessage: String) { error = errorMessage; done.countDown() }
        override fun onProcessing(currentStepMessage: String) { if (currentStepMessage == "Insert, swipe or tap") waiting.countDown() }
        fun await() = apply { assertTrue(done.await(30, SECONDS)) }
    }

    private val server = PaymentApiServer("user", "pass").apply { addMerchant("merchant", 5000) }.start()
    private lateinit var reader: EasyLinkSdkManager
    private lateinit var sdk: MPOSBraterix

    @Before
    fun connect() {
        System.setProperty("braterix.cpo.url", server.baseUrl)
        System.setProperty("braterix.api.url", server.baseUrl)
        val app = readerApp()
        reader = EasyLinkSdkManager.getInstance(app)
        sdk = MPOSBraterix(app, merchant())
        sdk.connected()
    }

    @After
    fun stop() = server.stop()

    private fun chip() = reader.presentCard(3, "", "4111111111111111=2512101", 1, 9, listOf("VISA CREDIT" to "A0000000031010"))

    private fun sale() = chip().let { Cb().also { sdk.startTransaction(1000, SALE, it) }.await() }

    private fun logged(message: String) = ShadowLog.getLogsForTag("MPOS-SDK").any { it.msg.startsWith(message) }

    @Test
    fun chipSaleIsChargedAndReadBack() {
        reader.presentCard(3, "", "4111111111111111=2512101", 1, 9, listOf("VISA CREDIT" to "A0000000031010", "VISA DEBIT" to "A0000000032010"))
        val r = Cb().also {
            sdk.startTransaction(400, SALE, it, surcharge = 100, promptForSignature = PromptForSignature.ThresholdAmount(500))
        }.await().tx!!
        val t = server.transfers.single()
        assertEquals(listOf(t.id, t.traceId, "SUCCEEDED", true, "CARD_CHIP", "0001", "SALE", "VISA"),
            listOf(r.id, r.traceId, r.state, r.signaturePending, r.entryMode, r.applicationTransactionCounter, t.transactionType, r.brand))
        assertEquals(16, r.cryptogram!!.length)
        assertTrue(logged("Application selected {"))
    }

    @Test
    fun splitChecksRejectTheSale() {
        fun error(type: TransactionType, vararg s: SplitTransfer) =
            Cb().also { sdk.startTransaction(1000, type, it, s.toList()) }.await().error
        assertEquals("Split transfers are not supported for: AUTHORIZATION", error(AUTHORIZATION, SplitTransfer("a", 1000)))
        assertEquals("Total amount and split transfers do not match", error(SALE, SplitTransfer("a", 600), SplitTransfer("b", 300)))
        assertEquals("Fee amount is greater than merchant amount", error(SALE, SplitTransfer("a", 600, fee = 601), SplitTransfer("b", 400)))
        assertTrue(server.transfers.isEmpty())
    }

    @Test
    fun refundReversesPartOfASale() {
        val id = sale().tx!!.id!!
        val ok = Cb().also { sdk.startRefund(id, 300, it, "r1") }.await().refund!!
        assertEquals(listOf(300L, "SUCCEEDED"), listOf(ok.amount, ok.state))
        assertEquals("Exception occurred with refund: No succeeded transfer x", Cb().also { sdk.startRefund("x", 1, it) }.await().error)
    }

    @Test
    fun signatureIsUploadedForTheTraceId() {
        val traceId = sale().tx!!.traceId!!
        sdk.uploadSignature("iVBORw0KGgo=", traceId)
        val end = System.currentTimeMillis() + 10_000
        while (!logged("Signature upload successful") && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("iVBORw0KGgo=", server.transfers.single().signature)
    }

    @Test
    fun failedTransactionsEndInOnError() {
        chip()
        val declined = Cb().also { sdk.startTransaction(6000, SALE, it, NoOpEmvProcessingCallback()) }.await().error!!
        assertTrue(declined, declined.startsWith("The transaction was declined") && declined.endsWith("(SALE id: ${server.transfers.single().id})"))
        val cancelled = Cb().also { sdk.startTransaction(100, SALE, it) }
        assertTrue(cancelled.waiting.await(10, SECONDS))
        repeat(200) { if (cancelled.done.count > 0) { sdk.cancelTransaction(); Thread.sleep(50) } }
        assertEquals("Failed to initiate transaction with the terminal Transaction cancelled (Error Code: 4007)", cancelled.error)
        server.stop()
        assertTrue(sale().error!!.startsWith("Error response from network: "))
        runBlocking { sdk.unbindDeviceFromAllRKIServers(Cb()) }
        assertEquals("Failed to initiate transaction with the terminal, remote key is not injected", sale().error)
        assertEquals(ResponseCode.DATA_NOT_FOUND, reader.getData(TRANSACTION_DATA, ByteTools.str2Bcd("57"), ByteArrayOutputStream()))
        Cb().also { sdk.disconnect(it) }.await()
        assertEquals("Failed to Configure the terminal with Transactional data Device not connected", sale().error)
    }
}
