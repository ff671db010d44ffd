package com.melnevo.service.testimpact.prioritization;

import org.jspecify.annotations.Nullable;

/**
 * A test to rank: its test execution path, partition, duration (if known) and how many methods it executes that no
 * test ranked before it executes.
 *
 * @param uniformPath the test execution path
 * @param partition the partition
 * @param durationInMs the duration in milliseconds ({@code null}: unknown)
 * @param additionallyCoveredMethods the number of methods it executes additionally
 */
public record PrioritizableTest(String uniformPath, String partition, @Nullable Long durationInMs,
		int additionallyCoveredMethods) {

	/** Returns the test execution path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the duration in milliseconds, or the default if it is unknown. */
	public long getDurationInMs(long defaultDuration) {
		// Only a null duration is replaced by the default; a known duration of 0 is returned as 0.
		return durationInMs == null ? defaultDuration : durationInMs;
	}
}
