package com.melnevo.logging.google;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.status.StatusLogger;
import org.conqat.engine.commons.util.JsonUtils;

/**
 * Collects log events and sends them in batches to Google Cloud Logging from a background thread.
 */
public class GoogleCloudLogSender implements AutoCloseable {

	private static final Logger LOGGER = StatusLogger.getLogger();

	private final int maxBatchSize;
	private final long maxInterval;
	private final long minInterval;
	/**
	 * Shared between logging threads and the flushing thread. Flush locks on this list to copy and
	 * clear it as one step.
	 */
	private final List<LogEvent> batchedEvents = Collections.synchronizedList(new ArrayList<>());
	private final AtomicLong lastTimeFlushed;
	private final LogFlushingThread logFlushingThread;

	public GoogleCloudLogSender(int maxBatchSize, long maxInterval, long minInterval) throws ServiceCallException, IOException {
		this.maxBatchSize = maxBatchSize;
		this.maxInterval = maxInterval;
		this.minInterval = minInterval;
		// Starting at construction time means an early flush cannot be triggered until minInterval
		// has passed after startup.
		this.lastTimeFlushed = new AtomicLong(System.currentTimeMillis());
		this.logFlushingThread = new LogFlushingThread();
		// Daemon, so the thread never keeps the JVM alive; events queued at exit may be lost if
		// close is not called.
		logFlushingThread.setDaemon(true);
		logFlushingThread.start();
	}

	public void send(LogEvent event) {
		batchedEvents.add(event.toImmutable());
		// Waking only cuts short the wait in run; the flush itself still runs on the background
		// thread. With the defaults, ten queued events and more than one second since the last
		// flush wake it early.
		if (batchedEvents.size() >= maxBatchSize && System.currentTimeMillis() > lastTimeFlushed.get() + minInterval) {
			logFlushingThread.wakeUp();
		}
	}

	/** Stops the flushing thread and waits until it has written the final batch. */
	@Override
	public void close() {
		logFlushingThread.close();
		try {
			logFlushingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private class LogFlushingThread extends Thread implements AutoCloseable {

		private final MonitoredResourceKubernetesContainer resource;
		private final GoogleCredentials credentials;
		private String accessToken;
		private IGoogleCloudLoggingRestClient googleCloudLoggingRestClient;
		private volatile boolean running = true;
		/** The lock on which the thread waits between flushes, so that no wake-up interrupts a write. */
		private final Object wakeUpLock = new Object();

		/**
		 * Loads the resource labels and an initial token up front, so a missing environment fails
		 * appender creation instead of every later flush.
		 */
		public LogFlushingThread() throws IOException, ServiceCallException {
			super("Google Cloud Log Sender");
			this.resource = GoogleCloudMonitoredResourceLoader.loadKubernetesContainer();
			this.credentials = GoogleCredentials.getApplicationDefault();
			credentials.refreshIfExpired();
			accessToken = credentials.getAccessToken().getTokenValue();
			googleCloudLoggingRestClient = getGoogleCloudLoggingRestClient(accessToken);
		}

		@Override
		public void run() {
			while (running) {
				// A wake-up from send or close only ends this wait early; the loop then flushes and
				// re-checks running.
				synchronized (wakeUpLock) {
					try {
						if (running) {
							wakeUpLock.wait(maxInterval);
						}
					} catch (InterruptedException e) {
						// Ignore interruption
					}
				}
				flush();
			}
			// Make sure to write once more before shutting down thread to not lose events
			flush();
		}

		/** Flushes all pending log events to Google. */
		private void flush() {
			ArrayList<LogEvent> eventsToFlush;
			// Copying and clearing under the list's own lock means no event added during the copy
			// is dropped or sent twice.
			synchronized (batchedEvents) {
				if (batchedEvents.isEmpty()) {
					return;
				}
				eventsToFlush = new ArrayList<>(batchedEvents);
				batchedEvents.clear();
			}
			String logName = "projects/" + resource.getLabels().getProjectId() + "/logs/melnevo-log";
			List<IGoogleCloudLoggingRestClient.LogEntry> logEntries = new ArrayList<>();
			for (LogEvent event : eventsToFlush) {
				logEntries.add(new IGoogleCloudLoggingRestClient.LogEntry(logName, resource, convertLogLevelToCloudLoggingSeverity(event.getLevel()), event, new IGoogleCloudLoggingRestClient.StructuredJsonPayload(event)));
			}
			IGoogleCloudLoggingRestClient.LoggingApiRequestBody logData = new IGoogleCloudLoggingRestClient.LoggingApiRequestBody(logEntries);
			// A failed write is logged and the batch is discarded; events are not re-queued.
			try {
				credentials.refreshIfExpired();
				String refreshedAccessToken = credentials.getAccessToken().getTokenValue();
				// The REST client has the token baked in, so it is rebuilt only when the
				// credentials produce a new token.
				if (!refreshedAccessToken.equals(accessToken)) {
					accessToken = refreshedAccessToken;
					googleCloudLoggingRestClient = getGoogleCloudLoggingRestClient(accessToken);
				}
				googleCloudLoggingRestClient.write(logData);
			} catch (Exception e) {
				LOGGER.error("Could not send logs to GCP: " + e.getMessage(), e);
			}
			// Set even after a failed write, so failures are also throttled by minInterval.
			lastTimeFlushed.set(System.currentTimeMillis());
		}

		/** Ends the wait between flushes early. */
		private void wakeUp() {
			synchronized (wakeUpLock) {
				wakeUpLock.notifyAll();
			}
		}

		/** Close the flushing thread. The final log batch will still be written to Google. */
		@Override
		public void close() {
			running = false;
			wakeUp();
		}

		private static IGoogleCloudLoggingRestClient getGoogleCloudLoggingRestClient(String accessToken) {
			return Retrofit.builder(System.getProperty("com.melnevo.google.logging-api-url", IGoogleCloudLoggingRestClient.LOGGING_API_BASE_URL))
					.withBearerAuthentication(accessToken)
					.withInteractionLogger(LOGGER)
					.withObjectMapper(JsonUtils.defaultObjectMapperBuilder().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).build())
					.create(IGoogleCloudLoggingRestClient.class);
		}

		private static int convertLogLevelToCloudLoggingSeverity(Level level) {
			int severity;
			// Maps Log4j's standard intLevel values to Cloud Logging's numeric severities, e.g.
			// ERROR (200) becomes 500. TRACE, ALL and custom levels fall through to 0.
			switch (level.intLevel()) {
				case 100:
					severity = 600; // Log4j FATAL
					break;
				case 200:
					severity = 500; // Log4j ERROR
					break;
				case 300:
					severity = 400; // Log4j WARN
					break;
				case 400:
					severity = 200; // Log4j INFO
					break;
				case 500:
					severity = 100; // Log4j DEBUG
					break;
				default:
					severity = 0; // Cloud logging DEFAULT
					break;
			}
			return severity;
		}
	}

}
