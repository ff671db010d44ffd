package com.melnevo.core.config;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** The Java system properties ({@code -Dname=value}) that configure the server, each read when asked for. */
public final class MelnevoSystemProperties {

	/** Id of the HubSpot portal whose chat the UI embeds; the chat is off without it. */
	public static final SystemProperty<Optional<String>> HUBSPOT_CHAT_PORTAL_ID = new SystemProperty<>(
			"com.melnevo.hubspot-chat-portal-id", Optional::ofNullable);

	/**
	 * Per remote resource, how long no further job accessing it is handed out after one was: a comma-separated list of
	 * {@code resource=milliseconds}.
	 */
	public static final SystemProperty<Map<RateLimitableResource, Duration>> PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE = new SystemProperty<>(
			"com.melnevo.pre-emptive-rate-limiting-delay-millis-per-resource", MelnevoSystemProperties::parseDelays);

	/** The delay (in milliseconds) of pre-emptive rate limiting for resources without one of their own; 0 by default. */
	public static final SystemProperty<Duration> PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_DEFAULT = new SystemProperty<>(
			"com.melnevo.pre-emptive-rate-limiting-delay-millis",
			value -> Duration.ofMillis(value == null ? 0 : Long.parseLong(value.trim())));

	/** The number of worker threads that run analysis jobs (besides the one for privileged jobs); 2 by default. */
	public static final SystemProperty<Integer> WORKER_THREAD_COUNT = new SystemProperty<>("com.melnevo.worker-threads",
			value -> value == null ? 2 : Integer.parseInt(value.trim()));

	/** The longest time (in milliseconds) an idle worker thread sleeps before it looks for jobs again; 1000 by default. */
	public static final SystemProperty<Duration> WORKER_MAX_SLEEP_MILLIS = new SystemProperty<>(
			"com.melnevo.worker-max-sleep-millis",
			value -> Duration.ofMillis(value == null ? 1000 : Long.parseLong(value.trim())));

	/** The number of threads that collect project metrics for Prometheus when idle; 2 by default. */
	public static final SystemProperty<Integer> PROMETHEUS_PARALLELISM_CORE_POOL_SIZE = new SystemProperty<>(
			"com.melnevo.prometheus.parallelism.core-pool-size", value -> value == null ? 2 : Integer.parseInt(value.trim()));

	/** The largest number of threads that collect project metrics for Prometheus; 4 by default. */
	public static final SystemProperty<Integer> PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE = new SystemProperty<>(
			"com.melnevo.prometheus.parallelism.maximum-pool-size",
			value -> value == null ? 4 : Integer.parseInt(value.trim()));

	/** The number of findings the remote finding id tracking looks up per request; 500 by default. */
	public static final SystemProperty<Integer> FINDING_TRACKING_BATCH_SIZE = new SystemProperty<>(
			"com.melnevo.finding-tracking-batch-size", value -> value == null ? 500 : Integer.parseInt(value.trim()));

	/**
	 * How long (in seconds) a remote instance may be unreachable, e.g. while it restarts, before remote finding id
	 * tracking gives up on it; 300 by default.
	 */
	public static final SystemProperty<Duration> REMOTE_TRACKING_EXPECTED_DOWNTIME = new SystemProperty<>(
			"com.melnevo.remote-tracking-expected-downtime-seconds",
			value -> Duration.ofSeconds(value == null ? 300 : Long.parseLong(value.trim())));

	/**
	 * This class only holds constants and is never instantiated.
	 */
	private MelnevoSystemProperties() {
		// constants only
	}

	/** Parses a comma-separated list of {@code resource=milliseconds}. */
	private static Map<RateLimitableResource, Duration> parseDelays(String value) {
		// An unset or blank property gives an empty map, so every resource falls back to the
		// default delay.
		Map<RateLimitableResource, Duration> delays = new HashMap<>();
		if (value == null || value.isBlank()) {
			return delays;
		}
		// For example, "a=100, b=250" gives a=100 ms and b=250 ms. String.split drops trailing
		// empty strings, so a trailing comma is accepted, but an empty entry in the middle fails
		// below.
		for (String entry : value.split(",")) {
			// The limit of 2 keeps any further '=' in the number part, where parsing then fails.
			String[] parts = entry.split("=", 2);
			if (parts.length != 2) {
				throw new IllegalArgumentException("Expected resource=milliseconds but got '" + entry + "'");
			}
			// A non-numeric delay throws NumberFormatException. If a resource is repeated, its
			// last entry wins.
			delays.put(new RateLimitableResource(parts[0].trim()), Duration.ofMillis(Long.parseLong(parts[1].trim())));
		}
		return delays;
	}

	/**
	 * A system property with the conversion of its text (which is {@code null} if the property is not set) into its
	 * value.
	 */
	public record SystemProperty<T>(String name, Function<String, T> converter) {

		/** Returns the current value of the property. */
		public T getValue() {
			// The property is read on every call, so a change at runtime shows on the next read. A
			// malformed value fails on every read, not at startup.
			return converter.apply(System.getProperty(name));
		}
	}
}
