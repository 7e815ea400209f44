/*
 * Maps integer return codes to coarse error categories in fromReturnCode, which tests zero, then
 * three inclusive ranges, then three code lists, then two single codes.
 */
package com.braterix.mpos.models

enum class MPOSError {
    NONE,
    FILE_DOWNLOAD_ERROR,
    CONNECTION_ERROR,
    RKI_ERROR,
    CARD_READ_ERROR,
    TAP_NOT_SUPPORTED,
    NO_CARDHOLDER_INPUT,
    UNSUPPORTED_AID,
    CANCELLATION_VIA_DEVICE,
    OTHER;

    companion object {
        /**
         * Ranges include both ends, so 7005 still maps to FILE_DOWNLOAD_ERROR.
         */
        private val FILE_DOWNLOAD_RANGE = 7000..7005
        private val CONNECTION_RANGE = 1000..1007
        private val RKI_RANGE = 1400..1699
        private val CARD_READ_ERRORS = listOf(4001, 4002, 4004, 4009, 4013, 4014, 4016, 4017)
        private val UNSUPPORTED_AID_ERRORS = listOf(4003, 4005, 4006, 4010, 4011, 4012, 4015, 4027, 4028, 4402)
        private val TAP_NOT_SUPPORTED_ERRORS = listOf(4023, 4026)

        /**
         * The first matching branch wins, and no code falls in two branches. For example, 4007
         * misses every range and list and yields CANCELLATION_VIA_DEVICE, while 4402 hits the
         * unsupported AID list.
         */
        fun fromReturnCode(returnCode: Int): MPOSError {
            return when (returnCode) {
                0 -> {
                    NONE
                }
                in FILE_DOWNLOAD_RANGE -> {
                    FILE_DOWNLOAD_ERROR
                }
                in CONNECTION_RANGE -> {
                    CONNECTION_ERROR
                }
                in RKI_RANGE -> {
                    RKI_ERROR
                }
                in CARD_READ_ERRORS -> {
                    CARD_READ_ERROR
                }
                in UNSUPPORTED_AID_ERRORS -> {
                    UNSUPPORTED_AID
                }
                in TAP_NOT_SUPPORTED_ERRORS -> {
                    TAP_NOT_SUPPORTED
                }
                4007 -> {
                    CANCELLATION_VIA_DEVICE
                }
                4008 -> {
                    NO_CARDHOLDER_INPUT
                }
                else -> {
                    OTHER
                }
            }
        }
    }
}
