/*
 * Declares a logging contract in which each call takes a title, a throwable and a map of extra
 * fields, at error, warning, info or debug level.
 */
package com.braterix.mpos.logging;

import java.util.HashMap;
import java.util.Map;

public interface ErrorLogger {
    public void logError(String title, Throwable throwable, HashMap<String, Object> extras);
    /**
     * Error logging alone has this overload that accepts any Map rather than only HashMap.
     */
    public void logError(String title, Throwable throwable, Map<String, Object> extras);
    public void logWarning(String title,Throwable throwable, HashMap<String, Object> extras);
    public void logInfo(String title,Throwable throwable, HashMap<String, Object> extras);
    public void logDebug(String title,Throwable throwable, HashMap<String, Object> extras);
}
