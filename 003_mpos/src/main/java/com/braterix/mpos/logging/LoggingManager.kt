package com.braterix.mpos.logging

import android.app.Application
import android.content.Context
import com.datadog.android.log.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Initializes the logging system and exposes a centralized way to create
 * a category-specific [ErrorLogger] by tag.
 *
 * ### How it works
 * [getLogger] always returns an [ErrorLogger]: a Datadog-backed one once the
 * backend is installed via [initializeBackend], otherwise a [FallbackLogger].
 *
 * Use it like so:
 * ```
 * initialize(
 *   context = <Application>,
 *   environment = "production",
 *   serviceName = "mpos",
 *   deviceSerialNumber = "SN12345",
 *   rumApplicationId = "<DD_RUM_APP_ID>",
 *   additionalGlobalAttributes = mapOf(
 *     "app.async.info" to "additional information",
 *     "another.useful.info" to "more useful information"
 *   )
 * )
 * val logger = getLogger("MyModule")
 * logger.logError("Cool Error occurred", exception, mapOf(
 *  "user.selected.merchant" to merchantId,
 *  "selected.item.id" to itemId,
 *  "selected.item.price" to itemId
 * ))
 * ```
 */
object LoggingManager {

    // ── Datadog Backend Initialization ───────────────────
    @Volatile internal var initParams: InitParams? = null
    @Volatile internal var applicationRef: WeakReference<Application?> = WeakReference(null)

    @Volatile internal var backend: DatadogBackend? = null

    // Atomic merge-update so concurrent initialize() calls never race.
    internal val globalAttributes = AtomicReference<Map<String, Any?>>(emptyMap())

    /**
     * Initializes the global logging system objects and sets up the singleton.
     *
     * This is intended to be called **once**, typically in `Application.onCreate()`
     * (preferred) or in your main Activity if you must.
     *
     * After this call:
     * - [LoggingManager] is ready to provide loggers via [getLogger]
     * - Global attributes are merged and available in every log entry
     *
     * If [initializeBackend] was already called, Datadog is initialized here as well;
     * otherwise [initializeBackend] initializes it later.
     *
     * @throws IllegalArgumentException if [context] does not belong to an [Application].
     */
    fun initialize(
        context: Context,
        environment: String,
        serviceName: String,
        deviceSerialNumber: String,
        rumApplicationId: String?,
        additionalGlobalAttributes: Map<String,Any?>
    ) {
        lock.withLock {
            // The weak reference keeps the manager from holding the Application alive. A
            // non-Application context throws here before any state is changed.
            applicationRef = WeakReference(context.applicationContext as? Application
                ?: throw IllegalArgumentException("initialize() requires an Application context"))
            // Crash reporting is always on for parameters built here.
            initParams = InitParams(environment, serviceName, deviceSerialNumber, rumApplicationId, crashReportingEnabled = true)
            // additionalGlobalAttributes come second, so they override the default keys on a
            // clash. This merges into the existing store, so keys from an earlier initialize()
            // remain.
            addGlobalAttributes(mapOf(
                "device_serial" to deviceSerialNumber,
                "app_version" to "3.9.0",
                "environment" to environment
            ) + additionalGlobalAttributes
            )
            // Initialize Datadog now if the backend is already installed.
            val currentBackend = backend
            // These are read back under the lock, so a concurrent initializeBackend cannot set up
            // Datadog with half-written state.
            val params = initParams
            val app    = applicationRef.get()
            if (currentBackend != null && params != null && app != null)
                runCatching { currentBackend.initializeDatadog(app, params, globalAttributes.get()) }

            // getLogger takes no lock, so calling it while holding one is fine. It picks up the
            // attributes merged just above.
            val logger = getLogger("LoggingManager")
            logger.logError("Logging initialized", null, emptyMap())
        }
    }

    /**
     * Merge-updates the global attribute store atomically.
     * New keys are added; keys that already exist are overwritten.
     * Safe to call at any time after [initialize].
     */
    fun addGlobalAttributes(attributes: Map<String, Any?>) {
        // getAndUpdate may rerun the lambda under contention, so it must stay free of side
        // effects. The plain map merge satisfies that.
        globalAttributes.getAndUpdate { current -> current + attributes }
    }

    /**
     * Returns an [ErrorLogger] scoped to the given [tag].
     *
     * Behavior:
     * - Backend installed       → returns a Datadog-backed [ErrorLogger].
     * - Datadog logger fails    → returns a [FallbackLogger].
     * - Backend not installed   → returns a [FallbackLogger].
     *
     * Args:
     * @param tag: Tag used to organize logs (e.g., "PaymentEngine" or "Networking").
     * @return An [ErrorLogger] instance.
     *
     * Notes:
     * - Always returns a logger; no exceptions on valid calls.
     */
    fun getLogger(tag: String): ErrorLogger {
        // backend and the attributes are read without the lock, as separate volatile and atomic
        // reads. A logger built here may miss an update that races with it.
        val currentBackend = backend
        val currentAttrs = globalAttributes.get()

        // A Datadog logger is built per call. It keeps currentAttrs fixed, unlike FallbackLogger,
        // which re-reads the globals each time.
        return if (currentBackend != null) {
            runCatching {
                DatadogLogger(
                    datadogLogger = Logger.Builder()
                        .setNetworkInfoEnabled(true)
                        .setLogcatLogsEnabled(true)
                        .setRemoteSampleRate(100f)
                        .setName(tag)
                        .build(),
                    globalAttributes = currentAttrs,
                )
            }.getOrElse {
                // Datadog logger could not be built — use the fallback
                FallbackLogger(tag, formatter = attributeFormatter)
            }
        } else {
            FallbackLogger(tag, formatter = attributeFormatter)
        }
    }

    /**
     * One formatter instance is shared by every FallbackLogger. It holds no state of its own.
     */
    private val attributeFormatter = AttributeFormatter()
    /**
     * This lock is shared with initializeBackend and guards backend, initParams and applicationRef
     * together. ReentrantLock lets the same thread enter it again.
     */
    internal val lock = ReentrantLock()
}
