/*
 * Checks the payment SDK's rules against the EasyLink reader under Robolectric. It covers the
 * signature policy table, what a server EMV reply writes back to the reader, how an amount is
 * packed into transaction tags, how reader tags map to input type and cardholder verification, and
 * how return codes map to MPOSError. Every test goes through one connected reader, and the find
 * and set helpers read and write its tags as hex strings.
 */
package com.braterix.mpos.sdk

import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.common.networking.models.CardHolderVerification
import com.braterix.common.networking.models.CardHolderVerification.MOBILE_CVM
import com.braterix.common.networking.models.CardHolderVerification.NO_CVM
import com.braterix.common.networking.models.CardHolderVerification.OFFLINE_PLAIN_PIN
import com.braterix.common.networking.models.CardHolderVerification.ONLINE_PIN
import com.braterix.common.networking.models.CardHolderVerification.SIGNATURE
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.common.networking.models.CardReadMethod.CARD_CHIP
import com.braterix.common.networking.models.CardReadMethod.CARD_CONTACTLESS
import com.braterix.common.networking.models.CardReadMethod.CARD_SWIPE
import com.braterix.common.networking.models.CardReadMethod.FAILED
import com.braterix.common.networking.models.CardReadMethod.MANUAL_ENTRY
import com.braterix.common.networking.models.CardReaderResponse
import com.braterix.mpos.models.MPOSError
import com.braterix.mpos.models.MerchantData
import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.reader.EasyLinkReader
import com.braterix.mpos.utils.SignaturePolicy
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.device.DeviceInfo
import com.paxsz.easylink.model.DataModel.DataType.CONFIGURATION_DATA
import com.paxsz.easylink.model.DataModel.DataType.TRANSACTION_DATA
import com.paxsz.easylink.model.DataModel.DataType
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val reader = EasyLinkSdkManager.getInstance(app).apply { connect(DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D135-1", "a")) }

    /**
     * Gives a tag's value as hex, or null when getData returns anything but 0, so an unset tag
     * appears as null in the expected lists.
     */
    private fun find(type: DataType, tag: String) = ByteArrayOutputStream()
        .takeIf { reader.getData(type, ByteTools.str2Bcd(tag), it) == 0 }?.let { ByteTools.bcd2Str(it.toByteArray()) }

    private fun set(tlv: String) = reader.setData(CONFIGURATION_DATA, ByteTools.str2Bcd(tlv), ByteArrayOutputStream())

    @Test
    fun signaturePolicyBranches() {
        // The amount defaults to 500 and verification to NO_CVM, so each case states only what
        // differs.
        fun required(p: PromptForSignature, amount: Long = 500, cvm: CardHolderVerification? = NO_CVM) =
            SignaturePolicy.isSignatureRequired(amount, p, cvm)
        // ThresholdAmount(500) at amount 500 gives true and ThresholdAmount(501) gives false, so
        // an amount equal to the threshold asks for a signature; OnNetworkRecommendation asks only
        // for SIGNATURE, not for NO_CVM or null.
        assertEquals(listOf(true, false, true, false, true, false, false), listOf(
            required(PromptForSignature.Always), required(PromptForSignature.Never, cvm = SIGNATURE),
            required(PromptForSignature.ThresholdAmount(500)), required(PromptForSignature.ThresholdAmount(501)),
            required(PromptForSignature.OnNetworkRecommendation, cvm = SIGNATURE),
            required(PromptForSignature.OnNetworkRecommendation), required(PromptForSignature.OnNetworkRecommendation, cvm = null)))
    }

    @Test
    fun serverEmvResponseGoesBackToTheReaderForChipOnly() {
        val impl = MPOSBraterixImpl(app, MerchantData("m", "mid", "d", userId = "u", password = "p"))
        fun handle(method: CardReadMethod, state: String?, emv: String?): List<String?> {
            reader.clearTransData()
            val response = CardReaderResponse(traceId = "t", amount = 1, amountRequested = 1, emvResponse = emv, state = state, id = "i")
            impl.handleServerEMVResponse(method, response, TransactionalData(reader))
            return listOf(find(CONFIGURATION_DATA, "0308"), find(TRANSACTION_DATA, "8A"))
        }
        // A chip read with SUCCEEDED writes 00 to 0308 and copies the 8A value out of the reply's
        // TLV; FAILED writes 01 and sets 8A to 3030 with no reply data; a null state writes 02 and
        // no 8A.
        assertEquals(listOf("00", "3035"), handle(CARD_CHIP, "SUCCEEDED", "8A023035"))
        assertEquals(listOf("01", "3030"), handle(CARD_CHIP, "FAILED", null))
        assertEquals(listOf("02", null), handle(CARD_CHIP, null, "8A023030"))
        // PENDING, and a contactless read even with SUCCEEDED, leave both tags unset.
        assertEquals(listOf(null, null), handle(CARD_CHIP, "PENDING", "8A023030"))
        assertEquals(listOf(null, null), handle(CARD_CONTACTLESS, "SUCCEEDED", "8A023030"))
    }

    @Test
    fun transactionDataPacksAmountDateAndTypeAndFinishClearsIt() {
        val trans = TransactionalData(reader)
        val today = SimpleDateFormat("yyMMdd").format(Date())
        // The amount is padded on the left to 12 digits in 9F02, true sets 9C to 00 and false sets
        // it to 20, and 9F21 is checked only for its six characters.
        assertEquals(0, trans.configure("1234", true))
        assertEquals(listOf("000000001234", "00", 6), listOf(find(TRANSACTION_DATA, "9F02"), find(TRANSACTION_DATA, "9C"), find(TRANSACTION_DATA, "9F21")!!.length))
        // today is taken before configure and the second date after it, so a midnight falling
        // between them still passes.
        assertTrue(find(TRANSACTION_DATA, "9A") in setOf(today, SimpleDateFormat("yyMMdd").format(Date())))
        assertEquals(0, trans.configure("5", false))
        assertEquals(listOf("000000000005", "20"), listOf(find(TRANSACTION_DATA, "9F02"), find(TRANSACTION_DATA, "9C")))
        // Thirteen digits do not fit the 12-digit 9F02 field, and configure returns -1 for them.
        assertEquals(-1, trans.configure("1234567890123", true))
        // A fresh MPOSBraterixImpl is enough here, since finishTransaction is expected to clear
        // the shared reader's transaction data.
        MPOSBraterixImpl(app, MerchantData("m", "mid", "d", userId = "u", password = "p")).finishTransaction()
        assertEquals(null, find(TRANSACTION_DATA, "9F02"))
    }

    @Test
    fun emvDetailsMapInputTypeAndCvmAndReadSwipeTracks() {
        val emv = EMVDetails(EasyLinkReader(reader))
        assertEquals(listOf(FAILED, NO_CVM), listOf(emv.getInputType(), emv.getCVM()))
        // Each value is written as tag 0301 with one byte; 01, 03, 04 and 05 give swipe, chip,
        // contactless and manual entry, while 00, 02, 06 and 09 all give FAILED.
        assertEquals(listOf(FAILED, CARD_SWIPE, FAILED, CARD_CHIP, CARD_CONTACTLESS, MANUAL_ENTRY, FAILED, FAILED),
            listOf("00", "01", "02", "03", "04", "05", "06", "09").map { set("030101$it"); emv.getInputType() })
        // Under tag 031A, 09 gives NO_CVM just as 00 does.
        assertEquals(listOf(NO_CVM, SIGNATURE, ONLINE_PIN, OFFLINE_PLAIN_PIN, MOBILE_CVM, NO_CVM),
            listOf("00", "01", "02", "03", "04", "09").map { set("031A01$it"); emv.getCVM() })
        reader.presentCard(1, "%B41^X^25?", ";41=25?", 1, 0, listOf())
        assertEquals(0, reader.startTransaction())
        // The KSN argument comes back unchanged, and both tracks are expected as the hex strings
        // shown.
        val card = emv.getEncryptedCardData(CARD_SWIPE, "KSN", SIGNATURE)!!
        assertEquals(listOf("254234315E585E32353F", "3B34313D32353F", "KSN"), listOf(card.encryptedTrack1, card.encryptedTrack2, card.ksn))
    }

    @Test
    fun returnCodesMapToErrorGroups() {
        // Compared with MPOSError.entries in order, so the test holds only while the enum has
        // exactly ten entries declared in the order of these codes.
        assertEquals(MPOSError.entries.toList(),
            listOf(0, 7002, 1003, 1402, 4002, 4023, 4008, 4003, 4007, 4030).map(MPOSError::fromReturnCode))
    }
}
