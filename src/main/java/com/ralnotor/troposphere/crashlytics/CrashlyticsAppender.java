/*
 * Logback appender that passes each event's formatted message to Crashlytics.log, dropping level,
 * logger name and exceptions.
 */
package com.ralnotor.troposphere.crashlytics;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsAppender  extends UnsynchronizedAppenderBase<ILoggingEvent> {

	@Override
	protected void append(ILoggingEvent event) {
		Crashlytics.log(event.getFormattedMessage());
	}
}
