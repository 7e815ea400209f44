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
    val store: RkiInjectionStore,
) : IRKIStatusListener {

    var progressCallback: RkiListener? = null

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
    suspend fun fetchKeys(): Boolean =
        withContext(Dispatchers.IO) {
            // The checker blocks on reader I/O, so it runs off the caller's thread.
            KeyInjectionChecker(this@RkiController).checkKeyInjection()
        }

    /**
     * Injects keys from the RKI server at [host]:[port], reporting progress to [listener].
     */
    suspend fun injectKeys(host: String, port: String, listener: RkiListener?): Boolean {
        LogConfig.registry.info(
            message = "Starting remote key injection",
            context = "device",
            attributes = mapOf("rki_host" to host, "rki_port" to port),
        )
        return rkiCoroutine(
            callback = listener,
            requestDescription = "Connecting to RKI server: $host:$port",
            successMessage = "Key injection completed successfully",
            failureMessage = "Key injection failed",
            action = RemoteKeyDownloadAction(this, host, port),
            logData = mapOf("rki_host" to host, "rki_port" to port),
        )
    }

    /**
     * Unbinds the reader from the RKI server at [host]:[port], reporting progress to [listener].
     */
    suspend fun unbindDevice(host: String, port: String, listener: RkiListener?): Boolean {
        LogConfig.registry.info(
            message = "Unbinding device from RKI server",
            context = "device",
            attributes = mapOf("rki_host" to host, "rki_port" to port),
        )
        return rkiCoroutine(
            callback = listener,
            requestDescription = "Unbinding device from RKI server",
            successMessage = "Device unbind completed successfully",
            failureMessage = "Device unbind failed",
            action = RkiUnbindAction(this, host, port),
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
                context = "device",
            )
            return null
        }
        val keyEnv = store.getInjectedEnvironment(serialNumber)
        LogConfig.registry.debug(
            message = "Checked injection status for device",
            context = "device",
            attributes = mapOf("serial_number" to serialNumber, "injected_environment" to keyEnv),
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
            context = "device",
            attributes = mapOf("status_message" to displayMessage),
        )
        progressCallback?.onRKIProgress(displayMessage)
    }

    /**
     * Always reports the network as available to the reader during RKI.
     */
    override fun isNetworkEnable(): Boolean = true

    // RKI download/unbind coroutine, run on the IO dispatcher

    private suspend fun rkiCoroutine(
        callback: RkiListener?,
        requestDescription: String,
        successMessage: String,
        failureMessage: String,
        action: () -> Int,
        logData: Map<String, Any?>,
    ): Boolean = withContext(Dispatchers.IO) {
        RkiDownloadCoroutine(
            controller = this@RkiController,
            callback = callback,
            progressMessage = requestDescription,
            action = action,
            successMessage = successMessage,
            attributes = logData,
            errorPrefix = failureMessage,
        ).download()
    }
}
