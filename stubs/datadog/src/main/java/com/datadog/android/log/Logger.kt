// Stand-in for the logging service's SDK: written from part 003's calls; keeps its settings and sends nothing anywhere.
package com.datadog.android.log

import android.util.Log

/**
 * Writes each entry at its own level to Android's log, tagged with [name]: the message, the attributes and the
 * throwable; only when logcat output is enabled and [Logs.enable] was called.
 */
class Logger private constructor(
    val name: String,
    val networkInfoEnabled: Boolean,
    val logcatLogsEnabled: Boolean,
    val remoteSampleRate: Float,
) {
    fun d(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        if (enabled()) Log.d(name, text(message, attributes), throwable)
    }

    fun i(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        if (enabled()) Log.i(name, text(message, attributes), throwable)
    }

    fun w(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        if (enabled()) Log.w(name, text(message, attributes), throwable)
    }

    fun e(message: String, throwable: Throwable? = null, attributes: Map<String, Any?> = emptyMap()) {
        if (enabled()) Log.e(name, text(message, attributes), throwable)
    }

    private fun enabled() = logcatLogsEnabled && Logs.configuration != null

    private fun text(message: String, attributes: Map<String, Any?>) =
        if (attributes.isEmpty()) message else "$message $attributes"

    class Builder {
        private var name = "Logger"
        private var networkInfoEnabled = false
        private var logcatLogsEnabled = false
        /**
         * Only stored here; the real logger uses this rate to sample the entries it sends
         * remotely.
         */
        private var remoteSampleRate = 100f

        fun setName(name: String) = apply { this.name = name }
        fun setNetworkInfoEnabled(enabled: Boolean) = apply { networkInfoEnabled = enabled }
        fun setLogcatLogsEnabled(enabled: Boolean) = apply { logcatLogsEnabled = enabled }
        fun setRemoteSampleRate(sampleRate: Float) = apply { remoteSampleRate = sampleRate }
        fun build() = Logger(name, networkInfoEnabled, logcatLogsEnabled, remoteSampleRate)
    }
}
