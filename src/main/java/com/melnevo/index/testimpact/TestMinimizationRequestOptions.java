package com.melnevo.index.testimpact;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * The options of a test minimization job: the commit whose coverage counts, the path below which executed methods
 * count and the time budget of the selected tests.
 */
public class TestMinimizationRequestOptions implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The commit whose coverage counts ({@code null}: the head of the default branch). */
	@QueryParam("end")
	@Parameter(description = "The commit whose test coverage counts ([branch:]timestamp, default: now).")
	private UnresolvedCommitDescriptor endCommit;

	/** The path below which executed methods count. */
	@QueryParam("covering-path")
	@DefaultValue("")
	@Parameter(description = "Only methods below this path count.")
	private UniformPath coveringPath = UniformPath.codeRoot();

	/** The time budget of the selection in milliseconds (0: none). */
	@QueryParam("max-exec-time-ms")
	@Parameter(description = "The time budget of the selected tests in milliseconds (0: none).")
	private long maxExecutionTimeMs;

	/** The tests to minimize (set for a test suggestion job; otherwise the job's test list counts). */
	private LinkedHashSet<PartitionAndPath> tests = new LinkedHashSet<>();

	/**
	 * The pattern whose first group names the cluster of a test (tests are minimized within their cluster; a test
	 * whose name it does not match is its own cluster; {@code null}: one cluster).
	 */
	private @Nullable Pattern clusteringPattern;

	/** Constructor for the parameters of a request. */
	public TestMinimizationRequestOptions() {
	}

	/**
	 * Constructor for the minimization of given tests (see {@link #setTests}). The partitions, the flag and the
	 * baseline select tests from the coverage and are not kept, as the tests are given.
	 */
	public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit, Set<String> partitions,
			boolean allPartitions, @Nullable UnresolvedCommitDescriptor baseline, long maxExecutionTimeMs,
			@Nullable Pattern clusteringPattern, UniformPath coveringPath) {
		// tests stays empty here; the given tests are set afterwards with setTests, as the
		// partitions and baseline are dropped.
		this.endCommit = endCommit;
		this.maxExecutionTimeMs = maxExecutionTimeMs;
		this.clusteringPattern = clusteringPattern;
		this.coveringPath = coveringPath;
	}

	/** Returns the tests to minimize, in their given order. */
	public Set<PartitionAndPath> getTests() {
		// This is the set itself, not a copy; changing it changes these options.
		return tests;
	}

	/** Sets the tests to minimize. */
	public void setTests(Set<PartitionAndPath> tests) {
		// Copying into a LinkedHashSet keeps the caller's order and keeps later changes of the
		// caller's set out of these options. A null set throws NullPointerException.
		this.tests = new LinkedHashSet<>(tests);
	}

	/** Returns the pattern naming the clusters of the tests. */
	public @Nullable Pattern getClusteringPattern() {
		return clusteringPattern;
	}

	/** Returns the commit whose coverage counts. */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns the path below which executed methods count. */
	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/** Returns the time budget in milliseconds (0: none). */
	public long getMaxExecutionTimeMs() {
		return maxExecutionTimeMs;
	}
}
