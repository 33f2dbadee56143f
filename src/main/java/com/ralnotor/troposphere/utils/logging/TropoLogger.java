/*
 * Gives the app static log calls over slf4j. Each call fetches the logger named by its tag and
 * logs at the call's level. The text is passed through String.format only when arguments are
 * given. addAppender builds a logback appender by reflection and attaches it to a named logger
 * while the app runs.
 */
package com.ralnotor.troposphere.utils.logging;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.Appender;

/**
 * The app's log, over slf4j and logback-android: one logger per tag, messages formatted as
 * String.format does.
 */
public final class TropoLogger {
    private TropoLogger() {
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as it is, so e(tag, "100%") logs "100%" instead of
        // being parsed as a format.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void v(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).trace(format(format, args));
    }

    /**
     * This overload never formats, so the message goes to slf4j exactly as given.
     */
    public static void d(String tag, String message) {
        LoggerFactory.getLogger(tag).debug(message);
    }

    public static void d(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).debug(format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).error(format(format, args));
    }

    /**
     * The throwable is passed to slf4j apart from the message, so its stack trace is logged with
     * it.
     */
    public static void e(String tag, Throwable e, String format, Object... args) {
        LoggerFactory.getLogger(tag).error(format(format, args), e);
    }

    /**
     * Adds an appender of the given class to a logger. The name is "&lt;logger&gt;.&lt;appender&gt;",
     * e.g. "ROOT.crash" for an appender named crash on the root logger.
     */
    @SuppressWarnings("unchecked")
    public static void addAppender(String name, String className) {
        // The split is at the last dot, so logger names may contain dots: "com.app.net.file" gives
        // logger "com.app.net" and appender "file". A name with no dot makes substring throw
        // StringIndexOutOfBoundsException, which the catch below does not cover.
        int dot = name.lastIndexOf('.');
        String loggerName = name.substring(0, dot);
        try {
            // The cast holds only while logback is the slf4j binding in use.
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            Appender<ch.qos.logback.classic.spi.ILoggingEvent> appender =
                    (Appender<ch.qos.logback.classic.spi.ILoggingEvent>) Class.forName(className).getDeclaredConstructor().newInstance();
            // Context and name are set before start, so the appender starts already configured.
            appender.setContext(context);
            appender.setName(name.substring(dot + 1));
            appender.start();
            // "ROOT" picks the root logger; logback makes any other named logger if it does not
            // exist yet.
            context.getLogger(Logger.ROOT_LOGGER_NAME.equals(loggerName) ? Logger.ROOT_LOGGER_NAME : loggerName).addAppender(appender);
        } catch (ReflectiveOperationException e) {
            // This goes straight to android.util.Log, not through this logger.
            Log.e("TropoLogger", "cannot add appender " + className, e);
        }
    }
}
