package com.braterix.mpos.sdk

import com.braterix.common.cardutilities.emv.EMVTag
import com.braterix.common.networking.models.CardHolderVerification
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.common.networking.models.DeviceModel
import com.braterix.common.networking.models.EncryptedCardDetails
import com.braterix.common.networking.models.EncryptionMethod
import com.braterix.common.networking.models.EncryptionMode
import com.braterix.mpos.models.CAPKInfo
import com.braterix.mpos.models.ConfigTag
import com.braterix.mpos.models.TerminalInfoTag
import com.braterix.mpos.models.TransactionResult
import com.braterix.mpos.models.TransactionTag
import com.braterix.mpos.reader.CapkInfoReader
import com.braterix.mpos.reader.EasyLinkReader
import com.braterix.mpos.reader.EasyLinkTlvResult
import com.braterix.mpos.reader.ReaderHolder
import com.braterix.mpos.reader.ReaderReference
import com.braterix.mpos.reader.TerminalConfigReader
import com.braterix.mpos.utils.CapkIncidentType
import com.braterix.mpos.utils.LogConfig
import com.braterix.mpos.utils.MposLogger
import com.paxsz.easylink.model.DataModel.DataType

/**
 * Class responsible for handling EMV (Europay, MasterCard, and Visa) operations.
 * This includes reading encrypted card data, determining card input methods,
 * and extracting CAPK information.
 */
class EMVDetails internal constructor(private val reader: EasyLinkReader) {
    /** CAPK information reader */
    private val capkInfoReader = CapkInfoReader(reader)

    /** Track data reader */
    private val tracks = ReaderHolder(reader)

    /** Configuration reader */
    private val config = ReaderReference(reader)

    private val terminalInfoReader = TerminalConfigReader(reader)

    /**
     * Gets encrypted card details based on the input method.
     * Extracts either Track 1 and Track 2 data (for card swipe) or just Track 2 data (for other inputs).
     * @param method The method used to input the card (swipe, chip, etc.)
     * @param ksn Key Serial Number for encryption
     * @param cvm Card Holder Verification method
     * @return EncryptedCardDetails object containing the card information
     */
    fun getEncryptedCardData(
        method: CardReadMethod,
        ksn: String,
        cvm: CardHolderVerification
    ): EncryptedCardDetails? {
        // Swipe reads the PAX track tag first and falls back to the EMV tag; other methods use the
        // reverse order. Each tag is read from a different data type.
        var encryptedTrack2Data = when (method) {
            CardReadMethod.CARD_SWIPE ->
                EasyLinkTlvResult.getFirstValue(
                    tracks.reader.getTlvDataForTag(
                        DataType.CONFIGURATION_DATA,
                        TransactionTag.PAX_TRACK2_DATA.tag
                    )
                ) ?: EasyLinkTlvResult.getFirstValue(
                    tracks.reader.getTlvDataForTag(
                        DataType.TRANSACTION_DATA,
                        ConfigTag.EMV_TRACK2_DATA.tag
                    )
                ) ?: ""

            else ->
                EasyLinkTlvResult.getFirstValue(
                    tracks.reader.getTlvDataForTag(DataType.TRANSACTION_DATA, ConfigTag.EMV_TRACK2_DATA.tag)
                ) ?: EasyLinkTlvResult.getFirstValue(
                    tracks.reader.getTlvDataForTag(DataType.CONFIGURATION_DATA, TransactionTag.PAX_TRACK2_DATA.tag)
                ) ?: ""
        }

        // With no track 2 data from either source there is nothing to send, so no details object
        // is built.
        if (encryptedTrack2Data.isBlank()) return null

        // Track 1 is read only for swipe; every other method sends an empty string for it.
        val encryptedTrack1Data = if (method == CardReadMethod.CARD_SWIPE) {
            EasyLinkTlvResult.getFirstValue(
                tracks.reader.getTlvDataForTag(
                    DataType.CONFIGURATION_DATA,
                    TransactionTag.PAX_TRACK1_DATA.tag
                )
            ) ?: EasyLinkTlvResult.getFirstValue(
                tracks.reader.getTlvDataForTag(DataType.TRANSACTION_DATA, ConfigTag.EMV_TRACK1_DATA.tag)
            ) ?: ""
        } else ""

        // The device model, CBC method and DUKPT mode are fixed here whatever the input method is.
        return EncryptedCardDetails(
            deviceModel = DeviceModel.PAX_D135,
            encryptedTrack1 = encryptedTrack1Data,
            encryptedTrack2 = encryptedTrack2Data,
            encryptionMethod = EncryptionMethod.CBC,
            encryptionMode = EncryptionMode.DUKPT,
            ksn = ksn,
            cardholderVerification = cvm,
            emv = capkInfoReader.getTransactionDataTags(),
        )
    }

