package com.braterix.mpos.sdk

import android.content.Context
import com.braterix.mpos.models.MerchantData
import com.braterix.mpos.models.PromptForSignature
import com.braterix.mpos.models.SplitTransfer
import com.braterix.mpos.models.TransactionType

/**
 * Every member forwards unchanged to delegate, so behavior, threading and error handling all come
 * from the MPOSBraterixInterface built by MPOSFactory; the private constructor keeps callers from
 * supplying their own delegate and routes creation through invoke.
 */
class MPOSBraterix private constructor(private val delegate: MPOSBraterixInterface) : MPOSBraterixInterface {

  /**
   * Cancels an ongoing active transaction.
   *
   * Use this method to stop a transaction that is currently in progress and has not yet been completed or failed.
   * If the transaction is successfully canceled, the transaction will be reversed. If the cancel is unsuccessful, it is
   * important to query the transaction to verify it was reversed.
   *
   * This method does not guarantee that the transaction will be canceled.
   * Query the transaction to see if it was successfully canceled.
   */
  override fun cancelTransaction() {
    // Returns nothing, so the outcome of the cancel is not reported here; callers have to query
    // the transaction afterwards, as the doc above says.
    return delegate.cancelTransaction()
  }

  /**
   * Call this to clear all saved data associated with devices after successful decommissioning has completed.
   */
  override fun clearAllDevicesRKIStatus() {
    return delegate.clearAllDevicesRKIStatus()
  }

  /**
   * Clear the stored data for the specified device to differentiate between the device commissioning process and normal usage.
   */
  override fun clearDeviceRKIStatus(serialNumber: String) {
    // Removes the stored state for one serialNumber only; clearAllDevicesRKIStatus removes every
    // entry.
    return delegate.clearDeviceRKIStatus(serialNumber)
  }

  /**
   * Initiates a connection to a chipReader device with the specified device name and address.
   *
   * This method attempts to establish a connection to the chipReader using the given device name and address.
   * The connection status will be communicated through the provided [MPOSConnectionCallback].
   *
   * If there is an active connection, a disconnection will be required prior to establishing a new connection.
   *
   * @param deviceName The name of the chipReader device.
   * @param deviceAddress The address of the chipReader device.
   * @param callback The callback to be invoked with the connection status result.
   */
  override fun connect(
    deviceName: String,
    deviceAddress: String,
    callback: MPOSConnectionCallback
  ) {
    return delegate.connect(deviceName, deviceAddress, callback)
  }

  /**
   * Disconnects from the currently connected device.
   */
  override fun disconnect() {
    // This overload takes no callback, so the outcome of disconnecting is not reported to the
    // caller.
    return delegate.disconnect()
  }

  /**
   * Disconnects from the currently connected device.
   */
  override fun disconnect(callback: MPOSConnectionCallback) {
    return delegate.disconnect(callback)
  }

  /**
   * This method must be called after the user has completed the transaction to ensure card data is properly protected.
   */
  override fun finishTransaction() {
    // Called once the transaction is done, after startTransaction has delivered its result.
    return delegate.finishTransaction()
  }

  /**
   * Returns the set of all Devices that have been commissioned and stored
   */
  override fun getAllDevicesRKIStatus(): Set<String> {
    // Returns serial-number entries as a Set, so each device appears at most once.
    return delegate.getAllDevicesRKIStatus()
  }

  /**
   * Returns a list of Base64 PEM-encoded strings of X.509 certificates.
   * Each entry in the list is a certificate in PEM format.
   */
  override suspend fun getCertificateList() = delegate.getCertificateList()

  /**
   * Returns the name of the currently connected device, or null if no device is connected.
   */
  override fun getConnectedDeviceName(): String? {
    return delegate.getConnectedDeviceName()
  }

  /**
   * Get the stored data for the specified device to differentiate between the device commissioning process and normal usage.
   */
  override fun getDeviceRKIStatus(serialNumber: String): Boolean {
    // Keyed by serialNumber; the value is whatever the delegate has stored for that device.
    return delegate.getDeviceRKIStatus(serialNumber)
  }

