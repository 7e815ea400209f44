package com.braterix.mpos.sdk

import android.content.Context
import com.braterix.common.cardutilities.emv.EMVTag
import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.common.networking.api.NetworkResult
import com.braterix.common.networking.models.CPOCurrency
import com.braterix.common.networking.models.CPOGateway
import com.braterix.common.networking.models.CPOTransactionType
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.common.networking.models.CardReaderRequest
import com.braterix.common.networking.models.CardReaderResponse
import com.braterix.common.networking.models.EncryptedCardDetails
import com.braterix.common.networking.models.ReversalRequest
import com.braterix.common.networking.models.SplitTransferRequest
import com.braterix.mpos.models.Currency
import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.models.MerchantData
import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.models.RefundResult
import com.braterix.mpos.models.SplitTransfer
import com.braterix.mpos.models.TransactionResult
import com.braterix.mpos.models.TransactionType
import com.braterix.mpos.reader.CertListFetcher
import com.braterix.mpos.reader.EasyLinkReader
import com.braterix.mpos.reader.EnvironmentMapper
import com.braterix.mpos.reader.RkiController
import com.braterix.mpos.reader.RkiInjectionStore
import com.braterix.mpos.server.TransactionServer
import com.braterix.mpos.utils.AppSelectConverter
import com.braterix.mpos.utils.FileHelper
import com.braterix.mpos.utils.FileStatus
import com.braterix.mpos.utils.MposLogger
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.api.ResponseCode
import com.paxsz.easylink.device.DeviceInfo
import com.paxsz.easylink.model.DataModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implementation of the MPOSBraterixInterface that communicates with the physical card reader device.
 * 
 * This class handles:
 * - Device connection and initialization
 * - Transaction initiation and processing
 * - Communication with the Braterix backend API
 * - Managing card reader state and configuration
 * - Processing EMV transactions
 *
 * @property context Application context
 * @property merchantData Merchant identification and configuration
 * @property easyLink PAX EasyLink SDK manager for card reader communication
 * @property serverAction Server client for transaction requests
 * @property reader EasyLink reader interface
 * @property emvDetails EMV transaction details handler
 */
