package com.melnevo.index.tracking;

import java.time.Duration;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;

import org.conqat.engine.persistence.store.StorageException;

/**
 * The circuit breaker of the remote finding id tracking of a project, kept in its {@link RemoteTrackingStateIndex}.
 * Once open (the remote instance stayed unreachable for the {@link #EXPECTED_REMOTE_DOWNTIME}), the remote is not
 * asked again until a re-analysis of the project resets it.
 */
class RemoteTrackingCircuitBreaker {

	/** How long the lookup client retries a remote instance that cannot be reached before the breaker opens. */
	static final Duration EXPECTED_REMOTE_DOWNTIME = MelnevoSystemProperties.REMOTE_TRACKING_EXPECTED_DOWNTIME
			.getValue();

	/**
	 * The state lives in the index, so every breaker on the same index sees the same open or
	 * closed state.
	 */
	private final RemoteTrackingStateIndex stateIndex;

	/** Constructor. */
	RemoteTrackingCircuitBreaker(RemoteTrackingStateIndex stateIndex) {
		this.stateIndex = stateIndex;
	}

	/** Returns whether the breaker is open. */
	boolean isOpen() throws StorageException {
		// Open exactly while a timestamp is stored; the timestamp's value is not compared to
		// anything here.
		return stateIndex.getBreakerOpenedTimestamp().isPresent();
	}

	/** Opens the breaker at the time (milliseconds since 1970); returns whether this call opened it. */
	boolean markOpen(long timestamp) throws StorageException {
		// A second call keeps the first opening time.
		if (isOpen()) {
			return false;
		}
		stateIndex.setBreakerOpenedTimestamp(timestamp);
		return true;
	}

	/** Closes the breaker. */
	void reset() throws StorageException {
		// Storing null removes the timestamp, so isOpen returns false afterwards.
		stateIndex.setBreakerOpenedTimestamp(null);
	}
}
