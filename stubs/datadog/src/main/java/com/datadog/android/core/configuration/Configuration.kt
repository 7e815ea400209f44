// Stand-in for the logging service's SDK: written from part 003's calls; keeps its settings and sends nothing anywhere.
package com.datadog.android.core.configuration

import com.datadog.android.DatadogSite

class Configuration(
    val clientToken: String,
    val env: String,
    val variant: String,
    val service: String?,
    val crashReportsEnabled: Boolean,
    val site: DatadogSite,
) {
    class Builder(
        private val clientToken: String,
        private val env: String,
        private val variant: String,
        private val service: String? = null,
    ) {
        private var crashReportsEnabled = true
        private var site = DatadogSite.US1

        fun setCrashReportsEnabled(enabled: Boolean) = apply { crashReportsEnabled = enabled }
        fun useSite(site: DatadogSite) = apply { this.site = site }
        fun build() = Configuration(clientToken, env, variant, service, crashReportsEnabled, site)
    }
}
