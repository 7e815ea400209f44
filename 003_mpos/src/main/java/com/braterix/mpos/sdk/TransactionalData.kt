/*
 * Builds hex-encoded tag data and writes it to a connected reader through the EasyLink setData
 * call. configure assembles the sale or refund type, the local date and time, and a zero-padded
 * amount into one transaction-data string. The two EMV methods forward a caller-supplied hex
 * string unchanged, as transaction data or as configuration data. Every method returns the
 * reader's result code, which is logged as success only when it is 0, or returns -1 when any
 * exception is thrown. Each method also logs how many bytes of failed tags the reader reports.
 */
package com.braterix.mpos.sdk

import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.mpos.utils.MposLogger
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.api.ResponseCode
import com.paxsz.easylink.model.DataModel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Keeps no state besides the injected EasyLink manager, so each method is a single setData round
 * trip.
 */
class TransactionalData(
    private val easyLink: EasyLinkSdkManager
) {
    /**
     * isSale only picks the type value written first; the amount digit string is encoded and
     * right-aligned into a six-byte field.
     */
    fun configure(amount: String, isSale: Boolean): Int {
        try {
            // The amount field is six bytes with leading zero bytes. If the encoded amount is 2
            // bytes, it lands in bytes 4 and 5 and bytes 0 to 3 stay zero. An encoding longer than
            // 6 bytes gives a negative offset, so arraycopy throws and the method returns -1.
            val authAmt = ByteArray(6)
            System.arraycopy(
                ByteTools.str2Bcd(amount),
                0,
                authAmt,
                6 - ByteTools.str2Bcd(amount).size,
                ByteTools.str2Bcd(amount).size
            )

            val now = Date(System.currentTimeMillis())
            // The pattern has no separators, so the 14-character result is split by fixed
            // positions below. It uses the default time zone, so the date and time come from the
            // device's local clock.
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
            val currTime = dateFormat.format(now)
            // Characters 2 to 7 drop the century, leaving two digits each for year, month and day.
            // Characters 8 to 13 give two digits each for hours, minutes and seconds.
            val transactionDate = currTime.substring(2, 8)
            val transactionTime = currTime.substring(8, 14)

            // Sale and refund use different transaction type values
            val transactionTypeData = if (isSale) "9C0100" else "9C0120"
            // Each value is preceded by a tag and a one-byte length; the length 03 matches the
            // six-digit date packed as three bytes.
            val dateTagAndLength = "9a03"

            // The order is type, date, time, amount. The time and amount prefixes carry lengths 03
            // and 06, matching the six-digit time and the six-byte amount buffer.
            val config =
                transactionTypeData + dateTagAndLength + transactionDate + "9f2103" + transactionTime + "9f0206" + ByteTools.bcd2Str(
                    authAmt
                )

            val bout = ByteArrayOutputStream()
            // setData reports rejected tags through bout, separately from its return code, and the
            // code below checks the two independently.
            val result = easyLink.setData(
                DataModel.DataType.TRANSACTION_DATA,
                ByteTools.str2Bcd(config),
                bout
            )

            val failData = bout.toByteArray()
            // Only the size of the failed-tag bytes is logged, and it produces a warning without
            // changing the returned result.
            if(failData.size != 0)
            {
                MposLogger.warning(
                    context = "transaction",
                    message = "Some tags failed during transaction data configuration",
                    attributes = mapOf("failed_tags_size" to failData.size)
                )
            }

            when (result) {
                0 -> {
                    MposLogger.info(
                        context = "transaction",
                        message = "Transaction data configured successfully",
                        attributes = mapOf("amount" to amount)
                    )
                }

                else -> {
                    MposLogger.error(
                        context = "transaction",
                        message = "Failed to configure transaction data",
                        attributes = mapOf(
                            "amount" to amount,
                            "return_code" to result,
                            "response_message" to ResponseCode.getRespCodeMsg(result)
                        )
                    )
                }
            }
            bout.close()
            // The reader's own code is returned unchanged, not mapped to a boolean.
            return result
        } catch (e: Exception) {
            MposLogger.error(
                context = "transaction",
                message = "Exception while configuring transaction data",
                attributes = mapOf("amount" to amount),
                throwable = e
            )
            // Any exception above yields -1, including an amount too long for the six-byte field.
            return -1
        }
    }

    /**
     * Sends the caller's hex string unchanged as transaction data, adding no tags of its own; only
     * its length is logged, not its content.
     */
    fun configureEmvResponse(emvResponse: String): Int {
        MposLogger.debug(
            context = "emv",
            message = "Configuring EMV response transaction data",
            attributes = mapOf("emv_response_length" to emvResponse.length)
        )
        try {
            val bout = ByteArrayOutputStream()
            val result = easyLink.setData(
                DataModel.DataType.TRANSACTION_DATA,
                ByteTools.str2Bcd(emvResponse),
                bout
            )

            val failData = bout.toByteArray()
            if(failData.size != 0)
            {
                MposLogger.warning(
                    context = "emv",
                    message = "Some tags failed during EMV response configuration",
                    attributes = mapOf("failed_tags_size" to failData.size)
                )
            }

            when (result) {
                0 -> {
                    MposLogger.info(
                        context = "emv",
                        message = "EMV response transaction data configured successfully"
                    )
                }

                else -> {
                    MposLogger.error(
                        context = "emv",
                        message = "Failed to configure EMV response transaction data",
                        attributes = mapOf(
                            "return_code" to result,
                            "response_message" to ResponseCode.getRespCodeMsg(result)
                        )
                    )
                }
            }
            bout.close()
            return result
        } catch (e: Exception) {
            MposLogger.error(
                context = "emv",
                message = "Exception while configuring EMV response transaction data",
                throwable = e
            )
            // -1 here likewise means an exception was thrown and no reader code was obtained.
            return -1
        }
    }

    /**
     * Follows the same flow as configureEmvResponse but writes configuration data instead of
     * transaction data, and it logs the full input string on the warning, success and failure
     * paths.
     */
    fun configureEmvResponseConfigurationData(emvResponse: String): Int {
        try {
            val bout = ByteArrayOutputStream()
            val result = easyLink.setData(
                DataModel.DataType.CONFIGURATION_DATA,
                ByteTools.str2Bcd(emvResponse),
                bout
            )

            val failData = bout.toByteArray()
            if(failData.size != 0)
            {
                MposLogger.warning(
                    context = "emv",
                    message = "Some tags failed during EMV response configuration data setup",
                    attributes = mapOf(
                        "failed_tags_size" to failData.size,
                        "emv_response" to emvResponse
                    )
                )
            }

            when (result) {
                0 -> {
                    MposLogger.info(
                        context = "emv",
                        message = "EMV response configuration data configured successfully",
                        attributes = mapOf("emv_response" to emvResponse)
                    )
                }

                else -> {
                    MposLogger.error(
                        context = "emv",
                        message = "Failed to configure EMV response configuration data",
                        attributes = mapOf(
                            "emv_response" to emvResponse,
                            "return_code" to result,
                            "response_message" to ResponseCode.getRespCodeMsg(result)
                        )
                    )
                }
            }
            bout.close()
            return result
        } catch (e: Exception) {
            MposLogger.error(
                context = "emv",
                message = "Exception while configuring EMV response configuration data",
                throwable = e
            )
            // Returns -1 for any exception, matching the other two methods.
            return -1
        }
    }
}
