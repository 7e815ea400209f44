package com.braterix.mpos.utils

import com.paxsz.easylink.model.AppSelectResponse

/**
 * Answers the reader's application selection: the first item in the reader's order is chosen.
 */
object AppSelectConverter {

    /** Nothing to prepare: the selection keeps no state. */
    @JvmStatic
    fun setup() {}

    @JvmStatic
    fun createReportStatusListener(): PaxStatusListener = PaxStatusListener()

    @JvmStatic
    fun convert(items: List<*>?): AppSelectResponse =
        convertItems(items.orEmpty().filterIsInstance<AppSelectItem>())

    @JvmStatic
    fun convertItems(items: List<AppSelectItem>): AppSelectResponse {
        val chosen = items.minByOrNull { it.index }
        MposLogger.debug("Application selected", "emv", mapOf("aid" to chosen?.aid, "name" to chosen?.name))
        return AppSelectResponse(chosen?.index ?: -1)
    }
}
