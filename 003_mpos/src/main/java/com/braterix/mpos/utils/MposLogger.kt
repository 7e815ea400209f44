/*
 * MposLogger keeps a shared tag map in LogConfig.settings, sets up the logging backend and
 * LoggingManager, and sends every leveled message through a private dispatch that merges those
 * tags with the attributes of each call. The transaction and CAPK helpers turn domain values into
 * attribute maps and then choose a level. The full initialize should run first, so that the MPOS
 * tags and the stored "MPOS-SDK" logger exist. Before that, dispatch asks LoggingManager for a
 * logger each time and attaches whatever settings hold, and any exception raised while logging is
 * dropped.
 */
package com.braterix.mpos.utils

import android.content.Context
import android.os.Build
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.mpos.logging.initializeBackend
import com.braterix.mpos.logging.LoggingManager
import com.braterix.mpos.models.TransactionType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * MPOS SDK Logger - Provides centralized logging for global error tracking
 */
object MposLogger {

    /**
     * Initialize MPOS-specific logging without a RUM application id and without additional global attributes
     */
    fun initialize(
        context: Context,
        serialNumber: String,
        environment: String,
        merchantId: String,
        deviceId: String,
        serviceName: String?,
    ) {
        // Passes a null RUM application id and an empty map, so no extra global attributes reach
        // LoggingManager.
        initialize(context, serialNumber, environment, merchantId, deviceId, serviceName, null, emptyMap())
    }

    /**
     * Initialize MPOS-specific logging with device and environment information
     *
     * @param serialNumber Device serial number for log tagging
     * @param environment Environment name
     * @param serviceName Service name; the package name is used when null
     */
    fun initialize(
        context: Context,
        serialNumber: String,
        environment: String,
        merchantId: String,
        deviceId: String,
        serviceName: String?,
        rumApplicationId: String?,
        additionalGlobalAttributes: Map<String, Any?>,
    ) {
        // This local constant is written into settings as app_version and so is attached to every
        // dispatched entry.
        val MPOS_SDK_VERSION = "3.9.0"
        // Any exception stops setup at the failing step. Instead of being thrown to the caller, it
        // is recorded as flags in settings.
        try {
            // Clear global settings and set MPOS-specific ones
            LogConfig.settings.clear()
            // Because settings were cleared just before this, calling initialize again replaces
            // the earlier tags and any earlier failure flags rather than adding to them.
            // service_name is stored as given, so it can be null here.
            LogConfig.settings.putAll(mapOf(
                "module" to "mpos-sdk",
                "device_serial" to serialNumber,
                "device_model" to Build.MODEL,
                "merchant_id" to merchantId,
                "device_id" to deviceId,
                "environment" to environment,
                "app_version" to MPOS_SDK_VERSION,
                "service_name" to serviceName,
            ))

            initializeBackend()

            // The package-name fallback for a null serviceName applies only to LoggingManager. The
            // settings map keeps the raw value.
            LoggingManager.initialize(
                context,
                environment,
                serviceName ?: context.packageName,
                serialNumber,
                rumApplicationId,
                additionalGlobalAttributes,
            )

            // Because the right-hand map wins in the plus, a caller's additionalGlobalAttributes
            // can override device_manufacturer and android_version.
            LoggingManager.addGlobalAttributes(
                mapOf(
                    "device_manufacturer" to Build.MANUFACTURER,
                    "android_version" to Build.VERSION.RELEASE
                ) + additionalGlobalAttributes
            )

            // dispatch reuses this stored logger. Until this line runs, dispatch looks up a logger
            // on every call instead.
            LogConfig.logger = LoggingManager.getLogger("MPOS-SDK")

            // Dispatched only after LogConfig.logger is set, so it carries the MPOS settings and
            // global attributes built above.
            info("MPOS SDK Logging initialized", "init")
        } catch (e: Exception) {
            // These flags stay in settings, which may be cleared or half filled at this point.
            // dispatch copies settings into every later entry, so each of those entries carries
            // the flags.
            LogConfig.settings["initialization_failed"] = true
            LogConfig.settings["error_message"] = e.message ?: "Unknown error"
        }
    }
    
