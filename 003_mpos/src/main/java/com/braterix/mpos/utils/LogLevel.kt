package com.braterix.mpos.utils

/**
 * Severity MposLogger passes to its dispatch.
 */
enum class LogLevel { DEBUG, INFO, WARNING, ERROR }
