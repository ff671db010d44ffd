package org.conqat.engine.sourcecode.coverage;

/**
 * A unit of test execution (a test, or several run together) with its duration.
 *
 * @param durationSeconds the duration in seconds, {@code null} if unknown
 */
public record ExecutionUnit(Double durationSeconds) {

	/** Returns the duration in seconds, {@code null} if unknown. */
	public Double getDurationSeconds() {
		// Returns the boxed value, so callers must check for null before unboxing.
		return durationSeconds;
	}
}
