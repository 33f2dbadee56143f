/*
 * Adds a file appender to logback's root logger so every log event is also written to "app.log" in
 * the "logs" document folder. Calls after the first do nothing.
 */
package com.ralnotor.troposphere.logger;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.IOUtil;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/** Writes the app's log to a file in the "logs" document folder, which feedback and crash reports send. */
public final class LogUtil {
    private static final String APPENDER = "file";

    private LogUtil() {
    }

    public static synchronized void addFileLogger() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // The appender is looked up by name, so repeated calls add it once, and synchronized stops
        // two threads from both passing this check.
        if (root.getAppender(APPENDER) != null) {
            return;
        }
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger: %msg%n");
        encoder.start();
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(context);
        appender.setName(APPENDER);
        appender.setFile(new File(IOUtil.getDocumentDir(BaseApp.getInstance(), "logs"), "app.log").getPath());
        appender.setEncoder(encoder);
        // The encoder must be started before the appender that uses it is started and attached.
        appender.start();
        root.addAppender(appender);
    }
}
