package com.braterix.mpos.reader

import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.mpos.models.RKIKeysObject
import com.braterix.mpos.utils.LogConfig
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.api.ResponseCode
import com.paxsz.easylink.model.DataModel
import com.paxsz.easylink.model.TLVDataObject
import java.io.ByteArrayOutputStream

/**
 * Thin wrapper over EasyLinkSdkManager that returns plain result objects and never throws on SDK
 * failures.
 */
internal class EasyLinkReader(val easyLink: EasyLinkSdkManager) {

    /** Read one TLV tag (hex with even length) and return unpacked result. */
    fun getTlvDataForTag(dataType: DataModel.DataType, tagHex: String): EasyLinkTlvResult {
        return queryTlvData(dataType, listOf(tagHex))
    }

    /** Read a list of TLV tags (hex with even length) and return unpacked results. */
    fun getTlvDataForTagList(
        dataType: DataModel.DataType,
        tagList: ArrayList<String>
    ): EasyLinkTlvResult {
        return queryTlvData(dataType, tagList)
    }

    /** Read RKI key info for a key index and return decoded key info result. */
    fun getRkiKeyInfo(keyIndex: Int): RKIKeysObject {
        val outputStream = ByteArrayOutputStream()
        // The first argument, 16, is the key type passed to getKeyInfo, and the key index is
        // narrowed to a byte, so only indices 0 to 255 are meaningful.
        val returnCode = easyLink.getKeyInfo(
            16.toByte(),
            keyIndex.toByte(),
            outputStream
        )

        // A failure or an empty output still gives a result object, with blank KCV and KSN, so
        // callers can test the blank field instead of catching.
        if (returnCode != 0 || outputStream.size() <= 0) {
            return RKIKeysObject(returnCode, keyIndex.toString(), "", "")
        }

        val bytes = outputStream.toByteArray()
        // The fields are read as BCD at fixed offsets: byte 0 is skipped, bytes 1 to 4 hold the
        // KCV, and bytes 5 to 14 hold the KSN. A shorter response can fail here.
        val kcv = ByteTools.bcd2Str(bytes, 1, 4)
        val ksn = ByteTools.bcd2Str(bytes, 5, 10)

        return RKIKeysObject(
            returnCode,
            keyIndex.toString(),
            kcv,
            ksn
        )
    }

    fun queryTlvData(
        dataType: DataModel.DataType,
        tagList: List<String>
    ): EasyLinkTlvResult {
        val tlvDataObjectList: MutableList<TLVDataObject> = mutableListOf()
        return try {
            val byteTagList = ArrayList<ByteArray>(tagList.size)
            // Each hex tag is packed two characters per byte, so "9F06" becomes two bytes. This is
            // why tags must have even length.
            tagList.forEach { byteTagList.add(ByteTools.str2Bcd(it)) }
            val result = easyLink.getData(dataType, byteTagList, tlvDataObjectList)
            // A nonzero code is only logged, and any objects the SDK filled in are still returned
            // with the code.
            if (result != 0) {
                LogConfig.registry.info(
                    "getData failed",
                    "easylink",
                    attributes = mapOf(
                        "Tags" to tagList,
                        "Return code" to result,
                        "Return code response" to ResponseCode.getRespCodeMsg(result)
                    )
                )
            }
            EasyLinkTlvResult(result, tlvDataObjectList)
        } catch (e: Exception) {
            LogConfig.registry.error(
                "getData failed",
                "easylink",
                e,
                mapOf("Tags" to tagList)
            )
            // An exception is reported as return code -1 with no data, so callers see one failure
            // shape.
            EasyLinkTlvResult(-1, emptyList())
        }
    }
}
