/*
 * Serves as the ErrorLogger that LoggingManager.getLogger returns when no backend is installed or
 * building a Datadog Logger throws. Every level method builds the same line through the shared
 * AttributeFormatter, which reads LoggingManager's current global attributes on each call.
 */
package com.braterix.mpos.logging

/**
 * [ErrorLogger] implementation used when no Datadog logger is available.
 * Builds each message line with [formatter]; nothing is written.
 */
class FallbackLogger(
    private val tag: String,
    private val formatter: AttributeFormatter,
) : ErrorLogger {

    override fun logError(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        // Caller keys override global ones: globals {env=prod} plus {env=dev, id=7} give "Boom
        // {env=dev, id=7}"; with both maps empty the line is "Boom " with a trailing space.
        val msg = "$message ${formatter.formatAttributes(attributes)}"
    }

    override fun logError(
        message: String,
        throwable: Throwable?,
        attributes: Map<String, Any?>
    ) {
        val msg = "$message ${formatter.formatAttributes(attributes)}"
    }

    override fun logWarning(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${formatter.formatAttributes(attributes)}"
    }

    override fun logInfo(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${formatter.formatAttributes(attributes)}"
    }

    override fun logDebug(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${formatter.formatAttributes(attributes)}"
    }
}
