package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Iterator;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

/**
 * The location manager's logger (logback-android, writing to Android's log) and its message markers.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    /**
     * new char[60] is 60 NUL chars, each replaced by '═'. The result is 60 double lines after the
     * corner, then a newline.
     */
    private static final String BOX_LINE = "\u2554" + new String(new char[60]).replace('\0', '\u2550') + "\n";

    public static String error(String message) {
        return "\u2716 " + message;
    }

    public static String warn(String message) {
        return "\u26a0 " + message;
    }

    public static String ok(String message) {
        return "\u2714 " + message;
    }

    /**
     * Opens a box with the given title; rows follow with {@link #boxRow(String)}.
     */
    public static String header(String title) {
        // A leading newline, a top line, the title row, then a second line. Rows added with boxRow
        // go below it.
        return "\n" + BOX_LINE + "\u2551 " + title + "\n" + BOX_LINE;
    }

    public static String boxRow(String row) {
        return "\u255f " + row + "\n";
    }

    /**
     * @param level 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose
     */
    public static void setLogLevel(int level) {
        // Out-of-range levels are clamped: -3 gives OFF and 9 gives TRACE. Only this logger's
        // level changes, not the root's.
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        ((ch.qos.logback.classic.Logger) logger).setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    /**
     * Sets how many days of rolled log files the configured rolling file appenders keep.
     */
    public static void setMaxHistory(int days) {
        // Only the root logger's appenders are scanned. If there is no rolling file appender with
        // a time-based policy, nothing changes.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        for (Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); ) {
            Appender<?> appender = it.next();
            if (appender instanceof RollingFileAppender) {
                RollingPolicy policy = ((RollingFileAppender<?>) appender).getRollingPolicy();
                if (policy instanceof TimeBasedRollingPolicy) {
                    // The policy is stopped around the change and started again, so the new
                    // history takes effect.
                    policy.stop();
                    ((TimeBasedRollingPolicy<?>) policy).setMaxHistory(days);
                    policy.start();
                }
            }
        }
    }
}