  /**
   * Checks if the device is currently connected.
   */
  override fun isConnected(): Boolean {
    return delegate.isConnected()
  }

  /**
   * Checks if the RKI process has been completed.
   * This can be used to determine device readiness before proceeding, such as starting a transaction.
   *
   * @return True if RKI has been completed, false otherwise.
   */
  override suspend fun isRKIInjected(): Boolean {
    return delegate.isRKIInjected()
  }

  /**
   * Performs a manual Remote Key Injection (RKI) after the commissioning process is complete.
   * This RKI process is performed through the Financial Services gateway.
   *
   * @param callback The callback to be invoked with the RKI result.
   * @return Boolean True if RKI was performed successfully, False otherwise.
   */
  override suspend fun performManualRKI(callback: MPOSConnectionCallback): Boolean {
    // Suspends until the delegate finishes; the result arrives both as the Boolean return and
    // through the callback.
    return delegate.performManualRKI(callback)
  }

  /**
   * Performs a manual Remote Key Injection (RKI) after the commissioning process is complete.
   * This RKI process uses a custom host and port to communicate with a user-defined external server.
   *
   * @param callback The callback to be invoked with the RKI result.
   * @return Boolean True if RKI was performed successfully, False otherwise.
   */
  override suspend fun performManualRKI(
    callback: MPOSConnectionCallback,
    host: String,
    port: String
  ): Boolean {
    // host and port are both passed as strings and forwarded unparsed; any check on the port value
    // is left to the delegate.
    return delegate.performManualRKI(callback, host, port)
  }

  /**
   * This method resets the chip reader device to clear any stuck states or errors.
   *
   * Note: Ensure that this method is not called while a transaction is currently in progress.
   *       It is the responsibility of the caller to confirm that there is no ongoing transaction
   *       before invoking this method to avoid unintended disruptions.
   */
  override suspend fun resetDevice() {
    // Suspends until the delegate's reset completes; nothing here checks for an active
    // transaction, so that duty stays with the caller.
    return delegate.resetDevice()
  }

  /**
   * This method resets the chip reader device to clear any stuck states or errors.
   *
   * Note: Ensure that this method is not called while a transaction is currently in progress.
   *       It is the responsibility of the caller to confirm that there is no ongoing transaction
   *       before invoking this method to avoid unintended disruptions.
   */
  override suspend fun resetDevice(callback: MPOSConnectionCallback) {
    return delegate.resetDevice(callback)
  }

  /**
   * Upload debug logs captured on the API server. These logs are essential for technical support
   * to understand the scenario before an issue arises and troubleshoot problems effectively.
   */
  override fun sendDebugReport() {
    return delegate.sendDebugReport()
  }

  /**
   * Initiates a refund process for the given transaction details and processes the result.
   *
   * @param transactionId the unique identifier for the transaction to be refunded.
   * @param refundAmount the amount to be refunded, specified in minor units (e.g., cents for USD).
   * @param refundCallback the callback to handle the refund result, including success or failure data.
   * @param idempotencyId an optional unique ID to prevent duplicate refund requests.
   */
  override fun startRefund(
    transactionId: String,
    refundAmount: Long,
    refundCallback: MPOSRefundCallback,
    idempotencyId: String?
  ) {
    // refundAmount is in minor units, so a refund of 12.34 in USD is passed as 1234; idempotencyId
    // may be null, and any duplicate check depends on the delegate.
    return delegate.startRefund(transactionId, refundAmount, refundCallback, idempotencyId)
  }