    /**
     * Determines the card input method based on configuration data.
     * @return CardReadMethod enum value indicating the input method
     */
    fun getInputType(): CardReadMethod {
        // A missing tag becomes an empty string, which falls through to FAILED.
        val inputType = EasyLinkTlvResult.getFirstValue(
            config.reader.getTlvDataForTag(
                DataType.CONFIGURATION_DATA,
                TransactionTag.CURRENT_TXN_TYPE.tag
            )
        ) ?: ""

        // Only 01, 03, 04 and 05 map to a read method; every other value, known or not, counts as
        // FAILED.
        return when (inputType) {
            "00" -> CardReadMethod.FAILED
            "01" -> CardReadMethod.CARD_SWIPE
            "02" -> CardReadMethod.FAILED
            "03" -> CardReadMethod.CARD_CHIP
            "04" -> CardReadMethod.CARD_CONTACTLESS
            "05" -> CardReadMethod.MANUAL_ENTRY
            "06" -> CardReadMethod.FAILED
            else -> CardReadMethod.FAILED
        }

    }


    /**
     * Determines the CVM (Cardholder Verification Method) that was used on the transaction.
     * @return CardHolderVerification enum value indicating the CVM
     */
    fun getCVM(): CardHolderVerification {
        val cvm = EasyLinkTlvResult.getFirstValue(
            config.reader.getTlvDataForTag(
                DataType.CONFIGURATION_DATA,
                TransactionTag.HOLDER_VERIFICATION_METHOD.tag
            )
        ) ?: ""

        // A missing or unknown value is reported as NO_CVM, the same as a real 00.
        return when (cvm) {
            "00" -> CardHolderVerification.NO_CVM
            "01" -> CardHolderVerification.SIGNATURE
            "02" -> CardHolderVerification.ONLINE_PIN
            "03" -> CardHolderVerification.OFFLINE_PLAIN_PIN
            "04" -> CardHolderVerification.MOBILE_CVM
            else -> CardHolderVerification.NO_CVM
        }
    }

    /**
     * Extracts CAPK (Certification Authority Public Key) information for the current AID.
     * @return CAPKInfo object containing the CAPK details
     */
    fun extractCAPKInfo(): CAPKInfo? {
        return capkInfoReader.getCapkInfo()
    }

    /**
     * Populates transaction data with EMV information.
     * @param transactionResult Transaction data to update
     * @return Updated transaction data
     */
    fun getUpdatedTransactionDataFromEMV(transactionResult: TransactionResult): TransactionResult {
        // On any exception the caller gets back the result it passed in, with no EMV fields
        // changed.
        return try {
            // Extract EMV data with error handling
            val applicationIdentifierIssuer = EasyLinkTlvResult.getFirstValue(
                reader.getTlvDataForTag(
                    DataType.TRANSACTION_DATA,
                    EMVTag.APPLICATION_IDENTIFIER_ISSUER_9F01.tag
                )
            )
            
            val applicationPreferredName = EasyLinkTlvResult.getFirstValue(
                reader.queryTlvData(
                    DataType.TRANSACTION_DATA,
                    listOf(EMVTag.APPLICATION_PREFERRED_NAME_9F12.tag)
                )
            )
            
            val cryptogram = EasyLinkTlvResult.getFirstValue(
                reader.queryTlvData(
                    DataType.TRANSACTION_DATA,
                    listOf(EMVTag.APPLICATION_CRYPTOGRAM_9F26.tag)
                )
            )
            
            val applicationTransactionCounter = EasyLinkTlvResult.getFirstValue(
                reader.queryTlvData(
                    DataType.TRANSACTION_DATA,
                    listOf(EMVTag.APPLICATION_TRANSACTION_COUNTER_9F36.tag)
                )
            )
            
            // The method is stored by its enum name, so FAILED is written when the type tag is
            // missing.
            val cardReadMethod = getInputType()
            
            transactionResult.copy(
                applicationIdentifier = applicationIdentifierIssuer,
                applicationPreferredName = applicationPreferredName,
                cryptogram = cryptogram,
                applicationTransactionCounter = applicationTransactionCounter,
                entryMode = cardReadMethod.name
            ).also { updatedData ->
                MposLogger.debug(
                    message = "Transaction data updated successfully from EMV",
                    context = "emv",
                    attributes = mapOf(
                        "transaction_id" to (transactionResult.id ?: "unknown"),
                        "has_cryptogram" to (updatedData.cryptogram?.isNotEmpty() == true),
                        "has_app_id" to (updatedData.applicationIdentifier?.isNotEmpty() == true)
                    )
                )
            }
        } catch (e: Exception) {
            MposLogger.error(
                message = "Failed to update transaction data from EMV",
                context = "emv",
                throwable = e,
                attributes = mapOf(
                    "transaction_id" to (transactionResult.id ?: "unknown")
                )
            )
            transactionResult
        }
    }

