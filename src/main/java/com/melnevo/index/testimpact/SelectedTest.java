package com.melnevo.index.testimpact;

import java.io.Serializable;

import org.conqat.engine.persistence.index.PartitionAndPath;

/**
 * A test of a test selection: its test execution path, partition and duration, its rank in the selection (1-based, 0
 * if not ranked), the duration of the selection up to and including it and how many methods (and risk methods) it
 * executes that no test ranked before it executes.
 *
 * @param uniformPath the test execution path
 * @param partition the partition it ran in ({@code null} if unknown)
 * @param durationInMs its duration in milliseconds
 * @param rank its rank
 * @param cumulativeDurationInMs the duration of the selection up to and including it
 * @param additionallyCoveredMethods the number of methods it executes additionally
 * @param additionallyCoveredRiskMethods the number of risk methods it executes additionally
 */
public record SelectedTest(String uniformPath, String partition, long durationInMs, int rank,
		long cumulativeDurationInMs, int additionallyCoveredMethods, int additionallyCoveredRiskMethods)
		implements Serializable {

	/** Returns the test, not ranked. */
	public static SelectedTest withoutRanking(String uniformPath, String partition, Long durationInMs) {
		// An unknown duration becomes 0. Rank 0 marks the test as not ranked, and cumulative
		// duration and coverage counts start at 0.
		return new SelectedTest(uniformPath, partition, durationInMs == null ? 0 : durationInMs, 0, 0, 0, 0);
	}

	/** Returns the test with the number of methods it executes additionally. */
	public static SelectedTest withAdditionallyCoveredMethods(SelectedTest test, int additionallyCoveredMethods) {
		// The number of risk methods is kept from the given test.
		return withCoverage(test, additionallyCoveredMethods, test.additionallyCoveredRiskMethods);
	}

	/** Returns the test with the numbers of methods and risk methods it executes additionally. */
	public static SelectedTest withCoverage(SelectedTest test, int additionallyCoveredMethods,
			int additionallyCoveredRiskMethods) {
		// All fields except the two coverage counts are copied unchanged.
		return new SelectedTest(test.uniformPath, test.partition, test.durationInMs, test.rank,
				test.cumulativeDurationInMs, additionallyCoveredMethods, additionallyCoveredRiskMethods);
	}

	/** Returns the number of methods it executes additionally. */
	public int numberOfAdditionallyCoveredMethods() {
		return additionallyCoveredMethods;
	}

	/** Returns the test's partition and path. */
	public PartitionAndPath toPartitionAndPath() {
		return new PartitionAndPath(partition, uniformPath);
	}
}
