package com.braterix.mpos.reader

import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.models.RKIKeysObject
import com.braterix.mpos.utils.LogConfig
import com.paxsz.easylink.listener.IRKIStatusListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remote Key Injection controller for the EasyLink reader. It also acts as the reader's
 * [IRKIStatusListener], forwarding status text to the caller's [RkiListener].
 */
internal class RkiController(
    val reader: EasyLinkReader,
    private val store: RkiInjectionState,
) : IRKIStatusListener {

    private var progressCallback: RkiListener? = null

    /**
     * Returns the key info for slots 1 to 3.
     */
    fun getAllKeys(): ArrayList<RKIKeysObject> {
        val returnList = arrayListOf<RKIKeysObject>()
        // Slots are read in order, so list index 0 holds slot 1 and index 2 holds slot 3.
        listOf(1, 2, 3).forEach {
            returnList.add(reader.getRkiKeyInfo(it))
        }
        return returnList
    }

    /**
     * Returns the key info for the default slot (index 2).
     */
    fun getDefaultKeys(): RKIKeysObject =
        reader.getRkiKeyInfo(2)

    /**
     * Runs the key-injection checks on the IO dispatcher.
     */
    suspend fun fetchKeys(): KeyInjectionProbeOutcome =
        withContext(Dispatchers.IO) {
            // The checker blocks on reader I/O, so it runs off the caller's thread.
            KeyInjectionChecker(controller = this@RkiController).performChecks()
        }

    /**
     * Injects keys from the RKI server at [host]:[port], reporting progress to [listener].
     */
    suspend fun injectKeys(host: String, port: String, listener: RkiListener?): ApiResponse {
        LogConfig.registry.info(
            message = "Starting remote key injection",
            flow = "device",
            data = mapOf("rki_host" to host, "rki_port" to port),
        )
        return rkiCoroutine(
            callback = listener,
            requestDescription = "Connecting to RKI server: $host:$port",
            successMessage = "Key injection completed successfully",
            failureMessage = "Key injection failed",
            reflexivity = RemoteKeyDownloadRequest(this, host, port),
            logData = mapOf("rki_host" to host, "rki_port" to port),
        )
    }

    /**
     * Unbinds the reader from the RKI server at [host]:[port], reporting progress to [listener].
     */
    suspend fun unbindDevice(host: String, port: String, listener: RkiListener?): ApiResponse {
        LogConfig.registry.info(
            message = "Unbinding device from RKI server",
            flow = "device",
            data = mapOf("rki_host" to host, "rki_port" to port),
        )
        return rkiCoroutine(
            callback = listener,
            requestDescription = "Unbinding device from RKI server",
            successMessage = "Device unbind completed successfully",
            failureMessage = "Device unbind failed",
            reflexivity = RkiUnbindAction(this, host, port),
            logData = mapOf("rki_host" to host, "rki_port" to port),
        )
    }

    /** Returns the environment whose keys were injected into the device with the given [serialNumber], if known. */
    fun getInjectionStatus(serialNumber: String): EnvEnum? {
        // A blank serial returns null without touching the store, so it reads the same as "not
        // injected".
        if (serialNumber.isBlank()) {
            LogConfig.registry.error(
                message = "Cannot check injection status: serial number is blank",
                flow = "device",
            )
            return null
        }
        val keyEnv = store.getInjectedEnvironment(serialNumber)
        LogConfig.registry.debug(
            message = "Checked injection status for device",
            flow = "device",
            data = mapOf("serial_number" to serialNumber, "injected_environment" to keyEnv),
        )
        // The stored name is matched case-insensitively; a name with no matching EnvEnum entry
        // yields null, the same as no record.
        return keyEnv?.let { raw -> EnvEnum.entries.find { it.name.equals(raw, ignoreCase = true) } }
    }

    // IRKIStatusListener conformance

    /**
     * Logs the RKI status text and forwards it to the current [RkiListener], if any.
     */
    override fun onDisplayStatus(displayMessage: String) {
        LogConfig.registry.debug(
            message = "RKI Status: $displayMessage",
            flow = "device",
            data = mapOf("status_message" to displayMessage),
        )
        progressCallback?.onRKIProgress(displayMessage)
    }

    /**
     * Always reports the network as available to the reader during RKI.
     */
    override fun isNetworkEnable(): Boolean = true

    private inner class RemoteKeyDownloadRequest(
        val listener: RkiController,
        val host: String,
        val port: String,
    ) : () -> Int {
        override fun invoke(): Int =
            listener.reader.easyLink.rkiDownload(host, port, listener)
    }

    // RKI download/unbind coroutine, run on the IO dispatcher

    private suspend fun rkiCoroutine(
        callback: RkiListener?,
        requestDescription: String,
        successMessage: String,
        failureMessage: String,
        reflexivity: () -> Int,
        logData: Map<String, Any?>,
    ): ApiResponse = withContext(Dispatchers.IO) {
        // Stored before the reader call because onDisplayStatus fires while invoke runs and reads
        // this field; a later call replaces it, so concurrent injections share the last listener.
        progressCallback = callback
        val logTag = LogConfig.registry.debug(
            message = requestDescription,
            flow = "device",
            data = logData,
        )
        try {
            // Runs on the IO dispatcher; the reader call blocks until the server exchange ends and
            // returns a plain result code.
            val apiResponse = reflexivity.invoke()
            val extras = logData + mapOf("api_response" to apiResponse, "log_ref" to logTag)
            // Only the exact success code counts as success; any other code becomes a Failure
            // carrying that code as status.
            val response = when (apiResponse) {
                BaseSdkResult.SUCCESS -> {
                    LogConfig.registry.info(
                        message = successMessage,
                        flow = "device",
                        data = extras,
                    )
                    // The same progress text is used for unbind as for download.
                    progressCallback?.onRKIProgress("RKI download: operation performed successfully!")
                    Success(data = null, message = successMessage, logTag = logTag)
                }
                else -> {
                    LogConfig.registry.error(
                        message = failureMessage,
                        flow = "device",
                        data = extras,
                    )
                    progressCallback?.onRKIProgress("RKI download: operation failed!")
                    // If the error lookup throws for an unknown code, the caller still gets the
                    // plain failure message instead of an exception.
                    val decoded = runCatching {
                        BbposSdkError.getErrorAlert(apiResponse, true, true)
                    }.getOrElse { failureMessage }
                    Failure(status = apiResponse, message = decoded, logTag = logTag)
                }
            }
            response
        } catch (error: Exception) {
            LogConfig.registry.error(
                message = "Exception caught: ${error.message}",
                flow = "device",
                data = logData + mapOf("exception" to error.toString(), "log_ref" to logTag),
            )
            progressCallback?.onRKIProgress("RKI download: operation failed!")
            throw error
        }
    }
}
