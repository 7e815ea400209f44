// Stand-in for the logging service's SDK: written from part 003's calls; keeps its settings and sends nothing anywhere.
package com.datadog.android.log

/** Loggers write their entries only once the logs feature is enabled. */
object Logs {
    @Volatile var configuration: LogsConfiguration? = null
        private set

    fun enable(logsConfiguration: LogsConfiguration) {
        configuration = logsConfiguration
    }
}