    /**
     * Logs EMV certification data for CAPK certificate validation tracking.
     * This method tracks CAPK incidents in the log registry when certification data is collected.
     * @param isSuccess Whether the certification data collection was successful
     * @param errorCode Error code if the collection failed (optional)
     * @param transactionId Transaction ID associated with this certification (optional)
     */
    internal fun logEMVCertificationData(
        isSuccess: Boolean = true,
        errorCode: String? = null,
        transactionId: String? = null
    ) {
        // Any error while logging is caught here, so this method never throws to its caller.
        try {
            // Only track failures - successful CAPKs don't need to be logged
            val capkInfo = extractCAPKInfo()
            // Both values are always null here, so the incident is logged without a device serial
            // or read method.
            val cardReadMethod: String? = null
            val deviceSerialNumber: String? = null

            // The CAPK is read before isSuccess is checked, so a successful call still reads from
            // the reader once.
            if (capkInfo != null) {
                // Determine incident type based on the failure result
                val incidentType = if (!isSuccess) {
                    // The first match wins, so an error that says both "expired" and "invalid"
                    // counts as EXPIRED_UPDATE.
                    when {
                        errorCode?.contains("not found", ignoreCase = true) == true ->
                            CapkIncidentType.MISSING
                        errorCode?.contains("expired", ignoreCase = true) == true ->
                            CapkIncidentType.EXPIRED_UPDATE
                        errorCode?.contains("invalid", ignoreCase = true) == true ->
                            CapkIncidentType.EXPIRED_NO_UPDATE
                        else -> CapkIncidentType.VALIDATION_FAILED
                    }
                } else {
                    // Successful checks are not logged
                    return
                }


                LogConfig.registry.logCapkIncident(
                    incidentType = incidentType,
                    capkIndex = capkInfo.capkIndex,
                    cardBrand = capkInfo.cardBrand,
                    aid = capkInfo.aid,
                    errorCode = errorCode,
                    transactionId = transactionId,
                    deviceSerial = deviceSerialNumber
                )

                MposLogger.warning(
                    message = "Invalid EMV CAPK",
                    context = "emv_capk_tracking",
                    attributes = mapOf(
                        "aid" to capkInfo.aid,
                        "capk_index" to capkInfo.capkIndex,
                        "capk_key_index" to capkInfo.capkKeyIndex,
                        "card_brand" to capkInfo.cardBrand,
                        "request_timestamp" to System.currentTimeMillis()
                    )
                )
            } else {
                MposLogger.info(
                    message = "No CAPK information available to log",
                    context = "emv"
                )
            }
        } catch (e: Exception) {
            MposLogger.error(
                message = "Failed to log EMV certification data",
                context = "emv",
                throwable = e
            )
        }
    }

    /**
     * Gets version information about the terminal SDK and packages.
     * @return Version information string
     */
    internal fun getVersionInfo(): String {
        // The three tag groups are joined with single spaces in a fixed order: app, OS, parameter
        // files.
        val terminalInfo = buildString {
            append("Terminal Info:\n")
            append(
                terminalInfoReader.readTerminalTags(
                    listOf(
                        TerminalInfoTag.TERM_APP_NAME,
                        TerminalInfoTag.TERM_APP_VERSION
                    )
                )
            )
            append(" ")
            append(
                terminalInfoReader.readTerminalTags(
                    listOf(
                        TerminalInfoTag.TERM_OS_NAME,
                        TerminalInfoTag.TERM_OS_VERSION
                    )
                )
            )
            append(" ")
            append(
                terminalInfoReader.readTerminalTags(
                    listOf(
                        TerminalInfoTag.PAR_FILE_VER_ARRAY
                    )
                )
            )
        }

        // SDK version followed by the terminal info
        return buildString {
            append("SDK Version:\n")
            // The version name comes from the reader nested under terminalInfoReader, not from the
            // terminal tags.
            append("${terminalInfoReader.reader.easyLink.getVersionName()}\n\n")
            append(terminalInfo)
        }
    }

    /**
     * Gets combined terminal application name and version.
     * @return Terminal app name and version string
     */
    internal fun getTerminalAppAndVersion(): String {
        return terminalInfoReader.readTerminalTags(
            listOf(
                TerminalInfoTag.TERM_APP_NAME,
                TerminalInfoTag.TERM_APP_VERSION
            )
        )
    }

    /**
     * Gets list of downloaded files.
     * @return Downloaded file version information
     */
    internal fun getDownloadedFileList(): String {
        return terminalInfoReader.readTerminalTags(
            listOf(
                TerminalInfoTag.PAR_FILE_VER_ARRAY
            )
        )
    }

    /**
     * Gets the configuration data of the terminal.
     * @return Configuration data as a string
     */
    internal fun getAllConfigData(): String {
        return terminalInfoReader.getAllConfigData()
    }

    /**
     * Gets the terminal information.
     * @return Terminal information as a string
     */
    internal fun getAllTermInfo(): String {
        return terminalInfoReader.getTerminalInfo()
    }
}
