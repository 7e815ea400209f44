/*
 * Runs one blocking key-download action and reports its outcome to an optional RkiListener through
 * the controller's progressCallback. It sends progress first, then success or an error, and logs
 * each result with the given attributes. The listener sits on the controller only for the span of
 * download() and is cleared in finally, whatever happens. download returns true only when the
 * action returns 0; a nonzero code or an exception gives false.
 */
package com.braterix.mpos.reader

import com.braterix.mpos.utils.LogConfig
import com.paxsz.easylink.api.ResponseCode

internal class RkiDownloadCoroutine(
        private val controller: RkiController,
        private val callback: RkiListener?,
        private val progressMessage: String,
        private val action: () -> Int,
        private val successMessage: String,
        private val attributes: Map<String, Any?>,
        private val errorPrefix: String
) {
        fun download(): Boolean {
                // The listener is set before the action runs, so SDK callbacks made through the
                // controller during the action can reach it.
                controller.progressCallback = callback
                return try {
                        controller.progressCallback?.onRKIProgress(progressMessage)
                        val result = action()
                        if (result == 0) {
                                LogConfig.registry.info(
                                        successMessage,
                                        "device",
                                        attributes = attributes
                                )
                                controller.progressCallback?.onRKISuccess(successMessage)
                                true
                        } else {
                                // A nonzero code is turned into text, so prefix P and SDK message
                                // M give "P: M".
                                val errorMessage = "$errorPrefix: ${ResponseCode.getRespCodeMsg(result)}"
                                LogConfig.registry.error(
                                        errorMessage,
                                        "device",
                                        attributes = attributes + ("return_code" to result)
                                )
                                controller.progressCallback?.onRKIError(errorMessage)
                                false
                        }
                } catch (e: Exception) {
                        // A null exception message appears as the text "null".
                        val exceptionMessage = "$errorPrefix (exception): ${e.message}"
                        LogConfig.registry.error(
                                exceptionMessage,
                                "device",
                                e,
                                attributes
                        )
                        controller.progressCallback?.onRKIError(exceptionMessage)
                        false
                } finally {
                        controller.progressCallback = null
                }
        }
}
