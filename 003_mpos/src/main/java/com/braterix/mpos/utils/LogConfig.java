/*
 * Holds process-wide logging state in static fields: a registry reference, a mutable settings map
 * that keeps insertion order, and a replaceable ErrorLogger set and read through the accessors.
 */
package com.braterix.mpos.utils;

import com.braterix.mpos.logging.ErrorLogger;

import java.util.LinkedHashMap;

public abstract class LogConfig {

    public static final MposLogger registry = MposLogger.INSTANCE;
    public static final LinkedHashMap<String, Object> settings = new LinkedHashMap<>();
    /**
     * Volatile so a logger set on one thread is seen by getLogger on others; it is null until
     * setLogger runs.
     */
    public static volatile ErrorLogger logger;

    public static final boolean debugEnabled;

    static {
        debugEnabled = true;
    }

    public static final LinkedHashMap<String, Object> getSettings() {
        return settings;
    }

    public static final void setLogger(ErrorLogger errorLogger) {
        logger = errorLogger;
    }

    public static final ErrorLogger getLogger() {
        return logger;
    }
}
