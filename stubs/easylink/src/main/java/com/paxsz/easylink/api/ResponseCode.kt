// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.api

object ResponseCode {
    const val SUCCESS = 0
    const val ALREADY_CONNECTED = 1001
    const val CONNECT_FAILED = 1002
    const val NOT_CONNECTED = 1003
    const val RKI_FAILED = 1401
    const val KEY_NOT_FOUND = 1402
    const val NETWORK_DISABLED = 1403
    const val RKI_NOT_BOUND = 1404
    const val DATA_NOT_FOUND = 4002
    const val APP_SELECT_FAILED = 4003
    const val INVALID_TLV = 4004
    const val CANCELLED = 4007
    const val NO_CARD = 4008
    const val FILE_ERROR = 7001
    const val DOWNLOAD_CANCELLED = 7002

    private val messages = mapOf(
        SUCCESS to "Success",
        ALREADY_CONNECTED to "Device already connected",
        CONNECT_FAILED to "Connection failed",
        NOT_CONNECTED to "Device not connected",
        RKI_FAILED to "Remote key injection failed: bad host or port",
        KEY_NOT_FOUND to "Key not found",
        NETWORK_DISABLED to "Network not available",
        RKI_NOT_BOUND to "Device not bound to this key server",
        DATA_NOT_FOUND to "Data not found",
        APP_SELECT_FAILED to "No application selected",
        INVALID_TLV to "Invalid TLV data",
        CANCELLED to "Transaction cancelled",
        NO_CARD to "No card presented",
        FILE_ERROR to "File not found or unreadable",
        DOWNLOAD_CANCELLED to "Download cancelled",
    )

    @JvmStatic
    fun getRespCodeMsg(code: Int): String = messages[code] ?: "Unknown error ($code)"
}
