package com.melnevo.service.framework.impl.logging;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.conqat.engine.core.logging.ELogLevel;
import org.conqat.engine.core.logging.LoggingEventTransport;

/**
 * Records the Log4j events of the request during which it was created: the events whose thread context carries the
 * request's id (see {@link ServiceLoggingRequestFilter}). An appender on the root logger hands the events over; it
 * is installed on first use and again whenever Log4j is reconfigured.
 */
public class RecordingLoggerWrapper implements IRecordingLoggerWrapper {

	/** The recorders by request id; a recorder is dropped once its request no longer holds it. */
	private static final Cache<String, RecordingLoggerWrapper> RECORDERS = Caffeine.newBuilder().weakValues()
			.build();

	static {
		if (LogManager.getContext(false) instanceof LoggerContext loggerContext) {
			installAppender(loggerContext.getConfiguration());
			loggerContext.addPropertyChangeListener(event -> {
				if (LoggerContext.PROPERTY_CONFIG.equals(event.getPropertyName())
						&& event.getNewValue() instanceof Configuration configuration) {
					installAppender(configuration);
				}
			});
		}
	}

	/** The recorded events. */
	private final List<LogEvent> events = new ArrayList<>();

	/** Constructor; records the events of the request whose id is in the current thread context. */
	public RecordingLoggerWrapper() {
		String requestId = ThreadContext.get(ServiceLoggingRequestFilter.THREAD_CONTEXT_REQUEST_UUID_FIELD);
		if (requestId != null) {
			RECORDERS.put(requestId, this);
		}
	}

	private static void installAppender(Configuration configuration) {
		// updating the loggers reports the configuration again, which then holds the appender already
		if (configuration.getAppender(RecordingAppender.class.getSimpleName()) != null) {
			return;
		}
		RecordingAppender appender = new RecordingAppender();
		appender.start();
		configuration.addAppender(appender);
		configuration.getRootLogger().addAppender(appender, null, null);
		if (LogManager.getContext(false) instanceof LoggerContext loggerContext) {
			loggerContext.updateLoggers(configuration);
		}
	}

	private synchronized void record(LogEvent event) {
		events.add(event.toImmutable());
	}

	@Override
	public synchronized List<LogEvent> getLog4jMessages() {
		return new ArrayList<>(events);
	}

	@Override
	public synchronized List<LoggingEventTransport> getMessages() {
		return events.stream().map(LoggingEventTransport::new).toList();
	}

	@Override
	public synchronized int getMessageCount(ELogLevel level) {
		return (int) events.stream().filter(event -> event.getLevel().equals(level.getLog4JLevel())).count();
	}

	/** Hands the events of requests to their recorders. */
	private static class RecordingAppender extends AbstractAppender {

		private RecordingAppender() {
			super(RecordingAppender.class.getSimpleName(), null, null, true, Property.EMPTY_ARRAY);
		}

		@Override
		public void append(LogEvent event) {
			String requestId = event.getContextData()
					.getValue(ServiceLoggingRequestFilter.THREAD_CONTEXT_REQUEST_UUID_FIELD);
			if (requestId == null) {
				return;
			}
			RecordingLoggerWrapper recorder = RECORDERS.getIfPresent(requestId);
			if (recorder != null) {
				recorder.record(event);
			}
		}
	}
}
