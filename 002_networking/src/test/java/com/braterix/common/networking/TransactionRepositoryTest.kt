package com.braterix.common.networking

import com.braterix.common.networking.api.NetworkResult
import com.braterix.common.networking.models.BraterixEnvironments
import com.braterix.common.networking.models.CPOTransactionType
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.common.networking.models.CardReaderRequest
import com.braterix.common.networking.models.ReversalRequest
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionRepositoryTest {
    private val server = MockWebServer()
    private lateinit var repo: com.braterix.common.networking.repo.TransactionRepository

    @Before
    fun setUp() {
        server.start()
        val url = server.url("/").toString()
        System.setProperty(UrlResolver.CPO_URL_PROPERTY, url)
        System.setProperty(UrlResolver.BRATERIX_URL_PROPERTY, url)
        repo = CPNetworkingServiceLocator.provideTransactionRepository(BraterixEnvironments.SB, "user", "pw")
    }

    @After
    fun tearDown() {
        System.clearProperty(UrlResolver.CPO_URL_PROPERTY)
        System.clearProperty(UrlResolver.BRATERIX_URL_PROPERTY)
        server.shutdown()
    }

    private fun request(type: CPOTransactionType) = CardReaderRequest(
        amount = 1250, input = CardReadMethod.CARD_CHIP, serialNumber = "SN1", transactionDateTime = "2026-01-01",
        transactionType = type, deviceId = "D1", applicationId = null, merchantId = "MU1", mid = "M1", tipAmount = 50
    )

    @Test
    fun transactionsGoToTheirEndpointsWithCredentialsAndSnakeCase() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"id":"TR1","trace_id":"T1","amount":1250,"amount_requested":1250,"state":"SUCCEEDED"}"""))
        server.enqueue(MockResponse().setBody("""{"id":"AU1","amount":1,"amount_requested":1}"""))
        val sale = repo.performTransaction(request(CPOTransactionType.SALE)) as NetworkResult.Success
        assertEquals("T1", sale.body.traceId)
        assertEquals(1250L, sale.body.amountRequested)
        repo.performTransaction(request(CPOTransactionType.AUTHORIZATION))

        val saleReq = server.takeRequest()
        assertEquals("/card_reader/transfers", saleReq.path)
        assertEquals(Credentials.basic("user", "pw"), saleReq.getHeader("Authorization"))
        val json = saleReq.body.readUtf8()
        assertTrue(json, json.contains("\"tip_amount\":50") && json.contains("\"transaction_type\":\"SALE\""))
        assertEquals("/card_reader/authorizations", server.takeRequest().path)
    }

    @Test
    fun refundAndSignatureUpload() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"id":"RV1","amount":300,"state":"SUCCEEDED"}"""))
        server.enqueue(MockResponse().setResponseCode(201))
        val refund = repo.performRefund(ReversalRequest(refundAmount = 300), "TR1") as NetworkResult.Success
        assertEquals(300L, refund.body.amount)
        assertTrue(repo.uploadSignature("iVBOR", "T1") is NetworkResult.Success)

        val refundReq = server.takeRequest()
        assertEquals("/transfers/TR1/reversals", refundReq.path)
        assertTrue(refundReq.body.readUtf8().contains("\"refund_amount\":300"))
        val upload = server.takeRequest()
        assertEquals("/card_reader/signature_uploads", upload.path)
        assertEquals("""{"raw_data":"iVBOR","trace_id":"T1"}""", upload.body.readUtf8())
    }

    @Test
    fun httpErrorsCarryTheServersMessage() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"_embedded":{"errors":[{"code":"X","message":"Amount too high"}]}}"""))
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"_embedded":{"errors":[{"code":"N","message":"Unknown trace"}]}}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val sale = repo.performTransaction(request(CPOTransactionType.SALE)) as NetworkResult.HttpError
        assertEquals(422, sale.code)
        assertEquals("Amount too high", sale.errorMessage)
        assertEquals("Unknown trace", (repo.uploadSignature("x", "T9") as NetworkResult.HttpError).errorMessage)
        assertEquals("Unknown error", (repo.performRefund(ReversalRequest(1), "TR1") as NetworkResult.HttpError).errorMessage)
    }

    @Test
    fun unreachableHostIsANetworkError() = runBlocking {
        server.shutdown()
        assertTrue(repo.performTransaction(request(CPOTransactionType.SALE)) is NetworkResult.NetworkError)
    }
}
