/*
 * Reads EMV values from the card reader through EasyLinkReader. getTransactionDataTags asks for
 * nearly every known transaction tag at once and returns them as one packed hex TLV string.
 * getCapkInfo reads the RID and both CAPK index tags one call at a time and wraps them, with a
 * brand label, into a CAPKInfo.
 */
package com.braterix.mpos.reader

import com.braterix.common.cardutilities.emv.EMVTag
import com.braterix.common.cardutilities.models.CardBrand
import com.braterix.common.cardutilities.models.Country
import com.braterix.mpos.models.CAPKInfo
import com.paxsz.easylink.model.DataModel

internal class CapkInfoReader(private val reader: EasyLinkReader) {

    /** Read all transaction data TLVs, with Amount Other (9F03) appended as zero. */
    fun getTransactionDataTags(): String {
        // Every tag from EMVTag except Amount Other is requested; contentEquals compares the tag
        // text, not the object.
        val allTags = EMVTag.getAllTagsAsString()
        val requestedTags = arrayListOf<String>()
        allTags.forEach { tag ->
            if (!tag.contentEquals(EMVTag.AMOUNT_OTHER_9F03.tag)) {
                requestedTags.add(tag)
            }
        }

        // If the reader returns no TLVs, packedTlv is null, so the result holds only the appended
        // zero Amount Other entry.
        var response =
            reader.getTlvDataForTagList(DataModel.DataType.TRANSACTION_DATA, requestedTags)
                .packedTlv ?: ""
        response += "9F0306000000000000"
        return response
    }

    fun getCapkInfo(): CAPKInfo? {
        val rid = EMVTag.APPLICATION_IDENTIFIER_TERMINAL_9F06.tag
        val capkIndex = EMVTag.CAPK_INDEX_8F.tag
        val capkKeyIndex = EMVTag.CAPK_INDEX_9F22.tag

        val rawRid = EasyLinkTlvResult.getFirstValue(
            reader.getTlvDataForTag(DataModel.DataType.TRANSACTION_DATA, rid)
        ) ?: ""

        val rawCapkIndex = EasyLinkTlvResult.getFirstValue(
            reader.getTlvDataForTag(DataModel.DataType.TRANSACTION_DATA, capkIndex)
        ) ?: ""

        val rawCapkKeyIndex = EasyLinkTlvResult.getFirstValue(
            reader.getTlvDataForTag(DataModel.DataType.TRANSACTION_DATA, capkKeyIndex)
        ) ?: ""

        // A CAPKInfo is still built when only one of the two values is present, and a blank 9F22
        // never stops it.
        if (rawRid.isBlank() && rawCapkIndex.isBlank()) return null

        val cardBrand = CardBrand.getBrandFromAID(Country.USA, rawRid)

        // An unrecognised RID keeps the raw value in the label, so a RID of R gives
        // "UNKNOWN_BRAND_R".
        val brandName =
            if (cardBrand == CardBrand.Unknown) "UNKNOWN_BRAND_$rawRid" else cardBrand.displayName

        return CAPKInfo(
            rawRid,
            rawCapkIndex,
            rawCapkKeyIndex,
            brandName
        )
    }

}
