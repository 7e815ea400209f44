// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.util.tlv

import com.paxsz.easylink.model.TLVDataObject

object TLVUtils {
    /** BER-TLV as upper-case hex: the tag bytes, the length (short form, or 81/82 and the length), the value. */
    @JvmStatic
    fun packTLV(tlv: TLVDataObject): String {
        val n = tlv.value.size
        val length = when {
            n < 0x80 -> "%02X".format(n)
            n <= 0xFF -> "81%02X".format(n)
            else -> "82%04X".format(n)
        }
        return hex(tlv.tag) + length + hex(tlv.value)
    }

    internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
