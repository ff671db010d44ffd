/*
 * Plugs into Log4j as the "GoogleCloudLog" appender and hands each event to a
 * GoogleCloudLogSender, which queues events and writes them in batches to Cloud Logging on its own
 * daemon thread. Log4j calls createAppender with the configured attributes. Building the sender
 * loads the Kubernetes resource labels and the credentials, so setup failures show up there and
 * the factory returns null. append only queues the event, and stop closes the sender before it
 * marks the appender stopped.
 */
package com.melnevo.logging.google;

import com.melnevo.commons.service.client.ServiceCallException;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A Melnevo-specific Log4j Google Cloud Logging appender in charge of forwarding our internal logs of interest (high
 * level progress and errors) to our external monitoring provider.
 */
@Plugin(name = "GoogleCloudLog", category = "Core", elementType = "appender", printObject = true)
public class GoogleCloudLogAppender extends AbstractAppender {


	/** The name for the appender. */
	private static final String GOOGLE_CLOUD_PLATFORM_LOG_APPENDER_NAME = "GoogleCloudLogAppender";

	/**
	 * Longest wait in milliseconds between flushes when no early wake-up comes.
	 */
	private static final long MAX_BATCH_INTERVAL = 10000;
	/**
	 * Milliseconds that must pass after the last flush before a full batch may wake the flushing
	 * thread early.
	 */
	private static final long MIN_BATCH_INTERVAL = 1000;
	/**
	 * Number of queued events at which send may wake the flushing thread before maxInterval has
	 * passed.
	 */
	private static final int MAX_BATCH_SIZE = 10;

	private final GoogleCloudLogSender sender;

	private GoogleCloudLogAppender(String name, Filter filter, Layout<? extends Serializable> layout,
								   boolean ignoreExceptions, int maxBatchSize, long maxInterval, long minInterval)
			throws IOException, ServiceCallException {
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
		// The sender's constructor starts its thread and fetches metadata and credentials, so it
		// throws if the environment variables or the metadata server are unavailable.
		this.sender = new GoogleCloudLogSender(maxBatchSize, maxInterval, minInterval);
	}

	@PluginFactory
	public static GoogleCloudLogAppender createAppender(@PluginAttribute("name") String name,
														@PluginElement("Filters") Filter filter,
														@PluginElement("Layout") Layout<?> layout,
														@PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
														@PluginAttribute(value = "maxBatchSize", defaultInt = MAX_BATCH_SIZE) int maxBatchSize,
														@PluginAttribute(value = "maxInterval", defaultLong = MAX_BATCH_INTERVAL) long maxInterval,
														@PluginAttribute(value = "minInterval", defaultLong = MIN_BATCH_INTERVAL) long minInterval) {
		// Without a name no appender is built, and Log4j receives null instead.
		if (name == null) {
			LOGGER.error("No name provided for GoogleCloudLogAppender");
			return null;
		}
		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		try {
			return new GoogleCloudLogAppender(name, filter, layout, ignoreExceptions, maxBatchSize, maxInterval, minInterval);
		} catch (IOException | ServiceCallException exception) {
			LOGGER.error("Could not create GoogleCloudLogAppender.", exception);
			return null;
		}
	}

	@Override
	public void append(LogEvent event) {
		// Stores an immutable copy of the event and returns at once; the network write happens
		// later on the sender's thread.
		sender.send(event);
	}

	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		this.setStopping();
		sender.close();
		// Passing false keeps super.stop from changing the lifecycle state, because this method
		// sets stopping and stopped around the close itself.
		super.stop(timeout, timeUnit, false);
		this.setStopped();
		// Always reports success; close waits until the flushing thread has written the final
		// batch.
		return true;
	}
}
