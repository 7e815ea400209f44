package com.braterix.common.networking.models

/**
 * The constructor parameter is not a property, so the mapped BraterixError cannot be read back from
 * an entry.
 */
enum class TerminalTransactionFailureType(braterixError: BraterixError) {
    TRANSACTION_CANCELED(BraterixError.INCOMPLETE_TRANSACTION),
    NO_CARDHOLDER_INPUT(BraterixError.EXCEEDED_CARDHOLDER_INPUT_TIME_LIMIT),
    /**
     * Several distinct card problems collapse onto INVALID_CARD, so callers cannot tell them apart
     * by error alone.
     */
    TVR_FAILURE(BraterixError.INVALID_CARD),
    FOLLOW_UP_TVR_FAILURE(BraterixError.GENERIC_DECLINE),
    UNSUPPORTED_AID(BraterixError.INVALID_CARD),
    CONTACTLESS_MAGNETIC_STRIPE(BraterixError.INVALID_CARD),
    FALLBACK_FAILURE(BraterixError.INVALID_CARD),
    DEVICE_IN_USE(BraterixError.DEVICE_IN_USE),
    CANCELLATION_VIA_API(BraterixError.CANCELLATION_VIA_API),
    CANCELLATION_VIA_DEVICE(BraterixError.CANCELLATION_VIA_DEVICE),
    CARD_READ_ERROR(BraterixError.ERROR_READING_CARD)
}
