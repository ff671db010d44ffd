/*
 * Publishes the request figures of a Jetty StatisticsHandler as Prometheus metrics. The
 * constructor stores the handler and registers this object with the default registry, so every
 * scrape calls collect, which reads the handler's current values and builds eleven snapshots.
 * Times are converted from nanoseconds or milliseconds to seconds, and responses are split into
 * one labelled data point per status class. getPrometheusNames lists the same eleven names that
 * collect emits.
 */
package com.melnevo.service.framework.impl.handler;

import io.prometheus.metrics.model.registry.MultiCollector;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;

import java.util.List;

import org.eclipse.jetty.server.handler.StatisticsHandler;

/**
 * Publishes the request statistics of Jetty's {@link StatisticsHandler} as Prometheus metrics; registers itself with
 * the default Prometheus registry.
 */
/* package */ class JettyStatisticsCollector implements MultiCollector {

	/** Nanoseconds per second. */
	private static final double NANOS_PER_SECOND = 1e9;

	/**
	 * Supplies every value published; it is only read, never changed after construction.
	 */
	private final StatisticsHandler statisticsHandler;

	/** Constructor. */
	/* package */ JettyStatisticsCollector(StatisticsHandler statisticsHandler) {
		this.statisticsHandler = statisticsHandler;
		// The field is set first because once registered the registry may call back into this
		// object.
		PrometheusRegistry.defaultRegistry.register(this);
	}

	@Override
	public MetricSnapshots collect() {
		// Each getter is read separately, so the values may come from slightly different moments
		// rather than one consistent snapshot; for example 1,500,000,000 ns of maximum request
		// time becomes 1.5 seconds.
		return MetricSnapshots.of(
				counter("jetty_requests", "Number of requests", statisticsHandler.getRequestTotal()),
				gauge("jetty_requests_active", "Number of requests currently active",
						statisticsHandler.getRequestsActive()),
				gauge("jetty_requests_active_max", "Maximum number of requests that have been active at once",
						statisticsHandler.getRequestsActiveMax()),
				gauge("jetty_request_time_max_seconds", "Maximum time spent handling requests",
						statisticsHandler.getRequestTimeMax() / NANOS_PER_SECOND),
				counter("jetty_request_time_seconds", "Total time spent in all request handling",
						statisticsHandler.getRequestTimeTotal() / NANOS_PER_SECOND),
				counter("jetty_failures", "Number of requests that failed", statisticsHandler.getFailures()),
				counter("jetty_handling_failures", "Number of requests whose handling failed",
						statisticsHandler.getHandlingFailures()),
				responsesCounter(),
				counter("jetty_bytes_read", "Number of bytes read", statisticsHandler.getBytesRead()),
				counter("jetty_bytes_written", "Number of bytes written", statisticsHandler.getBytesWritten()),
				gauge("jetty_stats_seconds", "Time since the statistics were started",
						statisticsHandler.getStatisticsDuration().toMillis() / 1000.0));
	}

	@Override
	public List<String> getPrometheusNames() {
		// These names must match those built in collect one for one; adding or renaming a metric
		// means changing both places.
		return List.of("jetty_requests", "jetty_requests_active", "jetty_requests_active_max",
				"jetty_request_time_max_seconds", "jetty_request_time_seconds", "jetty_failures",
				"jetty_handling_failures", "jetty_responses", "jetty_bytes_read", "jetty_bytes_written",
				"jetty_stats_seconds");
	}

	/** Creates the counter of the responses by status class. */
	private MetricSnapshot responsesCounter() {
		CounterSnapshot.Builder builder = CounterSnapshot.builder().name("jetty_responses")
				.help("Number of responses by status code class");
		// The counts are ordered 1xx to 5xx so that the array index determines the label below.
		int[] counts = { statisticsHandler.getResponses1xx(), statisticsHandler.getResponses2xx(),
				statisticsHandler.getResponses3xx(), statisticsHandler.getResponses4xx(),
				statisticsHandler.getResponses5xx() };
		for (int i = 0; i < counts.length; i++) {
			// Index i becomes label (i + 1) + "xx": i = 0 gives "1xx" and i = 4 gives "5xx", all
			// under the single metric jetty_responses.
			builder.dataPoint(CounterSnapshot.CounterDataPointSnapshot.builder().value(counts[i])
					.labels(Labels.of("code", (i + 1) + "xx")).build());
		}
		return builder.build();
	}

	/**
	 * Builds a counter with one unlabelled data point; int and long counts widen to double here.
	 */
	private static MetricSnapshot counter(String name, String help, double value) {
		return CounterSnapshot.builder().name(name).help(help)
				.dataPoint(CounterSnapshot.CounterDataPointSnapshot.builder().value(value).build()).build();
	}

	private static MetricSnapshot gauge(String name, String help, double value) {
		return GaugeSnapshot.builder().name(name).help(help)
				.dataPoint(GaugeSnapshot.GaugeDataPointSnapshot.builder().value(value).build()).build();
	}
}
