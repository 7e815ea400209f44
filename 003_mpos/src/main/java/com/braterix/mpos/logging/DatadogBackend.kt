package com.braterix.mpos.logging

import android.app.Application
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.log.Logs
import com.datadog.android.log.LogsConfiguration
import com.datadog.android.privacy.TrackingConsent

class DatadogBackend {

    /**
     * Initializes the real Datadog SDK from [com.datadoghq:dd-sdk-android-logs].
     *
     * Returns true on success; false if the SDK throws.
     */
    fun initializeDatadog(
        appContext: Application,
        params: InitParams,
        globalAttributes: Map<String, Any?>,
    ): Boolean = runCatching {
        // Any throw in this block, including from Datadog.initialize, is caught by runCatching and
        // turned into false rather than propagated.
        val config = Configuration.Builder(
            clientToken = "<DATADOG_CLIENT_TOKEN>",
            env         = params.environment,
            variant     = "3.9.0",
            service     = params.serviceName
        )
            // Crash reporting: Datadog captures and reports JVM crashes when true.
            .setCrashReportsEnabled(params.crashReportingEnabled)
            .useSite(DatadogSite.US1)   // change to EU1, US3, etc. if needed
            .build()

        // Initialize the core SDK (required before any feature SDK)
        Datadog.initialize(
            appContext,
            config,
            TrackingConsent.GRANTED
        )

        // The device serial is used as the user id. globalAttributes is copied in as extra info as
        // it stood at this call; later additions do not update it.
        Datadog.setUserInfo(
            id         = params.deviceSerialNumber,
            name       = "Device ${params.deviceSerialNumber}",
            extraInfo  = globalAttributes
        )

        // Enable the log feature SDK
        Logs.enable(
            LogsConfiguration.Builder()
                .build()
        )
    }.isSuccess
}
