/*
 * Filters log output through a single static level that setDebugLevel changes for all callers;
 * each method checks the level before writing to the Android log.
 */
package com.pax.usbhost;

import android.util.Log;

public class UsbHostLog {

    /**
     * The order is not a ranking: each method lists its accepted levels. LEVEL_E shows only
     * errors, LEVEL_W adds warnings, LEVEL_ALL adds debug, and LEVEL_NONE shows nothing.
     */
    public enum ELogLevel {
        LEVEL_NONE,
        LEVEL_ALL,
        LEVEL_W,
        LEVEL_E
    }

    private static ELogLevel level = ELogLevel.LEVEL_W;

    public static void setDebugLevel(ELogLevel level) {
        UsbHostLog.level = level;
    }

    static void logDebug(String tag, String msg) {
        if (level == ELogLevel.LEVEL_ALL) {
            Log.d(tag, msg);
        }
    }

    static void logWarn(String tag, String msg) {
        if (level == ELogLevel.LEVEL_W || level == ELogLevel.LEVEL_ALL) {
            Log.w(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        if (level == ELogLevel.LEVEL_E || level == ELogLevel.LEVEL_W || level == ELogLevel.LEVEL_ALL) {
            Log.e(tag, msg);
        }
    }
	
}
