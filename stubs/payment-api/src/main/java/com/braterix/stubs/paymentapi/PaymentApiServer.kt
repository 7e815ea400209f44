// Replacement for the payment API (card-reader and main API hosts) used for runs and tests.
package com.braterix.stubs.paymentapi

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID

/** A recorded transfer or authorization; serialized as the card-reader response. */
data class Transfer(
    val id: String,
    val traceId: String,
    val amount: Long,
    val amountRequested: Long,
    val state: String,
    val failureCode: String?,
    val failureMessage: String?,
    val emvResponse: String?,
    val approvalCode: String?,
    val maskedAccountNumber: String?,
    val brand: String?,
    val tipAmount: Long,
    val surchargeAmount: Long,
    val currency: String?,
    @Transient val merchantId: String,
    @Transient val transactionType: String?,
    @Transient val idempotencyId: String?,
) {
    @Transient var reversedAmount: Long = 0
    @Transient var signature: String? = null
}

private data class Reversal(
    val id: String,
    val traceId: String,
    val parentTransfer: String,
    val amount: Long,
    val amountRequested: Long,
    val currency: String?,
    val merchant: String,
    val idempotencyId: String?,
    val state: String,
    val createdAt: String,
    val updatedAt: String,
)

private class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

class PaymentApiServer(username: String, password: String, private val requestedPort: Int = 0) {
    private val auth = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.ISO_8859_1))
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val merchants = mutableMapOf<String, Long>()
    private val recorded = mutableListOf<Transfer>()
    private val reversals = mutableListOf<Reversal>()
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    val transfers: List<Transfer> get() = synchronized(this) { recorded.toList() }

    /** A request's merchant_id must be registered; amounts above [maxTransactionAmount] are declined. */
    @Synchronized
    fun addMerchant(merchantId: String, maxTransactionAmount: Long = Long.MAX_VALUE) { merchants[merchantId] = maxTransactionAmount }

    fun start(): PaymentApiServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() { server?.stop(0) }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            if (ex.requestHeaders.getFirst("Authorization") != auth) throw ApiError(401, "UNAUTHORIZED", "Invalid credentials")
            if (ex.requestMethod != "POST") throw ApiError(405, "METHOD_NOT_ALLOWED", "Only POST is served")
            val path = ex.requestURI.path
            val req = try {
                JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
            } catch (e: Exception) {
                throw ApiError(400, "INVALID_REQUEST", "Body is not a JSON object")
            }
            when (path) {
                "/card_reader/transfers", "/card_reader/authorizations" -> transfer(req)
                "/card_reader/signature_uploads" -> signature(req)
                else -> reversalPath.matchEntire(path)?.let { reverse(it.groupValues[1], req) }
                    ?: throw ApiError(404, "NOT_FOUND", "No route for $path")
            }
        } catch (e: ApiError) {
            e.status to error(e.code, e.message)
        } catch (e: Exception) {
            400 to error("INVALID_REQUEST", e.message ?: e.toString())
        }
        val bytes = body?.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun transfer(req: JsonObject): Pair<Int, String> {
        val idempotencyId = req.str("idempotency_id")
        recorded.firstOrNull { idempotencyId != null && it.idempotencyId == idempotencyId }?.let { return 200 to gson.toJson(it) }
        val amount = req.long("amount") ?: 0
        if (amount <= 0) throw ApiError(400, "INVALID_FIELD", "amount must be positive")
        val card = req.obj("encrypted_card_details")
        // The ksn is only checked to be present and is never used, and encrypted_track2 is read as
        // clear track-2 data, which a real host would first have to decrypt.
        val track2 = card?.str("encrypted_track2")
        if (card?.str("ksn").isNullOrBlank() || track2.isNullOrBlank()) {
            throw ApiError(400, "INVALID_FIELD", "encrypted_card_details needs a ksn and encrypted_track2")
        }
        val merchantId = req.str("merchant_id") ?: ""
        val max = merchants[merchantId] ?: throw ApiError(404, "MERCHANT_NOT_FOUND", "Unknown merchant $merchantId")
        val failed = amount > max
        val chip = req.str("input") == "CARD_CHIP"
        val pan = accountNumber(track2!!)
        // Approval codes here come from no issuer: they count every recorded transfer, failed ones
        // too, zero-padded, so the transfer recorded third gets 000003.
        val t = Transfer(
            id = newId(), traceId = UUID.randomUUID().toString(), amount = amount, amountRequested = amount,
            state = if (failed) "FAILED" else "SUCCEEDED",
            failureCode = if (failed) "MAX_TRANSACTION_AMOUNT_EXCEEDED" else null,
            failureMessage = if (failed) MAX_AMOUNT_MESSAGE else null,
            // Issuer authorisation response code (tag 8A): "00" approved, "05" declined.
            emvResponse = if (chip) "8A02" + (if (failed) "3035" else "3030") else null,
            approvalCode = if (failed) null else "%06d".format(recorded.size + 1),
            maskedAccountNumber = pan?.let { "*".repeat(it.length - 4) + it.takeLast(4) },
            brand = pan?.let(::brand),
            tipAmount = req.long("tip_amount") ?: 0, surchargeAmount = req.long("surcharge_amount") ?: 0,
            currency = req.str("currency"), merchantId = merchantId,
            transactionType = req.str("transaction_type"), idempotencyId = idempotencyId,
        )
        recorded += t
        return 201 to gson.toJson(t)
    }

    private fun signature(req: JsonObject): Pair<Int, String?> {
        val raw = req.str("raw_data")
        if (raw.isNullOrBlank()) throw ApiError(400, "INVALID_FIELD", "raw_data is required")
        val traceId = req.str("trace_id")
        val t = recorded.firstOrNull { it.traceId == traceId } ?: throw ApiError(404, "NOT_FOUND", "Unknown trace_id $traceId")
        t.signature = raw
        return 201 to null
    }

    private fun reverse(transferId: String, req: JsonObject): Pair<Int, String> {
        val idempotencyId = req.str("idempotency_id")
        val parent = recorded.firstOrNull { it.id == transferId && it.state == "SUCCEEDED" }
            ?: throw ApiError(404, "NOT_FOUND", "No succeeded transfer $transferId")
        val amount = req.long("refund_amount") ?: 0
        val left = parent.amount - parent.reversedAmount
        if (amount <= 0) throw ApiError(400, "INVALID_FIELD", "refund_amount must be positive")
        if (amount > left) throw ApiError(422, "REFUND_EXCEEDS_REMAINING", "refund_amount $amount is more than the $left left on $transferId")
        parent.reversedAmount += amount
        val now = Instant.now().toString()
        val r = Reversal(newId(), UUID.randomUUID().toString(), parent.id, amount, amount, parent.currency,
            parent.merchantId, idempotencyId, "SUCCEEDED", now, now)
        reversals += r
        return 201 to gson.toJson(r)
    }

    private fun error(code: String, message: String) =
        gson.toJson(mapOf("_embedded" to mapOf("errors" to listOf(mapOf("code" to code, "message" to message)))))

    private fun newId() = "TR" + UUID.randomUUID().toString().replace("-", "").take(22)

    /** Reads the PAN from track-2 data sent as is, as tag-57 hex, or as hex of ASCII; null when opaque. */
    private fun accountNumber(track2: String): String? {
        val ascii = if (hex.matches(track2)) String(track2.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.ISO_8859_1) else ""
        return (panPattern.find(track2.uppercase()) ?: panPattern.find(ascii))?.groupValues?.get(1)
    }

    /** The card's brand by the PAN's leading digits, named as the card utilities' CardBrand.displayName; null for others. */
    private fun brand(pan: String): String? {
        val two = pan.take(2).toInt()
        val three = pan.take(3).toInt()
        val four = pan.take(4).toInt()
        return when {
            pan.startsWith("4") -> "VISA"
            two in 51..55 || four in 2221..2720 -> "MASTERCARD"
            two == 34 || two == 37 -> "AMEX"
            four == 6011 || three in 644..649 || two == 65 -> "DISCOVER"
            else -> null
        }
    }

    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.long(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asLong
    private fun JsonObject.obj(key: String) = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private companion object {
        val reversalPath = Regex("/transfers/([^/]+)/reversals")
        val hex = Regex("(?i)([0-9a-f]{2})+")
        val panPattern = Regex("""^[;%]?B?(\d{12,19})[D=^]""")
        const val MAX_AMOUNT_MESSAGE = "The transaction was declined because it exceeded the max transaction amount that's associated with the Merchant. The Application needs to reprovision the Merchant with a higher max transaction amount or create a transaction with a lower amount."
    }
}

/** Args: port username password [merchantId=maxAmount ...]; prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    require(args.size >= 3) { "usage: <port> <username> <password> [merchantId=maxAmount ...]" }
    val server = PaymentApiServer(args[1], args[2], args[0].toInt())
    args.drop(3).forEach { val (id, max) = it.split('='); server.addMerchant(id, max.toLong()) }
    println(server.start().baseUrl)
}
