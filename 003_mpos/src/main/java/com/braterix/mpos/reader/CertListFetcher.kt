/*
 * Asks the device for its VLP certificate list through the RKI controller's EasyLink manager. A
 * return code of 0 gives the text the SDK wrote into the buffer, and any other code or exception
 * is logged and gives null.
 */
package com.braterix.mpos.reader

import com.braterix.mpos.utils.LogConfig

internal class CertListFetcher(private val controller: RkiController) {

    /**
     * Fetches the list of VLP certificates from the device.
     *
     * @return The certificate list as a string, or null if retrieval failed
     */
    fun fetch(): String? = try {
        val certBuffer = StringBuffer()
        // The controller is passed in with the request, and the SDK fills certBuffer.
        val returnCode = controller.reader.easyLink.rkiGetCertList(certBuffer, controller)

        if (returnCode == 0) {
            val certList = certBuffer.toString()
            // cert_count counts lines, so an empty list still logs 1.
            LogConfig.registry.debug(
                "Retrieved certificate list",
                "device",
                attributes = mapOf("cert_count" to certList.lineSequence().count())
            )
            certList
        } else {
            LogConfig.registry.error(
                "Failed to retrieve certificate list",
                "device",
                attributes = mapOf("return_code" to returnCode)
            )
            null
        }
    } catch (e: Exception) {
        LogConfig.registry.error(
            "Exception retrieving certificate list",
            "device",
            throwable = e
        )
        null
    }
}
