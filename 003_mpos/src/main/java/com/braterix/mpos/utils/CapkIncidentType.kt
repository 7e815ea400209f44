package com.braterix.mpos.utils

/**
 * Kind of CAPK problem reported through MposLogger.logCapkIncident.
 */
enum class CapkIncidentType(private val text: String) {
    MISSING("CAPK missing"),
    EXPIRED_UPDATE("CAPK expired"),
    EXPIRED_NO_UPDATE("CAPK invalid"),
    VALIDATION_FAILED("CAPK validation failed"),
    LOAD_FAILED("CAPK load failed");

    fun description(): String = text
}
