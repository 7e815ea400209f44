/*
 * Holds the return code and TLV objects from one EasyLink getData call.
 */
package com.braterix.mpos.reader

import com.braterix.common.cardutilities.utilities.ByteTools
import com.paxsz.easylink.model.TLVDataObject

internal data class EasyLinkTlvResult(
    val returnCode: Int,
    val tlvDataObjectList: List<TLVDataObject>
) {
    /**
     * Empty gives null rather than "", so callers can tell that nothing came back.
     */
    val packedTlv: String?
        get() = if (tlvDataObjectList.isEmpty()) null else tlvDataObjectList.joinToString(separator = "", transform = TlvPackerFunction)

    override fun toString(): String =
        "EasyLinkTLVData(returnCode=$returnCode, tlvDataObjectList=$tlvDataObjectList)"

    companion object {
        fun getFirstValue(result: EasyLinkTlvResult): String? {
            return if (result.tlvDataObjectList.isEmpty()) {
                null
            } else {
                // Only the first object's value is used; its bytes become a hex-digit string.
                ByteTools.bcd2Str(result.tlvDataObjectList[0].value)
            }
        }
    }
}
