package com.braterix.mpos.logging

import kotlin.concurrent.withLock

// Installs the Datadog backend and initializes it if LoggingManager already has its parameters.
fun initializeBackend() {
    val newBackend = DatadogBackend()
    // Runs under the same lock as initialize(), so whichever of the two runs second sees both the
    // backend and the params and does the Datadog setup.
    LoggingManager.lock.withLock {
        LoggingManager.backend = newBackend
        val params = LoggingManager.initParams
        val app = LoggingManager.applicationRef.get()
        if (params != null && app != null) {
            // A throw here is swallowed, so installing the backend never fails because of the SDK.
            runCatching { newBackend.initializeDatadog(app, params, LoggingManager.globalAttributes.get()) }
        }
    }
}
