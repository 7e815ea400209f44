// Stand-in for the logging service's SDK: written from part 003's calls; keeps its settings and sends nothing anywhere.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.privacy.TrackingConsent

/** Keeps what it was given; the stand-in sends nothing. */
object Datadog {
    @Volatile var context: Context? = null
        private set
    @Volatile var configuration: Configuration? = null
        private set
    @Volatile var trackingConsent: TrackingConsent? = null
        private set
    @Volatile var userId: String? = null
        private set
    @Volatile var userName: String? = null
        private set
    @Volatile var userExtraInfo: Map<String, Any?> = emptyMap()
        private set

    /**
     * Only stores its arguments; the real one starts the uploading SDK.
     */
    fun initialize(context: Context, configuration: Configuration, trackingConsent: TrackingConsent) {
        this.context = context
        this.configuration = configuration
        this.trackingConsent = trackingConsent
    }

    fun setUserInfo(id: String? = null, name: String? = null, extraInfo: Map<String, Any?> = emptyMap()) {
        userId = id
        userName = name
        userExtraInfo = extraInfo
    }
}
