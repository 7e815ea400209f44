package com.braterix.mpos.sdk

import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.mpos.utils.LogConfig
import com.braterix.mpos.utils.MposLogger
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.api.ResponseCode
import com.paxsz.easylink.model.DataModel.DataType
import java.io.ByteArrayOutputStream

/**
 * Class responsible for handling configuration data operations with the Easy Link SDK.
 * This includes setting various configuration parameters on the device.
 */
class ConfigurationData(
    private val easyLink: EasyLinkSdkManager
) {

    /**
     * Kept as one hex TLV entry so the mode can be changed apart from the fixed list; it is
     * converted to BCD with the rest.
     */
    private fun getEncryptionModeString(): String {
        return "020A0103"
    }

    /**
     * Inserted just before the encryption mode entry; the order of entries is the order the bytes
     * are sent to the device.
     */
    private fun getEncryptionTypeString(): String {
        return "02050104"
    }

    /**
     * Configures the device by setting various TLV (Tag-Length-Value) data.
     *
     * @return Integer result code indicating success or failure of the configuration operation
     */
    fun configure(): Int {
        return try {
            // Each entry is written as 02, tag, length and value
            val tlvList = buildString {
                append("02020102")
                append("02040100")
                append("02140107")
                append("02170100")
                append("02030102")
                append("02060102")
                append(getEncryptionTypeString())
                append(getEncryptionModeString())
                append("021F0135")
                append("02160101")
                // This entry is the only one with a length of 02, so its value takes four hex
                // digits instead of two.
                append("0228020500")
                append("02290101")
                append("02220100")
            }

            // Log major configuration events
            MposLogger.debug(
                message = "Preparing device configuration TLV data",
                context = "configuration",
                attributes = mapOf("tlv_list_length" to tlvList.length)
            )

            // The device writes the tags it rejected here, so a zero result can still come with
            // some tags not applied.
            val errorDataStream = ByteArrayOutputStream()
            val result = easyLink.setData(
                DataType.CONFIGURATION_DATA,
                ByteTools.str2Bcd(tlvList),
                errorDataStream
            )

            val errorData = errorDataStream.toByteArray()
            if (errorData.isNotEmpty()) {
                MposLogger.info(
                    message = "Some tags failed during device configuration",
                    context = "configuration",
                    attributes = mapOf("failed_tags_size" to errorData.size)
                )
            }

            // Check if there was an error in the setData operation (0 means success)
            if (result != 0) {
                MposLogger.error(
                    message = "Failed to configure device",
                    context = "configuration",
                    attributes = mapOf(
                        "return_code" to result,
                        "response_message" to ResponseCode.getRespCodeMsg(result)
                    )
                )
            } else {
                MposLogger.info(
                    message = "Device configuration completed successfully",
                    context = "configuration"
                )
            }

            // This is skipped when setData throws; the stream holds only memory, so skipping it
            // leaks no device resource.
            errorDataStream.close()
            result
        } catch (e: Exception) {
            MposLogger.error(
                message = "Exception occurred during device configuration",
                context = "configuration",
                throwable = e
            )
            -1
        }
    }

}
