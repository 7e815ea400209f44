package com.braterix.mpos.models

/**
 * Each tag is a hex string code; the Track 1 and 2 entries use two digits while settings use four.
 */
enum class ConfigTag(
    val tag: String,
    val description: String
) {
    /**
     * The timeout duration to transition to sleep mode.
     */
    SLEEP_MODE_TIMEOUT("0201", "Sleep Mode Timeout"),
    /**
     * The encryption type used for encrypting PIN data.
     */
    PIN_ENCRYPTION_TYPE("0202", "PIN Encryption Type"),
    /**
     * The key index used for PIN data encryption.
     */
    PIN_ENCRYPTION_KEY_INDEX("0203", "PIN Encryption Key Index"),
    /**
     * The PIN block format used during encryption.
     */
    PIN_BLOCK_MODE("0204", "PIN Block Mode"),
    /**
     * The encryption type used for encrypting data.
     */
    DATA_ENCRYPTION_TYPE("0205", "Data Encryption Type"),
    /**
     * The key index used for data encryption.
     */
    DATA_ENCRYPTION_KEY_INDEX("0206", "Data Encryption Key Index"),
    /**
     * The flag indicating whether to allow fallback transactions.
     */
    FALLBACK_ALLOW_FLAG("0207", "Fallback Allow Flag"),
    /**
     * The start position for the PAN mask.
     */
    PAN_MASK_START_POS("0208", "PAN Mask Start Position"),
    /**
     * The transaction processing mode.
     */
    TRANSACTION_PROCESSING_MODE("0209", "Transaction Processing Mode"),
    /**
     * The Data Encryption Standard (DES) mode used for Derived Unique Key Per Transaction (DUKPT).
     */
    DUKPT_DES_MODE("020A", "DUKPT DES Mode"),
    /**
     * The key index for MAC calculation.
     */
    MAC_CALC_KEY_INDEX("0210", "MAC Calculation Key Index"),
    /**
     * The MAC key encryption type.
     */
    MAC_CALC_KEY_TYPE("0212", "MAC Calculation Key Type"),
    /**
     * The mode for MAC calculation.
     */
    MAC_CALC_MODE("0213", "MAC Calculation Mode"),
    /**
     * The card entry mode used for the transaction.
     */
    CARD_ENTRY_MODE("0214", "Card Entry Mode"),
    /**
     * The indicator for requesting a PIN automatically when reading a card from the POS Device.
     */
    MSR_REQUEST_PIN_AUTO("0215", "MSR Request PIN Automatically"),
    /**
     * The support report for the POS Device.
     */
    SUPPORT_REPORT("0216", "Support Report"),
    /**
     * EMV Track 1 Data.
     */
    EMV_TRACK1_DATA("56", "Track 1 Data"),
    /**
     * EMV Track 2 Data.
     */
    EMV_TRACK2_DATA("57", "Track 2 Data"),
}