  /**
   * Initiates a financial transaction with the specified parameters and callback.
   *
   * @param amount the transaction amount in minor units (e.g., cents for USD).
   * @param transactionType the type of transaction to process (e.g., SALE, AUTHORIZATION).
   * @param transactionCallback the callback to handle transaction results, including success or failure data.
   * @param configureEMVResponseCallback the callback to handle EMV-specific configuration and responses.
   * @param splitTransfers an optional list of split transfer details, if split funds are applicable.
   * @param tags optional key-value metadata to associate with the transaction.
   * @param buyerIdentityId an optional identifier for the buyer, used for tracking purposes.
   * @param surcharge an optional surcharge amount in minor units.
   * @param tipAmount an optional tip amount in minor units.
   * @param promptForSignature specifies whether the terminal should capture a signature.
   * @param idempotencyId an optional unique ID to prevent duplicate transaction requests.
   */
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
    // Arguments pass through in declared order, and several neighbours share a type (surcharge and
    // tipAmount are both Long?, buyerIdentityId and idempotencyId are both String?), so swapping
    // two of them still compiles but sends the wrong value.
    return delegate.startTransaction(
      amount,
      transactionType,
      transactionCallback,
      configureEMVResponseCallback,
      splitTransfers,
      tags,
      buyerIdentityId,
      surcharge,
      tipAmount,
      promptForSignature,
      idempotencyId
    )
  }

  /**
   * Initiates a financial transaction with the specified parameters and callback.
   *
   * @param amount the transaction amount in minor units (e.g., cents for USD).
   * @param transactionType the type of transaction to process (e.g., SALE, AUTHORIZATION).
   * @param transactionCallback the callback to handle transaction results, including success or failure data.
   * @param splitTransfers an optional list of split transfer details, if split funds are applicable.
   * @param tags optional key-value metadata to associate with the transaction.
   * @param buyerIdentityId an optional identifier for the buyer, used for tracking purposes.
   * @param surcharge an optional surcharge amount in minor units.
   * @param tipAmount an optional tip amount in minor units.
   * @param promptForSignature  specifies whether the terminal should capture a signature.
   * @param idempotencyId an optional unique ID to prevent duplicate transaction requests.
   */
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
    // This overload differs only in leaving out the EMV processing callback; the delegate's
    // matching overload decides how EMV responses are handled without it.
    return delegate.startTransaction(
      amount,
      transactionType,
      transactionCallback,
      splitTransfers,
      tags,
      buyerIdentityId,
      surcharge,
      tipAmount,
      promptForSignature,
      idempotencyId
    )
  }

  /**
   * This method is used to unbind terminals from all the TMS(terminal management) servers.
   */
  override suspend fun unbindDeviceFromAllRKIServers(callback: MPOSConnectionCallback): Boolean {
    // Suspends until the delegate finishes and reports through both the callback and the Boolean
    // result.
    return delegate.unbindDeviceFromAllRKIServers(callback)
  }

  /**
   * Uploads the signature image for a transaction.
   *
   * @param pngEncodedBase64 The base64-encoded PNG image of the signature.
   * @param traceId The unique ID for the transaction on the Braterix API server.
   */
  override fun uploadSignature(pngEncodedBase64: String, traceId: String) {
    // traceId identifies the transaction on the Braterix API server, and pngEncodedBase64 is
    // forwarded without any decoding or checks here.
    return delegate.uploadSignature(pngEncodedBase64, traceId)
  }

  /**
   * The operator invoke lets callers write MPOSBraterix(context, merchantData) as though calling a
   * constructor while the real constructor stays private.
   */
  companion object {

    /**
     * Factory method to create an instance of [MPOSBraterix].
     *
     * @param context the application context required for initializing MPOSBraterix services.
     * @param merchantData the merchant-specific data used to configure transactions and operations.
     *
     * @return a new instance of [MPOSBraterix] initialized with the given context and merchant data.
     */
    operator fun invoke(context: Context, merchantData: MerchantData): MPOSBraterix {
      // MPOSFactory picks the concrete implementation from the context and merchant data; this
      // wrapper adds nothing, so each call to invoke yields a separate instance over whatever
      // MPOSFactory.create returns.
      val impl = MPOSFactory.create(context, merchantData)
      return MPOSBraterix(impl)
    }
  }
}
