package com.braterix.mpos.reader

import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.mpos.models.ConfigTag
import com.braterix.mpos.models.TerminalInfoTag
import com.paxsz.easylink.model.DataModel

/**
 * Reads terminal and reader configuration from the EasyLink reader via
 * [DataModel.DataType.CONFIGURATION_DATA] reads.
 */
internal class TerminalConfigReader(
    val reader: EasyLinkReader,
) {

    /**
     * Returns a fixed set of reader configuration values, with their return codes, as a
     * single formatted string.
     */
    fun getAllConfigData(): String {
        val sb = StringBuilder()
        listOf(
            ConfigTag.SLEEP_MODE_TIMEOUT,
            ConfigTag.PIN_ENCRYPTION_TYPE,
            ConfigTag.PIN_ENCRYPTION_KEY_INDEX,
            ConfigTag.PIN_BLOCK_MODE,
            ConfigTag.DATA_ENCRYPTION_TYPE,
            ConfigTag.DATA_ENCRYPTION_KEY_INDEX,
            ConfigTag.FALLBACK_ALLOW_FLAG,
            ConfigTag.PAN_MASK_START_POS,
            ConfigTag.TRANSACTION_PROCESSING_MODE,
            ConfigTag.DUKPT_DES_MODE,
            ConfigTag.MAC_CALC_KEY_INDEX,
            ConfigTag.MAC_CALC_KEY_TYPE,
            ConfigTag.MAC_CALC_MODE,
            ConfigTag.CARD_ENTRY_MODE,
            ConfigTag.MSR_REQUEST_PIN_AUTO,
            ConfigTag.SUPPORT_REPORT,
        ).forEach { config ->
            val response = reader.getTlvDataForTag(DataModel.DataType.CONFIGURATION_DATA, config.tag)
            // The return code is printed for each tag, so a failed read still appears in the
            // output instead of being skipped.
            sb.append("${config.name} ret = ${response.returnCode}\n")
                .append("data:${response.packedTlv}\n\n")
        }
        return "getAllConfigData:$sb"
    }

    /**
     * Reads all [TerminalInfoTag] entries in one request and formats them. The list index
     * decides the format: flag tags are shown as Yes/No, the time tag drops its last two
     * digits, BCD tags are shown as digits and the rest are decoded as UTF-8 text.
     */
    fun getTerminalInfo(): String {
        // The order here is fixed: getTerminalInfo formats each response by its list index, so
        // adding, removing or reordering tags shifts which values are shown as flags, BCD digits
        // or text.
        val tags = listOf(
            TerminalInfoTag.TERM_SN,
            TerminalInfoTag.TERM_MODEL_CODE,
            TerminalInfoTag.TERM_PRINTER_INFO,
            TerminalInfoTag.TERM_MODEM_EXIST,
            TerminalInfoTag.TERM_USB_EXIST,
            TerminalInfoTag.TERM_LAN_EXIST,
            TerminalInfoTag.TERM_GPRS_EXIST,
            TerminalInfoTag.TERM_CDMA_EXIST,
            TerminalInfoTag.TERM_WIFI_EXIST,
            TerminalInfoTag.TERM_RF_EXIST,
            TerminalInfoTag.TERM_IC_EXIST,
            TerminalInfoTag.TERM_MAG_EXIST,
            TerminalInfoTag.TERM_TILT_EXIST,
            TerminalInfoTag.TERM_WCDMA_EXIST,
            TerminalInfoTag.TERM_TOUCH_SCREEN_EXIST,
            TerminalInfoTag.TERM_COLOR_SCREEN_EXIST,
            TerminalInfoTag.TERM_SCREEN_SIZE,
            TerminalInfoTag.TERM_APP_NAME,
            TerminalInfoTag.TERM_APP_VERSION,
            TerminalInfoTag.TERM_APP_SO_NAME,
            TerminalInfoTag.TERM_APP_SO_VERSION,
            TerminalInfoTag.TERM_PUB_SO_NAME,
            TerminalInfoTag.TERM_PUB_SO_VERSION,
            TerminalInfoTag.TERM_BATTERY_INFO,
            TerminalInfoTag.TERM_REST_FS_SIZE,
            TerminalInfoTag.TERM_OS_NAME,
            TerminalInfoTag.TERM_OS_VERSION,
            TerminalInfoTag.TERM_PCI_EXIST,
            TerminalInfoTag.TERM_TIME,
        )
        // All tags go in one query to save round trips to the reader.
        val tagList = tags.map(TerminalInfoTag::tag)
        val info = reader
            .queryTlvData(DataModel.DataType.CONFIGURATION_DATA, tagList)
            .tlvDataObjectList
        return buildString {
            append("All Terminal Info:")
            info.forEachIndexed { i, tv ->
                val key = ByteTools.bcd2Str(tv.tag)
                val bcdV = ByteTools.bcd2Str(tv.value)
                // Relies on the reader returning one object per requested tag in request order; a
                // skipped tag would shift every later index.
                when (i) {
                    // Indexes 1, 16 and 23 are model code, screen size and battery info, shown as
                    // BCD digits.
                    1, 16, 23 -> append("\ntag: $key, value: $bcdV")
                    // Index 28 is the time tag; its last two BCD digits are dropped, e.g.
                    // "20240101120000" becomes "202401011200". Values of two digits or fewer are
                    // kept as they are.
                    28 -> append("\ntag: $key, value: ${bcdV?.let { if (it.length > 2) it.dropLast(2) else it }}")
                    in 2..15, 27 -> {
                        // Indexes 2 to 15 and 27 are existence flags; only the BCD value "01"
                        // reads as Yes, anything else, including a null decode, as No.
                        append("\ntag: $key, value: ${if (bcdV == "01") "Yes" else "No"}")
                    }
                    else -> append("\ntag: $key, value: ${String(tv.value, Charsets.UTF_8)}")
                }
            }
        }
    }

    /**
     * Reads the given [TerminalInfoTag]s in one request and joins their values, each decoded
     * as UTF-8 and trimmed, with spaces.
     */
    fun readTerminalTags(tags: List<TerminalInfoTag>): String {
        val tagList = tags.map(TerminalInfoTag::tag)
        val response = reader.queryTlvData(DataModel.DataType.CONFIGURATION_DATA, tagList)
        val accumulated = buildString {
            response.tlvDataObjectList.forEach {
                // Each value is trimmed and then followed by one space; the final trim removes the
                // trailing space, so two values give "A B". No tags gives an empty string.
                append(String(it.value, Charsets.UTF_8).trim())
                append(' ')
            }
        }
        return accumulated.trim()
    }
}
