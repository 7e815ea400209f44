package com.braterix.mpos.reader

import com.paxsz.easylink.model.TLVDataObject
import com.paxsz.easylink.util.tlv.TLVUtils

/**
 * Held as a function value so the TLV packing step can be swapped out.
 */
internal val TlvPackerFunction: (TLVDataObject) -> String = TLVUtils::packTLV
