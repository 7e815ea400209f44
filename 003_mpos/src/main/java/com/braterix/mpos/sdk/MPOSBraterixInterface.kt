package com.braterix.mpos.sdk

import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.models.SplitTransfer
import com.braterix.mpos.models.TransactionType

interface MPOSBraterixInterface {

    fun connect(deviceName: String, deviceAddress: String, callback: MPOSConnectionCallback)

     /**
      * This overload also takes an EMV processing callback. Optional parameters default to null,
      * and promptForSignature defaults to Never.
      */
     fun startTransaction(
        amount: Long,
        transactionType: TransactionType,
        transactionCallback: MPOSTransactionCallback,
        configureEMVResponseCallback: MPOSEMVProcessingCallback,
        splitTransfers: List<SplitTransfer>? = null,
        tags: Map<String, String>? = null,
        buyerIdentityId: String? = null,
        surcharge: Long? = null,
        tipAmount: Long? = null,
        promptForSignature: PromptForSignature = PromptForSignature.Never,
        idempotencyId: String? = null
    )

     /**
      * Same as the overload above, but with no EMV processing callback.
      */
     fun startTransaction(
        amount: Long,
        transactionType: TransactionType,
        transactionCallback: MPOSTransactionCallback,
        splitTransfers: List<SplitTransfer>? = null,
        tags: Map<String, String>? = null,
        buyerIdentityId: String? = null,
        surcharge: Long? = null,
        tipAmount: Long? = null,
        promptForSignature: PromptForSignature = PromptForSignature.Never,
        idempotencyId: String? = null
    )


    fun finishTransaction()

    fun cancelTransaction()

    /**
     * The signature is passed as a Base64-encoded PNG and tied to a traceId.
     */
    fun uploadSignature(pngEncodedBase64: String, traceId: String)

    /**
     * The second overload also reports its result through a connection callback.
     */
    suspend fun resetDevice()

    suspend fun resetDevice(callback: MPOSConnectionCallback)


    /**
     * An idempotencyId can be passed so a retried refund can be identified.
     */
    fun startRefund(
        transactionId: String,
        refundAmount: Long,
        refundCallback: MPOSRefundCallback,
        idempotencyId: String? = null
    )

    fun sendDebugReport()


    // === DEVICE RKI MANAGEMENT METHODS ===

    /**
     * Get RKI binding status for a specific device
     * @param serialNumber Serial number of the device to query
     * @return true if device has been bound
     */
    fun getDeviceRKIStatus(serialNumber: String): Boolean

    /**
     * Clear RKI status for a specific device
     * @param serialNumber Serial number of the device
     */
    fun clearDeviceRKIStatus(serialNumber: String)

    /**
     * Get all device-based RKI binding status
     */
    fun getAllDevicesRKIStatus(): Set<String>

    /**
     * Clear all device-based RKI status
     */
    fun clearAllDevicesRKIStatus()


    /**
     * Perform manual RKI binding
     * @param callback Connection callback to receive RKI binding results
     * @return true if binding was successful
     */
    suspend fun performManualRKI(callback: MPOSConnectionCallback): Boolean

    /**
     * Perform manual RKI binding against the given host and port
     * @param callback Connection callback to receive RKI binding results
     * @param host RKI server host
     * @param port RKI server port
     * @return true if binding was successful
     */
    suspend fun performManualRKI(
        callback: MPOSConnectionCallback,
        host: String,
        port: String
    ): Boolean

    /**
     * Check if RKI is injected/bound to the device
     * @return true if RKI is injected
     */
    suspend fun isRKIInjected(): Boolean

    /**
     * Get list of available RKI certificates
     * @return String representation of the certificate list
     */
    suspend fun getCertificateList(): String?

    /**
     * Unbind device from ALL RKI servers
     * @param callback Connection callback to receive the response
     * @return true if unbind was successful
     */
    suspend fun unbindDeviceFromAllRKIServers(
        callback: MPOSConnectionCallback
    ): Boolean


    /**
     * getConnectedDeviceName returns a nullable value.
     */
    fun isConnected(): Boolean

    fun getConnectedDeviceName(): String?

    fun disconnect()

    /**
     * This disconnect also reports its outcome through a connection callback.
     */
    fun disconnect(callback: MPOSConnectionCallback)



}
