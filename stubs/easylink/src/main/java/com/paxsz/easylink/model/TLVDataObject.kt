// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.model

import com.paxsz.easylink.util.tlv.TLVUtils

class TLVDataObject(var tag: ByteArray, var value: ByteArray) {
    override fun toString(): String = "TLVDataObject(" + TLVUtils.packTLV(this) + ")"
}