class MPOSBraterixImpl internal constructor(
    private val context: Context,
    internal val merchantData: MerchantData,
    internal val easyLink: EasyLinkSdkManager,
    internal val serverAction: TransactionServer = TransactionServer(merchantData),
    private val reader: EasyLinkReader = EasyLinkReader(easyLink),
    internal val emvDetails: EMVDetails = EMVDetails(reader),
) : MPOSBraterixInterface {

    /**
     * Empty until the first successful connect. The logger is initialised with this empty value
     * and updated on connect.
     */
    internal var serialNumber: String = ""
    private var transactionJob: Job? = null
    /**
     * Both are created lazily, so the store and controller are not built until RKI, an upload flag
     * or the status methods first need them.
     */
    private val configStore: RkiInjectionStore by lazy { RkiInjectionStore(context) }
    internal val rkiManager: RkiController by lazy { RkiController(reader, configStore) }
    private val connectionMutex = Mutex()
    /**
     * Marked volatile because isConnected reads it without taking connectionMutex. Writes happen
     * inside the mutex.
     */
    @Volatile private var connectionState = ConnectionState.DISCONNECTED
    private val connectionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Callback that does nothing – used as default when no callback is provided
    private val emptyConnectionCallback: MPOSConnectionCallback = EmptyConnectionCallback()

    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING;

        companion object {
            fun getConnectionStateFromConnectionStatus(deviceConnected: Boolean): ConnectionState {
                return if (deviceConnected) CONNECTED else DISCONNECTED
            }
        }
    }

    /**
     * Creates a new MPOSBraterix instance with the provided context and merchant data.
     * Initializes EasyLink SDK and sets up required callbacks and configurations.
     *
     * @param context Application context for accessing system resources
     * @param merchantData Merchant data containing identification and environment information
     */
    constructor(
        context: Context,
        merchantData: MerchantData
    ) : this(
        context = context,
        merchantData = merchantData,
        easyLink = EasyLinkSdkManager.getInstance(context)
    )

    /**
     * Init failures are logged to logcat only. Construction never throws from this block.
     */
    init {
        try {
            easyLink.setDebugMode(false)
            AppSelectConverter.setup()
            
            // Initialize logging system
            MposLogger.initialize(
                context = context,
                serialNumber = serialNumber, // Will be updated when device connects
                environment = merchantData.env.name,
                merchantId = merchantData.merchantId,
                deviceId = merchantData.deviceId,
                serviceName = context.packageName
            )

            MposLogger.info("MPOSBraterix instance created", "init")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to initialize logging: ${e.message}")
        }
    }

    companion object {
        private const val EMV_FILE_KEY = "emv_param"
        private const val CLSS_FILE_KEY = "clss_param"
        private const val FILE_VERSION = "1.0.31"                   // Version of EMV and Contactless parameter files to upload
        private const val EASYLINK_VERSION = "EasyLink Lite 1.06.0032_20241210"          // Terminal application version for update compatibility
        private const val TAG = "MPOSBraterix"
        private const val EMV_TAG = "emv_param.emv"
        private const val EMV_FILE = "emv_param_v$FILE_VERSION.emv"
        private const val CONTACTLESS_TAG = "clss_param.clss"
        private const val CONTACTLESS_FILE = "clss_param_v$FILE_VERSION.clss"
        private const val EASYLINK_LITE_FILE = "EASYLINK_LITE.bin"  // OS update binary file name
    }

    private fun getFolderPath(): String {
        return context.filesDir.path + "/app/"
    }

    private suspend fun configureConnectedDevice(callback: MPOSConnectionCallback): Boolean {
        try {
            // On a version mismatch the device is reset and the connection attempt ends with
            // onError. The disconnect launched inside resetDevice waits on connectionMutex, which
            // this connect block still holds, so it runs only after this block returns.
            if (!doesEasyLinkAppVersionMatch()) {
                callback.onProcessing("Device OS outdated — updating…")
                resetDevice()
                callback.onError("Device OS updated — please reconnect.")
                return false
            }

            // downloadFilesToDevice catches its own exceptions and RKI failures are only logged.
            // Connection therefore continues through to configuration even when uploads or key
            // injection fail.
            downloadFilesToDevice(callback)
            performRKIIfNeeded(callback)
            configureDeviceSettings(callback)
            sendDebugReport()

            MposLogger.info("Device connected successfully", "device")
            callback.onSuccess()
            return true
        } catch (e: Exception) {
            val errorMessage = "Exception during file upload: ${e.message}"
            MposLogger.error(errorMessage, "device", throwable = e)
            callback.onError(errorMessage)
            return false
        }
    }

    /**
     * Unbinds the device from the RKI server of the given environment.
     *
     * @return true if unbinding was successful, false otherwise
     */
    private suspend fun unbindDeviceFromRKIServer(env: EnvEnum, callback: MPOSConnectionCallback): Boolean {
        return withContext(Dispatchers.IO) {
            unbindDeviceFromRKIServerBlock(env, callback)
        }
    }

    /**
     * Formats an amount from cents to dollars.
     * Converts the long value from cents to a decimal value with 2 decimal places.
     *
     * @param amount The amount in cents
     * @return The formatted amount in dollars
     */
    private fun formatAmount(amount: Long?): String {
        // The amount is in cents and printed with two decimals, so 1234 gives "12.34" and null
        // gives "0.00". String.format uses the default locale, so the decimal separator follows
        // the device locale.
        return String.format("%.2f", amount?.div(100.0) ?: 0.0)
    }

    /**
     * Deletes a file from the device and clears its upload state.
     * 
     * @param fileName Name of the file to delete
     */
    private fun deleteFileFromDevice(fileName: String) {
        // Clearing the flag together with the file makes isCurrentEMVAndCLSSFileNameUploaded
        // return false afterwards.
        FileHelper.delete(getFolderPath() + fileName)
        configStore.setFileUploadState(fileName, false)
    }

    /**
     * Checks if an EasyLink command was successful.
     * 
     * @param code Response code from EasyLink command (0 and 1001 count as success)
     * @return true if the command was successful, false otherwise
     */
    private fun isCommandSuccessful(code: Int): Boolean {
        // Both 0 and 1001 are accepted as success for connect and file download. Any other code is
        // treated as failure.
        return code == 0 || code == 1001
    }

    /**
     * Performs Remote Key Injection if needed.
     * 
     * @param callback Callback to receive progress updates
     */
    private suspend fun performRKIIfNeeded(callback: MPOSConnectionCallback) {
        return withContext(Dispatchers.IO) {
            performRKIIfNeededBlock(callback)
        }
    }

    /**
     * Performs Remote Key Injection for the device.
     * Downloads keys from the server and injects them to the device.
     *
     * @param callback Progress callback for RKI status updates
     */
    internal suspend fun performRKIInjection(callback: MPOSConnectionCallback) {
        MposLogger.info("Starting remote key injection process", "device",
            mapOf("serial_number" to serialNumber))

        callback.onProcessing("Keys not found, starting remote key injection…")

        val environmentTarget = EnvironmentMapper.mapToTarget(merchantData.env)
        val ok = rkiManager.injectKeys(
            environmentTarget.host,
            environmentTarget.port,
            RkiCallbackForwarder("RKI", callback)
        )

        // The device is marked as injected only on success, so a failed injection is retried on
        // the next connection.
        if (ok) {
            // The mark is stored against serialNumber from the last connect and the current
            // merchant environment.
            rkiManager.store.markInjected(serialNumber, merchantData.env)
            MposLogger.info("Remote key injection completed and device marked as injected",
                "device", mapOf("serial_number" to serialNumber))
        } else {
            MposLogger.error("Remote key injection failed, device will operate without injected keys",
                "device", attributes = mapOf("serial_number" to serialNumber))
        }
    }

    /**
     * Configures EasyLink device settings.
     * @param callback Progress callback for configuration updates
     */
    private fun configureDeviceSettings(callback: MPOSConnectionCallback) {
        callback.onProcessing("Configuring device")
        MposLogger.debug("Configuring device settings", "configuration")
        val configurationData = ConfigurationData(easyLink)
        val configureResponse = configurationData.configure()
        // A configuration failure is reported through onError, but the method still continues to
        // "Finished Configuring". configureConnectedDevice then goes on to call onSuccess, so a
        // callback can see both onError and onSuccess.
        if (configureResponse != 0) {
            val errorMessage = "Failed to Configure the terminal with configuration data ${ResponseCode.getRespCodeMsg(configureResponse)}"
            MposLogger.error(errorMessage, "configuration",
                attributes = mapOf("return_code" to configureResponse))
            callback.onError(errorMessage)
        }
        callback.onProcessing("Finished Configuring")
        MposLogger.info("Device configuration completed", "configuration")
    }

    /**
     * Retrieves the Terminal Verification Results (TVR) from the device.
     * TVR contains information about transaction processing and security checks.
     * @return Hex string representation of TVR or empty string on failure
     */
    @OptIn(ExperimentalStdlibApi::class)
    internal fun getTvr(): String {
        val tag = ByteTools.str2Bcd(EMVTag.TERMINAL_VERIFICATION_RESULTS_95.tag)
        val tvrBuff = ByteArrayOutputStream()
        val returnCode = easyLink.getData(DataModel.DataType.TRANSACTION_DATA, tag, tvrBuff)
        // Any non-zero return code from getData yields an empty string instead of an exception.
        if (returnCode != 0) return ""
        return tvrBuff.toByteArray().toHexString()
    }

    /**
     * Posts transaction data to the server after successful card read.
     * Creates the appropriate card reader request and sends it to the Braterix API.
     *
     * @param amount Transaction amount in cents
     * @param transactionType Type of transaction (sale, refund, auth)
     * @param trans Transactional data manager
     * @param transactionCallback Callback for transaction status updates
     * @param splitTransfers Optional split payment transfers
     * @param tags Optional custom tags for the transaction
     * @param buyerIdentityId Optional buyer identity ID
     */
    private suspend fun postTransactionData(
        amount: Long,
        transactionType: TransactionType,
        trans: TransactionalData,
        transactionCallback: MPOSTransactionCallback,
        splitTransfers: List<SplitTransfer>? = null,
        tags: Map<String, String> = emptyMap(),
        buyerIdentityId: String?,
        surcharge: Long?,
        tipAmount: Long?,
        promptForSignature: PromptForSignature,
        idempotencyId: String? = null
    ) {
        return withContext(Dispatchers.IO) {
            postTransactionDataBlock(
                transactionCallback = transactionCallback,
                amount = amount,
                surcharge = surcharge,
                tipAmount = tipAmount,
                promptForSignature = promptForSignature,
                transactionType = transactionType,
                splitTransfers = splitTransfers,
                tags = tags,
                buyerIdentityId = buyerIdentityId,
                idempotencyId = idempotencyId,
                trans = trans
            )
        }
    }

    /**
     * Handles and processes the server response for EMV transactions.
     * Configures the card reader with the appropriate EMV response data.
     *
     * @param inputType Card reading method used
     * @param transactionResponse Response from the Braterix server
     * @param trans Transactional data manager
     */
    internal fun handleServerEMVResponse(
        inputType: CardReadMethod,
        transactionResponse: CardReaderResponse?,
        trans: TransactionalData
    ) {
        MposLogger.debug("Processing EMV response", "emv",
            mapOf("card_read_method" to inputType))

        // EMV response data is configured only for chip reads. Other read methods leave the reader
        // untouched here.
        if (inputType == CardReadMethod.CARD_CHIP) {
            when {
                transactionResponse?.state == "SUCCEEDED" -> {
                    MposLogger.debug("Processing successful EMV response", "emv")

                    val configurationDataResponse = trans.configureEmvResponseConfigurationData("03080100")
                    // Failures here are only logged. The EMV data is still sent in the next step.
                    if (configurationDataResponse != 0) {
                        val errorMessage =
                            "Failed to Configure EMV Response with Configuration Data for Success State ${
                                ResponseCode.getRespCodeMsg(configurationDataResponse)
                            }"
                        MposLogger.error(errorMessage, "emv",
                            attributes = mapOf("return_code" to configurationDataResponse))
                    }

                    // When the server returns no EMV data, this fixed value is sent to the reader
                    // instead.
                    val emvData =
                        transactionResponse.emvResponse ?: "8A023030"

                    val configureEmvResponse = trans.configureEmvResponse(emvData)
                    MposLogger.debug("EMV response configured for success", "emv",
                        mapOf("success" to (configureEmvResponse == 0)))

                    if (configureEmvResponse != 0) {
                        val errorMessage =
                            "Failed to Configure EMV Response with Transaction Data for Success State ${
                                ResponseCode.getRespCodeMsg(configureEmvResponse)
                            }"
                        MposLogger.error(errorMessage, "emv",
                            attributes = mapOf("return_code" to configureEmvResponse))
                    }
                }

                transactionResponse?.state == "FAILED" -> {
                    MposLogger.debug("Processing failed EMV response", "emv")

                    val configurationDataResponse = trans.configureEmvResponseConfigurationData("03080101")
                    if (configurationDataResponse != 0) {
                        val errorMessage =
                            "Failed to Configure EMV Response with Configuration Data for Failed State ${
                                ResponseCode.getRespCodeMsg(configurationDataResponse)
                            }"
                        MposLogger.error(errorMessage, "emv",
                            attributes = mapOf("return_code" to configurationDataResponse))
                    }

                    val emvData =
                        transactionResponse.emvResponse ?: "8A023030"

                    val configureEmvResponse = trans.configureEmvResponse(emvData)
                    MposLogger.debug("EMV response configured for failure", "emv",
                        mapOf("success" to (configureEmvResponse == 0)))

                    if (configureEmvResponse != 0) {
                        val errorMessage =
                            "Failed to Configure EMV Response with Transaction Data for Failed State ${
                                ResponseCode.getRespCodeMsg(configureEmvResponse)
                            }"
                        MposLogger.error(errorMessage, "emv",
                            attributes = mapOf("return_code" to configureEmvResponse))
                    }
                }

                // This branch covers both a null response and a response without a state. Any
                // state other than SUCCEEDED, FAILED or null matches no branch and configures
                // nothing.
                transactionResponse?.state == null -> {
                    MposLogger.debug("Processing offline EMV response", "emv")

                    val configurationDataResponse = trans.configureEmvResponseConfigurationData("03080102")
                    MposLogger.debug("EMV response configured for offline", "emv",
                        mapOf("success" to (configurationDataResponse == 0)))

                    if (configurationDataResponse != 0) {
                        val errorMessage =
                            "Failed to Configure EMV Response with Configuration Data for Offline State ${
                                ResponseCode.getRespCodeMsg(configurationDataResponse)
                            }"
                        MposLogger.error(errorMessage, "emv",
                            attributes = mapOf("return_code" to configurationDataResponse))
                    }
                }
            }
        }
    }

    /**
     * Converts server response to client-facing transaction result.
     * Creates a TransactionResult from the CardReaderResponse.
     *
     * @param transactionResponse Response from the Braterix server
     * @param signaturePending Whether signature is required for the transaction
     * @return TransactionResult object for client use
     */
    internal fun clientResponseFromServerResponse(transactionResponse: CardReaderResponse?,
                                                signaturePending: Boolean): TransactionResult? {
        val clientResponse = transactionResponse?.let {
            TransactionResult(
                id = it.id,
                amount = it.amount,
                amountRequested = it.amountRequested,
                maskedAccountNumber = it.maskedAccountNumber,
                brand = it.brand,
                approvalCode = it.approvalCode,
                failureCode = it.failureCode,
                failureMessage = it.failureMessage,
                state = it.state,
                traceId = it.traceId,
                paymentType = "CREDIT",
                signaturePending = signaturePending
            )
        }
        if (clientResponse != null) {
            // The returned result is the one produced by emvDetails from the mapped response, not
            // the mapped object itself.
            return emvDetails.getUpdatedTransactionDataFromEMV(clientResponse)
        }
        return null
    }

    /**
     * Downloads a file to the device using the EasyLink SDK.
     * Checks if file already exists to avoid unnecessary downloads.
     * 
     * @param assetPath Path to the file in the assets folder
     * @param destFilePath Destination path on the device
     * @param force Whether to force download even if file exists
     * @param onDownloadProgress Callback for download progress updates
     * @return true if download successful, false otherwise
     */
    private fun downloadFileToDevice(assetPath: String, destFilePath: String, force: Boolean, onDownloadProgress: (String) -> Unit) : Boolean {
        MposLogger.debug("Downloading file to device", "device",
            mapOf("source" to assetPath, "destination" to destFilePath))
        
        // The skip applies only to the EMV and contactless parameter assets, and only when the
        // device lists the expected version and both local upload flags are set. The OS binary is
        // always sent with force = true from resetDevice.
        if (!force && isCurrentEMVAndCLSSFileNameUploaded() && (assetPath == EMV_TAG || assetPath == CONTACTLESS_TAG)) {
            MposLogger.debug("File already exists", "device")
            return true
        }
        val folderPath = getFolderPath()
        val destFileFullPath = "$folderPath$destFilePath"
        FileHelper.createFolder(folderPath)
        when (FileHelper.prepareDownload(context, assetPath, destFileFullPath)) {
            FileStatus.FAILED -> {
                MposLogger.error("Failed to create folder for download", "device")
                return false
            }
            FileStatus.SUCCESS -> {
                val listener = DownloadProgressListener(onDownloadProgress)
                val result = easyLink.fileDownLoad(destFileFullPath, listener)
                val isSuccess = isCommandSuccessful(result)
                // The upload flag is stored under the destination file name, which includes
                // FILE_VERSION. Changing FILE_VERSION therefore reads an unset flag for the new
                // names and triggers a fresh upload.
                configStore.setFileUploadState(destFilePath, isSuccess)
                
                MposLogger.debug("File download ${if (isSuccess) "succeeded" else "failed"}", "device",
                    mapOf("result" to ResponseCode.getRespCodeMsg(result), "return_code" to result))
                
                return isSuccess
            }
        }
    }

    /**
     * Downloads required parameter files from assets to the device.
     * Handles EMV and contactless (CLSS) parameter files for transaction processing.
     *
     * @param callback Progress callback for status updates
     * @param force Whether to force download even if files exist
     */
    private fun downloadFilesToDevice(callback: MPOSConnectionCallback, force: Boolean = false) {
        try {
            callback.onProcessing("Downloading EMV files to device")

            MposLogger.debug("Downloading EMV files to device", "device",
                mapOf("overwrite" to force))

            // The contactless file is sent before the EMV file. Each result is recorded
            // independently, so one failure does not stop the other upload.
            val clssResult = downloadFileToDevice(CONTACTLESS_TAG, CONTACTLESS_FILE, force, ClssProgressForwarder(callback))
            val emvResult = downloadFileToDevice(EMV_TAG, EMV_FILE, force, EmvProgressForwarder(callback))
            // Partial failure is reported only as a progress message, never as onError.
            val finalStatus = if (emvResult && clssResult) "All files downloaded successfully" else "Some files failed to download"
            
            callback.onProcessing(finalStatus)
            MposLogger.info(finalStatus, "device",
                mapOf("emv_result" to emvResult, "clss_result" to clssResult))
            
        } catch (e: Exception) {
            MposLogger.error("Exception during file upload", "device", throwable = e,
                attributes = mapOf("serial_number" to serialNumber))
            callback.onProcessing("File upload process failed: ${e.message} (continuing without upload)")
        }
    }

    /**
     * Validates if the sum of split transfer amounts equals the total transaction amount.
     * Ensures accurate distribution of funds in split payments.
     * 
     * @param amount Total transaction amount
     * @param splitTransfers List of split transfer configurations
     * @return true if split amounts match total amount, false otherwise
     */
    private fun isSplitAmountEqual(amount: Long, splitTransfers: List<SplitTransfer>?) : Boolean {
        // A null or empty list is treated as matching. Otherwise the amounts must sum exactly, for
        // example 600 + 400 matches 1000 but 600 + 300 does not.
        if (splitTransfers.isNullOrEmpty()) return true
        var totalAmount : Long = 0
        for (split in splitTransfers) {
            totalAmount += split.amount
        }
        return totalAmount == amount
    }

    /**
     * Validates that fee amounts don't exceed the transfer amount.
     * Prevents invalid fee configurations in split transfers.
     * 
     * @param splitTransfers List of split transfer configurations
     * @return true if all fees are valid, false otherwise
     */
    private fun isValidFee(splitTransfers: List<SplitTransfer>?): Boolean {
        if (splitTransfers.isNullOrEmpty()) return true
        for (split in splitTransfers) {
            // A null fee is allowed, and a fee equal to the split amount is allowed. Only a fee
            // strictly greater than the amount fails.
            if (split.fee != null && split.fee > split.amount) return false
        }
        return true
    }

    /**
     * Checks if the correct EMV and CLSS parameter file versions are already uploaded.
     * Prevents unnecessary re-downloads by verifying file versions on the device.
     * 
     * @return true if correct file versions are present, false otherwise
     */
    private fun isCurrentEMVAndCLSSFileNameUploaded(): Boolean {
        val downloadFileList = emvDetails.getDownloadedFileList()
        // Both entries must appear in the device's file list as "key=version", for example
        // "emv_param=1.0.31", compared case-insensitively. Both local upload flags must also be
        // true.
        val isRightFileVersion = downloadFileList.contains("$EMV_FILE_KEY=$FILE_VERSION", ignoreCase = true) && downloadFileList.contains("$CLSS_FILE_KEY=$FILE_VERSION", ignoreCase = true)
        // A missing preference reads as false, so a fresh install always re-uploads the parameter
        // files once.
        var isRightUploaded = configStore.preferences.getBoolean(configStore.fileUploadKey(CONTACTLESS_FILE), false)
        isRightUploaded = isRightUploaded && configStore.preferences.getBoolean(configStore.fileUploadKey(EMV_FILE), false)
        return isRightFileVersion && isRightUploaded
    }

    /**
     * Checks if the installed EasyLink application version matches the expected version.
     * Ensures compatibility between app and device firmware.
     * 
     * @return true if app version matches expected version, false otherwise
     */
    private fun doesEasyLinkAppVersionMatch(): Boolean {
        // A null terminal app version is compared as an empty string and therefore never matches.
        val appVersion = emvDetails.getTerminalAppAndVersion() ?: ""
        return appVersion.equals(EASYLINK_VERSION, ignoreCase = true)
    }

    /**
     * Creates a CardReaderRequest object with all necessary transaction details.
     * Converts MPOS types to CPO gateway types for API communication.
     *
     * @param merchantData Merchant configuration data
     * @param amount Transaction amount in cents
     * @param input Card reading method used
     * @param serialNumber Serial number of the card reader
     * @param transactionType Type of transaction
     * @param encryptedCardDetails Encrypted card data
     * @param splitTransfers Optional split payment configuration
     * @param tags Optional custom transaction tags
     * @param buyerIdentityId Optional buyer identification
     * @param surcharge Optional surcharge amount
     * @param tipAmount Optional tip amount
     * @param signaturePending Whether signature is requested
     * @return Formatted card reader request for API
     */
    fun getCardReaderRequest(
        merchantData: MerchantData,
        amount: Long,
        input: CardReadMethod?,
        serialNumber: String,
        transactionType: TransactionType,
        encryptedCardDetails: EncryptedCardDetails?,
        splitTransfers: List<SplitTransfer>? = null,
        tags: Map<String, String> = emptyMap(),
        buyerIdentityId: String?,
        surcharge: Long?,
        tipAmount: Long?,
        signaturePending: Boolean,
        idempotencyId: String? = null
    ) : CardReaderRequest {
        val cpoCurrency: CPOCurrency = getCurrency(merchantData.currency)
        // The terminal token is the current Unix time in whole seconds. Two requests built within
        // the same second get the same token.
        val terminalToken: String = (System.currentTimeMillis() / 1000).toString()
        // A null read method is sent as FAILED rather than rejected.
        val cardReadType: CardReadMethod = input ?: CardReadMethod.FAILED
        val cpoTransactionType: CPOTransactionType = getTransactionType(transactionType)
        val gatewayMerchant = merchantData.merchantId
        val gatewayDevice = merchantData.mid
        val deviceId = merchantData.deviceId
        val gatewayEnv: CPOGateway = getGateway(merchantData.env)
        val splitTransfersRequest: List<SplitTransferRequest>? = getSplitTransfersRequest(splitTransfers)

        return CardReaderRequest(
            amount = amount,
            currency = cpoCurrency,
            input = cardReadType,
            serialNumber = serialNumber,
            transactionDateTime =  terminalToken,
            transactionType = cpoTransactionType,
            deviceId =  deviceId,
            applicationId = null,
            merchantId = gatewayMerchant,
            mid = gatewayDevice,
            gateway = gatewayEnv,
            tipAmount = tipAmount ?: 0L,
            surchargeAmount = surcharge ?: 0L,
            signaturePending = signaturePending,
            encryptedCardDetails = encryptedCardDetails,
            tags = tags,
            splitTransfers = splitTransfersRequest,
            identityId = buyerIdentityId,
            idempotencyId = idempotencyId
        )
    }


    // ==================== Public Interface Methods ====================

    override fun connect(
        deviceName: String,
        deviceAddress: String,
        callback: MPOSConnectionCallback
    ) {
        connectionScope.launch {
            connectionMutex.withLock {

                when (connectionState) {
                    // Only DISCONNECTED proceeds. Every other state is rejected immediately,
                    // without waiting for the in-flight operation.
                    ConnectionState.CONNECTED -> { callback.onError("Device already connected."); return@withLock }
                    ConnectionState.CONNECTING -> { callback.onError("Connection already in progress."); return@withLock }
                    ConnectionState.DISCONNECTING -> { callback.onError("Disconnecting — try again shortly."); return@withLock }
                    else -> Unit
                }
                connectionState = ConnectionState.CONNECTING

                try {
                    MposLogger.info("Connecting to device", "device",
                        mapOf("device_name" to deviceName, "device_address" to deviceAddress))

                    callback.onProcessing("Connecting to $deviceName…")
                    val deviceInfo = DeviceInfo(DeviceInfo.CommType.BLUETOOTH, deviceName, deviceAddress)
                    val connectionStatus = easyLink.connect(deviceInfo)

                    // The state is reset to DISCONNECTED before reporting, so a retry can start
                    // straight away.
                    if (!isCommandSuccessful(connectionStatus)) {
                        connectionState = ConnectionState.DISCONNECTED
                        val errorMessage = "Failed to connect: ${ResponseCode.getRespCodeMsg(connectionStatus)}"
                        MposLogger.error(errorMessage, "device")
                        callback.onError(errorMessage)
                        return@withLock
                    }

                    connectionState = ConnectionState.CONNECTED
                    // The serial number is the second dash-separated part of the device name, so a
                    // name like "D135-12345678" gives "12345678". A name without a dash falls back
                    // to "unknown", and the RKI store and logs are then keyed by that value.
                    serialNumber = deviceName.split("-").getOrNull(1) ?: "unknown"

                    // Update logging with actual serial number
                    MposLogger.setDeviceSerial(serialNumber)

                } catch (e: Exception) {
                    connectionState = ConnectionState.DISCONNECTED
                    val errorMessage = "Connection failed: ${e.message}"
                    MposLogger.error("Exception during connection", "device", throwable = e)
                    callback.onError(errorMessage)
                }

                // Configuration runs while connectionMutex is still held, so a disconnect or
                // second connect queues behind the whole upload, RKI and configure sequence
                // instead of interleaving with it.
                if (connectionState == ConnectionState.CONNECTED) {
                    configureConnectedDevice(callback)
                }
            }
        }
    }


    override fun getDeviceRKIStatus(serialNumber: String): Boolean {
        // A device counts as injected whenever the controller returns any non-null status for the
        // serial.
        val injectionStatus = rkiManager.getInjectionStatus(serialNumber)
        return injectionStatus != null
    }

    override fun clearDeviceRKIStatus(serialNumber: String) {
        rkiManager.store.clearInjection(serialNumber)
        MposLogger.info("Injection status cleared for device, will be re-injected on next connection",
            "configuration", mapOf("serial_number" to serialNumber))
    }

    override fun getAllDevicesRKIStatus(): Set<String> {
        return rkiManager.store.getInjectedSerials()
    }

    override fun clearAllDevicesRKIStatus() {
        rkiManager.store.clearAllInjections()
        MposLogger.info("All injection history cleared", "configuration")
    }

    override suspend fun performManualRKI(callback: MPOSConnectionCallback): Boolean {
        return withContext(Dispatchers.IO) {
            performManualRKIBlock(callback)
        }
    }

    override suspend fun performManualRKI(
        callback: MPOSConnectionCallback,
        host: String,
        port: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            performManualRKIBlock(callback, host, port)
        }
    }

    override suspend fun isRKIInjected(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Any exception while querying keys is reported as not injected.
                rkiManager.fetchKeys()

            } catch (e: Exception) {
                MposLogger.error("Error checking key injection status", "device", throwable = e)
                false
            }
        }
    }

    override suspend fun getCertificateList(): String? {
        return withContext(Dispatchers.IO) {
            try {
                CertListFetcher(rkiManager).fetch()
            } catch (e: Exception) {
                MposLogger.error("Error retrieving certificate list", "device", throwable = e)
                null
            }
        }
    }

    override suspend fun unbindDeviceFromAllRKIServers(callback: MPOSConnectionCallback): Boolean {
        return withContext(Dispatchers.IO) {
            // Both environments are attempted, because each call runs before the results are
            // combined.
            val sbUnbound = unbindDeviceFromRKIServer(EnvEnum.SB, callback)
            val prodUnbound = unbindDeviceFromRKIServer(EnvEnum.PROD, callback)

            // The result is true if either unbind succeeded, so a false return means both failed.
            sbUnbound || prodUnbound
        }
    }


    override fun isConnected(): Boolean {
        return try {
            val easyLinkConnected = easyLink.isConnected()
            
            MposLogger.debug("Device connection status checked", "device",
                mapOf("easylink_connected" to easyLinkConnected,
                      "connection_state" to connectionState.name))
            

            // When the SDK status and connectionState agree, the status is returned directly. On
            // disagreement the state is corrected asynchronously under the mutex, from the SDK status
            // read there (one read here may be stale by then), and this call
            // returns the SDK status without waiting for that correction.
            if ((easyLinkConnected && connectionState == ConnectionState.CONNECTED)
                || (!easyLinkConnected && connectionState == ConnectionState.DISCONNECTED)) {
                return easyLinkConnected
            }
            MposLogger.error("Connection State does not match connection status", "device",
                attributes = mapOf(
                    "easylink_connected" to easyLinkConnected,
                    "connection_state" to connectionState.name,
                )
            )
            // Self heal
            connectionScope.launch {
                connectionMutex.withLock {
                    connectionState = ConnectionState.getConnectionStateFromConnectionStatus(easyLink.isConnected())
                }
            }
            easyLinkConnected

        } catch (e: Exception) {
            MposLogger.error("Error checking connection status", "device", throwable = e)
            // Exceptions from the status check are logged and then rethrown to the caller, not
            // converted to false.
            throw e
        }
    }

    override fun getConnectedDeviceName(): String? {
        return easyLink.connectedDevice?.deviceName
    }

    override fun disconnect() = disconnect(emptyConnectionCallback)

    override fun disconnect(callback: MPOSConnectionCallback) {
        connectionScope.launch {
            connectionMutex.withLock {

            // Disconnect proceeds only from CONNECTED. CONNECTING, DISCONNECTING and DISCONNECTED
            // all report onError.
            if (connectionState != ConnectionState.CONNECTED) {
                val msg = "Disconnect skipped — device not in connected state"
                callback.onError(msg)
                MposLogger.info(msg, "device")
                return@withLock
            }
            connectionState = ConnectionState.DISCONNECTING

            try {
                MposLogger.info("Disconnecting device", "device")

                // The open transaction is completed and cleared before the link is closed.
                finishTransaction()
                easyLink.disconnect()
                callback.onSuccess()

            }  catch (e: Exception) {
                MposLogger.error("Error during disconnect", "device", throwable = e)
                callback.onError("Error during disconnect: $e")
            } finally {
                // The state becomes DISCONNECTED even when finishing or disconnecting throws, so a
                // later connect is not blocked.
                connectionState = ConnectionState.DISCONNECTED
            }
            }
        }
    }

    override fun finishTransaction() {
        MposLogger.debug("Finishing transaction", "transaction")
        easyLink.registerReportStatusListener(null)
        easyLink.completeTransaction()
        easyLink.clearTransData()
    }

    override fun startTransaction(
        amount: Long,
        transactionType: TransactionType,
        transactionCallback: MPOSTransactionCallback,
        splitTransfers: List<SplitTransfer>?,
        tags: Map<String, String>?,
        buyerIdentityId: String?,
        surcharge: Long?,
        tipAmount: Long?,
        promptForSignature: PromptForSignature,
        idempotencyId: String?
    ) {
        startTransaction(
            amount = amount,
            transactionType = transactionType,
            transactionCallback = transactionCallback,
            configureEMVResponseCallback = NoOpEmvProcessingCallback(),
            splitTransfers = splitTransfers,
            tags = tags,
            buyerIdentityId = buyerIdentityId,
            surcharge = surcharge,
            tipAmount = tipAmount,
            promptForSignature = promptForSignature,
            idempotencyId = idempotencyId
            )
    }

    @Deprecated(
        message = "configureEMVResponseCallback is no longer supported.",
        replaceWith = ReplaceWith(expression = "startTransaction(amount, transactionType, transactionCallback, splitTransfers, tags, buyerIdentityId)")
    )
    override fun startTransaction(
        amount: Long,
        transactionType: TransactionType,
        transactionCallback: MPOSTransactionCallback,
        configureEMVResponseCallback: MPOSEMVProcessingCallback,
        splitTransfers: List<SplitTransfer>?,
        tags: Map<String, String>?,
        buyerIdentityId: String?,
        surcharge: Long?,
        tipAmount: Long?,
        promptForSignature: PromptForSignature,
        idempotencyId: String?
    ) {
        transactionCallback.onProcessing(
            "Starting transaction in ${merchantData.env.name} " +
                    "environment for a ${transactionType.name.lowercase()} of $${formatAmount(amount)} " +
                    "with a surcharge of: $${formatAmount(surcharge)} and a tip of: $${formatAmount(tipAmount)}"
        )
        
        MposLogger.logTransaction(
            message = "Starting transaction",
            transactionType = transactionType,
            amount = amount
        )

        // Split validation runs only for a non-null list. An empty list passes both checks and is
        // sent as an empty list.
        if(splitTransfers != null) {
            if (transactionType != TransactionType.SALE) {
                val errorMessage = "Split transfers are not supported for: $transactionType"
                MposLogger.error("Split transfers are not supported for this transaction", "transaction")
                transactionCallback.onError(errorMessage)
                return
            }

            if (!isSplitAmountEqual(amount, splitTransfers)) {
                val errorMessage = "Total amount and split transfers do not match"
                MposLogger.error("Total amount and split transfers do not match", "transaction")
                transactionCallback.onError(errorMessage)
                return
            }

            if (!isValidFee(splitTransfers)) {
                val errorMessage = "Fee amount is greater than merchant amount"
                MposLogger.error("Fee amount is greater than merchant amount", "transaction")
                transactionCallback.onError(errorMessage)
                return
            }
        }

        // Any leftover transaction data and status listener from a previous run is cleared before
        // the new amount is configured.
        finishTransaction()

        val trans = TransactionalData(easyLink)
        val configureResponse =
            trans.configure(amount.toString(), transactionType != TransactionType.REFUND)
        if (configureResponse != 0) {
            val errorMessage = "Failed to Configure the terminal with Transactional data ${ResponseCode.getRespCodeMsg(configureResponse)}"
            MposLogger.error(errorMessage, "configuration",
                attributes = mapOf("return_code" to configureResponse))
            transactionCallback.onError(errorMessage)
            return
        }

        MposLogger.debug("Transaction configuration successful", "transaction")

        // The report-status listener is registered before the job starts. The finally block below
        // removes it whether the job completes, fails or is cancelled.
        easyLink.registerReportStatusListener(AppSelectConverter.createReportStatusListener())

        // The job is kept in transactionJob so cancelTransaction can cancel it. It runs in its own
        // scope, not connectionScope, so disconnecting does not cancel it.
        transactionJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                postTransactionData(
                    amount = amount,
                    transactionType = transactionType,
                    trans = trans,
                    transactionCallback = transactionCallback,
                    splitTransfers = splitTransfers,
                    tags = tags ?: emptyMap(),
                    buyerIdentityId = buyerIdentityId,
                    surcharge = surcharge,
                    tipAmount = tipAmount,
                    promptForSignature = promptForSignature,
                    idempotencyId = idempotencyId)
            } finally {
                // Always clean up the listener
                easyLink.registerReportStatusListener(null)
            }
        }
    }


    override fun startRefund(
        transactionId: String,
        refundAmount: Long,
        refundCallback: MPOSRefundCallback,
        idempotencyId: String?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val reversalRequest = ReversalRequest(refundAmount = refundAmount, idempotencyId = idempotencyId)
                when (val result = serverAction.reverseTransaction(transactionId, reversalRequest)) {
                    is NetworkResult.Success -> {
                        val refundResult = result.body
                        // A response counts as a successful refund only when both traceId and id
                        // are non-blank. Otherwise it is reported as "Unknown Error" even on HTTP
                        // success.
                        if (!(refundResult.traceId.isNullOrBlank() || refundResult.id.isNullOrBlank())) {
                            MposLogger.info("Refund successful", "transaction",
                                mapOf("refund_id" to refundResult.id,
                                      "trace_id" to refundResult.traceId,
                                      "state" to refundResult.state))
                            
                            refundCallback.onSuccess(
                                RefundResult(
                                    id = refundResult.id,
                                    amount = refundResult.amount,
                                    traceId = refundResult.traceId,
                                    state = refundResult.state,
                                    failureCode = refundResult.failureCode,
                                    failureMessage = refundResult.failureMessage))
                        } else {
                            MposLogger.error("Refund failed with unknown error", "transaction")
                            refundCallback.onError("Unknown Error")
                        }
                    }
                    is NetworkResult.HttpError -> {
                        val errorMessage = "Exception occurred with refund: ${result.errorMessage}"
                        MposLogger.error(errorMessage, "server",
                            attributes = mapOf("transaction_id" to transactionId, "refund_amount" to refundAmount))
                        refundCallback.onError(errorMessage)
                    }
                    is NetworkResult.NetworkError -> {
                        val errorMessage = "Exception occurred with refund: ${result.throwable.message}"
                        MposLogger.error(errorMessage, "server", throwable = result.throwable,
                            attributes = mapOf("transaction_id" to transactionId, "refund_amount" to refundAmount))
                        refundCallback.onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Exception occurred with refund: ${e.message}"
                MposLogger.error(errorMessage, "server", throwable = e,
                    attributes = mapOf("transaction_id" to transactionId, "refund_amount" to refundAmount))
                refundCallback.onError(errorMessage)
            }
        }
    }

    override fun sendDebugReport() {
        CoroutineScope(Dispatchers.IO).launch {
            // Failures while collecting the debug data are logged and never reach the caller.
            runCatching {
                MposLogger.debug("Debug Data", "device",
                    mapOf("Version Info" to emvDetails.getVersionInfo(),
                        "RKI" to rkiManager.getAllKeys().toString(),
                        "Config Data" to emvDetails.getAllConfigData(),
                        "Terminal Info" to emvDetails.getAllTermInfo()))

            }.onFailure { e ->
                MposLogger.error("Exception during report sending: ${e.message}", "device")
            }
        }
    }

    override fun cancelTransaction() {
        MposLogger.info("Cancelling transaction", "transaction")
        // A cancel is sent to the reader first, then the transaction is finished, and only then is
        // the server-side job cancelled.
        easyLink.sendCancel()
        finishTransaction()
        // Cancel the running transaction job, if any
        try {
            transactionJob?.cancel()
        } catch (e: Exception) {
            MposLogger.warning("Exception while cancelling job", "transaction", throwable = e)
        } finally {
            // transactionJob is cleared even if cancel throws, so a second cancel is a no-op on the
            // job.
            transactionJob = null
        }
    }

    override fun uploadSignature(pngEncodedBase64: String, traceId: String) {
        MposLogger.info("Uploading signature", "transaction")
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Signature upload results are only logged. The caller receives no callback either
                // way.
                when (val result = serverAction.uploadSignature(pngEncodedBase64, traceId)) {
                    is NetworkResult.Success -> {
                        MposLogger.info("Signature upload successful", "transaction")
                    }
                    is NetworkResult.HttpError -> {
                        val errorMessage = "Exception occurred with signature upload: ${result.errorMessage}"
                        MposLogger.error(errorMessage, "transaction", attributes = mapOf("trace_id" to traceId))
                    }
                    is NetworkResult.NetworkError -> {
                        val errorMessage = "Exception occurred with signature upload: ${result.throwable.message}"
                        MposLogger.error(errorMessage, "transaction", attributes = mapOf("trace_id" to traceId))
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Exception occurred with signature upload: ${e.message}"
                MposLogger.error(errorMessage, "transaction", attributes = mapOf("trace_id" to traceId))
            }
        }
    }

    override suspend fun resetDevice() = resetDevice(emptyConnectionCallback)

    override suspend fun resetDevice(callback: MPOSConnectionCallback) {
        MposLogger.info("Resetting device", "device")
        
        // The OS binary is pushed first. The local parameter files and upload flags are then
        // removed so the next connection re-uploads them. Finally the device is unbound from both
        // RKI servers and disconnected.
        withContext(Dispatchers.IO) {
            downloadFileToDevice(EASYLINK_LITE_FILE, EASYLINK_LITE_FILE, true, ResetDeviceProgressCallback(callback))
            deleteFileFromDevice(CONTACTLESS_FILE)
            deleteFileFromDevice(EMV_FILE)
            unbindDeviceFromAllRKIServers(callback)
            disconnect(callback)
        }
    }
    
    // ==================== Helper Methods ====================
    
    /**
     * Converts MPOS environment to CPO gateway type.
     * 
     * @return Corresponding CPO gateway enum
     */
    fun getGateway(value: EnvEnum): CPOGateway {
        return when (value) {
            // The sandbox environment maps to DUMMY_V1. Every other environment maps to BRATERIX_V1.
            EnvEnum.SB -> CPOGateway.DUMMY_V1
            else -> CPOGateway.BRATERIX_V1
        }
    }

    /**
     * Converts MPOS TransactionType to CPO transaction type.
     * 
     * @return Corresponding CPO transaction type enum
     */
    fun getTransactionType(value: TransactionType): CPOTransactionType {
        return when (value) {
            TransactionType.SALE -> CPOTransactionType.SALE
            TransactionType.REFUND -> CPOTransactionType.REFUND
            TransactionType.AUTHORIZATION -> CPOTransactionType.AUTHORIZATION
        }
    }

    /**
     * Converts MPOS Currency to CPO currency type.
     * 
     * @return Corresponding CPO currency enum
     */
    fun getCurrency(value: Currency): CPOCurrency {
        return when (value) {
            Currency.USD -> CPOCurrency.USD
        }
    }

    /**
     * Converts MPOS SplitTransfer list to server API format.
     * 
     * @return List of split transfer requests or null if input is null
     */
    fun getSplitTransfersRequest(splitTransfer: List<SplitTransfer>?): List<SplitTransferRequest>? {
        return splitTransfer?.map { transfer ->
            SplitTransferRequest(
                merchantId = transfer.merchantId,
                amount = transfer.amount,
                fee = transfer.fee,
                tags = transfer.tags
            )
        }
    }
}
