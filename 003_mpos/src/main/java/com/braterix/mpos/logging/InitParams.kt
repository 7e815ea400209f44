package com.braterix.mpos.logging

/**
 * toString prints the fixed placeholder token and app version next to the real fields, so none of
 * the Datadog configuration is read from here.
 */
data class InitParams(
    val environment: String,
    val serviceName: String,
    val deviceSerialNumber: String,
    val rumApplicationId: String?,
    val crashReportingEnabled: Boolean,
) {
    // Client token and app version are fixed values and are reported alongside the fields.
    override fun toString(): String =
        "InitParams(clientToken=<DATADOG_CLIENT_TOKEN>, environment=$environment, serviceName=$serviceName, " +
            "appVersion=3.9.0, deviceSerialNumber=$deviceSerialNumber, rumApplicationId=$rumApplicationId, " +
            "crashReportingEnabled=$crashReportingEnabled)"
}