    /**
     * Update device serial number if it changes
     */
    fun setDeviceSerial(serialNumber: String) {
        // Only the tag in settings changes. The serial that was passed to
        // LoggingManager.initialize is not updated here.
        LogConfig.settings["device_serial"] = serialNumber
        debug("Updated device serial number", "device")
    }
    
    /**
     * Log debug message
     */
    fun debug(message: String, context: String? = null, attributes: Map<String, Any?> = emptyMap()) {
        // Debug messages are dropped unless LogConfig.debugEnabled is set. The other levels always
        // dispatch.
        if (LogConfig.debugEnabled) {
            dispatch(LogLevel.DEBUG, message, context, null, attributes)
        }
    }
    
    /**
     * Log info message
     */
    fun info(message: String, context: String? = null, attributes: Map<String, Any?> = emptyMap()) {
        dispatch(LogLevel.INFO, message, context, null, attributes)
    }
    
    /**
     * Log warning message
     */
    fun warning(message: String, context: String? = null, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        dispatch(LogLevel.WARNING, message, context, throwable, attributes)
    }
    
    /**
     * Log error message
     */
    fun error(message: String, context: String? = null, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        dispatch(LogLevel.ERROR, message, context, throwable, attributes)
    }
    
    /**
     * Log transaction events with specific attributes
     */
    fun logTransaction(
        message: String,
        transactionType: TransactionType,
        amount: Long,
        cardReadMethod: CardReadMethod? = null,
        transactionId: String? = null,
        success: Boolean? = null,
        errorCode: String? = null
    ) {
        // The map is mutable so that each optional field is added only when it is non-null.
        // transaction_type holds the enum value itself, not its name.
        val attributes = mutableMapOf<String, Any?>(
            "transaction_type" to transactionType,
            "amount" to amount
        )
        cardReadMethod?.let { attributes["card_read_method"] = it }
        transactionId?.let { attributes["transaction_id"] = it }
        success?.let { attributes["success"] = it }
        errorCode?.let { attributes["error_code"] = it }
        
        // The message is logged as an error only when both conditions hold. For example,
        // success=false with errorCode "05" logs an error, success=false with a null errorCode
        // logs info, and success=null also logs info.
        if (success == false && errorCode != null) {
            error(message, "transaction", attributes = attributes)
        } else {
            info(message, "transaction", attributes = attributes)
        }
    }
    
    /**
     * Log CAPK (Certificate Authority Public Key) incidents for monitoring and alerting
     */
    fun logCapkIncident(
        incidentType: CapkIncidentType,
        capkIndex: String,
        cardBrand: String,
        aid: String?,
        errorCode: String? = null,
        transactionId: String? = null,
        merchantId: String? = null,
        deviceSerial: String? = null
    ) {
        // Because the when has no else branch, it must cover every CapkIncidentType. A new type
        // therefore needs a branch here and another in describeCapkAction.
        val alertLevel = when (incidentType) {
            CapkIncidentType.MISSING -> "CRITICAL"
            CapkIncidentType.EXPIRED_UPDATE -> "HIGH"
            CapkIncidentType.EXPIRED_NO_UPDATE -> "HIGH"
            CapkIncidentType.VALIDATION_FAILED -> "MEDIUM"
            CapkIncidentType.LOAD_FAILED -> "INFO"
        }
        
        // A null aid becomes the text "null" inside the id, because the string template prints it
        // that way.
        val incidentId = buildCapkId(aid, capkIndex, incidentType)
        
        // merchant_id and device_serial fall back from the argument to the value in settings, and
        // then to "". Since dispatch lays these attributes over the settings copy, they replace
        // the global tags of the same name. requires_immediate_action is true for CRITICAL and
        // HIGH, but escalation_needed is true only for CRITICAL.
        val attributes = mapOf<String, Any?>(
            // Core CAPK Incident Data
            "alert_type" to "CAPK_INCIDENT",
            "alert_level" to alertLevel,
            "incident_id" to incidentId,
            "incident_type" to incidentType.name,
            "alert_timestamp" to System.currentTimeMillis(),
            
            // CAPK-Specific Details
            "capk_index" to capkIndex,
            "card_brand" to cardBrand,
            "emv_aid" to (aid ?: ""),
            
            // Context Information
            "merchant_id" to (merchantId ?: LogConfig.settings["merchant_id"] ?: ""),
            "device_serial" to (deviceSerial ?: LogConfig.settings["device_serial"] ?: ""),
            "transaction_id" to (transactionId ?: ""),
            "error_code" to (errorCode ?: ""),
            
            // Operational Impact
            "requires_immediate_action" to (alertLevel in listOf<String>("CRITICAL", "HIGH")),
            "affects_transaction_processing" to true,
            
            // Service tags
            "component" to "EMV_PROCESSING",
            "service" to "MPOS_SDK",
            
            // Additional analytical dimensions
            "action_required" to describeCapkAction(incidentType, aid, capkIndex),
            "escalation_needed" to (alertLevel == "CRITICAL")
        )
        
        // CRITICAL and HIGH both log at error level, MEDIUM logs a warning, and the remaining INFO
        // level from LOAD_FAILED logs at info. Each branch uses its own context string.
        when (alertLevel) {
            "CRITICAL" -> error("CRITICAL CAPK INCIDENT: ${incidentType.description()} - Index: $capkIndex, Brand: $cardBrand", "capk_critical_alert", attributes = attributes)
            "HIGH" -> error("HIGH PRIORITY CAPK INCIDENT: ${incidentType.description()} - Index: $capkIndex, Brand: $cardBrand", "capk_high_alert", attributes = attributes)
            "MEDIUM" -> warning("CAPK WARNING: ${incidentType.description()} - Index: $capkIndex, Brand: $cardBrand", "capk_medium_alert", attributes = attributes)
            else -> info("CAPK SUCCESS: ${incidentType.description()} - Index: $capkIndex, Brand: $cardBrand", "capk_info", attributes = attributes)
        }
    }

