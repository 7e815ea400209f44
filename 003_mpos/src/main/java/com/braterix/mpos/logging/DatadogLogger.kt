package com.braterix.mpos.logging

import com.datadog.android.log.Logger

/**
 * [ErrorLogger] implementation that forwards to a Datadog [Logger].
 *
 * [globalAttributes] is captured from [LoggingManager] when the logger is created and
 * merged into every log call alongside the caller-supplied attributes.
 */
class DatadogLogger(
    private val datadogLogger: Logger,
    private val globalAttributes: Map<String, Any?>,
) : ErrorLogger {

    /**
     * Caller attributes are added after the globals, so on a duplicate key the caller's value
     * wins. The globals are the snapshot taken when this logger was built, so later
     * addGlobalAttributes calls do not reach it.
     */
    override fun logError(message: String, throwable: Throwable?, attributes: HashMap<String, Any?>) =
        datadogLogger.e(message, throwable, globalAttributes + attributes)
    override fun logError(message: String, throwable: Throwable?, attributes: Map<String, Any?>) =
        datadogLogger.e(message, throwable, globalAttributes + attributes)
    override fun logWarning(message: String, throwable: Throwable?, attributes: HashMap<String, Any?>) =
        datadogLogger.w(message, throwable, globalAttributes + attributes)
    override fun logInfo(message: String, throwable: Throwable?, attributes: HashMap<String, Any?>) =
        datadogLogger.i(message, throwable, globalAttributes + attributes)
    override fun logDebug(message: String, throwable: Throwable?, attributes: HashMap<String, Any?>) =
        datadogLogger.d(message, throwable, globalAttributes + attributes)
}
