/*
 * Routes tagged messages from static calls into one java.util.logging logger named com.zalvotor.
 * Each public method passes a fixed level to log: d uses FINE, i INFO, w WARNING and e SEVERE. log
 * writes the text as "tag: msg".
 */
package com.zalvotor.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static, tag-based logging over java.util.logging; debug lines are logged at FINE, so they cost
 * little unless that level is switched on.
 */
public final class Log {

    private static final Logger LOGGER = Logger.getLogger("com.zalvotor");

    private Log() {
    }

    public static void d(String tag, String msg) {
        log(Level.FINE, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Level.WARNING, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable e) {
        log(Level.WARNING, tag, msg, e);
    }

    public static void e(String tag, String msg) {
        log(Level.SEVERE, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable e) {
        log(Level.SEVERE, tag, msg, e);
    }

    private static void log(Level level, String tag, String msg, Throwable e) {
        // Checking isLoggable first skips building the concatenated string when the level is off,
        // for example every d call while FINE is disabled.
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, tag + ": " + msg, e);
        }
    }
}
