package com.braterix.mpos.logging

/**
 * [ErrorLogger] that builds each message line with the global attributes from
 * [LoggingManager] merged in; nothing is written.
 *
 * [FallbackLogger] uses [formatAttributes] for the same formatting.
 */
class AttributeFormatter : ErrorLogger {

    /**
     * Returns the map string of global and caller attributes merged, or "" when both are empty.
     */
    fun formatAttributes(attributes: Map<String, Any?>): String {
        return attributes.formatGlobalAttributes()
    }

    // Global attributes plus this map as a map string, or "" when the result is empty.
    private fun Map<String, Any?>.formatGlobalAttributes(): String {
        // The globals are read fresh on every call, and caller keys override global ones. Example:
        // global {env=prod} with this {env=dev, id=1} gives {env=dev, id=1}.
        val merged = LoggingManager.globalAttributes.get() + this
        // An empty merge yields "", so the line is the message followed by a single space.
        return merged.takeIf { it.isNotEmpty() }
            ?.toString()
            ?: ""
    }

    override fun logError(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${attributes.formatGlobalAttributes()}"
    }

    override fun logError(
        message: String,
        throwable: Throwable?,
        attributes: Map<String, Any?>
    ) {
        val msg = "$message ${attributes.formatGlobalAttributes()}"
    }

    override fun logWarning(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${attributes.formatGlobalAttributes()}"
    }

    override fun logInfo(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${attributes.formatGlobalAttributes()}"
    }

    override fun logDebug(
        message: String,
        throwable: Throwable?,
        attributes: HashMap<String, Any?>
    ) {
        val msg = "$message ${attributes.formatGlobalAttributes()}"
    }
}