    /**
     * Build a dated incident id for a CAPK incident
     */
    private fun buildCapkId(aid: String?, capkIndex: String, incidentType: CapkIncidentType): String
    {
        // A new formatter is built on every call. It uses the device's default time zone, so the
        // date in the id is the local day, and Locale.US keeps the digits in ASCII.
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        return "CAPK_${dateStr}_${aid}_${capkIndex}_${incidentType.name}"
    }
    
    /**
     * Describe the required action for a CAPK incident
     */
    private fun describeCapkAction(incidentType: CapkIncidentType, aid: String?, capkIndex: String): String {
        // The aid is interpolated as is, so a null aid reads "null" in the action text.
        return when (incidentType) {
            CapkIncidentType.MISSING -> "Add CAPK AID $aid Index $capkIndex to terminal configuration"
            CapkIncidentType.EXPIRED_UPDATE -> "Update expired CAPK AID $aid Index $capkIndex with latest version"
            CapkIncidentType.EXPIRED_NO_UPDATE -> "Verify and replace invalid CAPK AID $aid Index $capkIndex"
            CapkIncidentType.VALIDATION_FAILED -> "Investigate CAPK validation failure for AID $aid Index $capkIndex"
            CapkIncidentType.LOAD_FAILED -> "No action required"
        }
    }

    private fun dispatch(level: LogLevel, message: String, context: String?, throwable: Throwable?, attributes: Map<String, Any?>) {
        try {
            // Merge order decides which value wins: settings first, then the call's attributes,
            // then context. For example, if settings hold merchant_id "A" and the attributes hold
            // "B", the entry gets "B", and a non-null context replaces any "context" key.
            val composedAttributes = HashMap<String, Any?>(LogConfig.settings).apply {
                putAll(attributes)
                context?.let { this["context"] = it }
            }

            // Before initialize succeeds, this falls back to a fresh "MPOS-SDK" lookup on every
            // call.
            val activeLogger = LogConfig.logger ?: LoggingManager.getLogger("MPOS-SDK")

            // debug and info always pass a null throwable, so only warning and error can carry
            // one.
            when (level) {
                LogLevel.DEBUG -> activeLogger.logDebug(message, throwable, composedAttributes)
                LogLevel.INFO -> activeLogger.logInfo(message, throwable, composedAttributes)
                LogLevel.WARNING -> activeLogger.logWarning(message, throwable, composedAttributes)
                LogLevel.ERROR -> activeLogger.logError(message, throwable, composedAttributes)
            }
        } catch (e: Exception) {
            // Failures while logging are ignored
        }
    }
}
