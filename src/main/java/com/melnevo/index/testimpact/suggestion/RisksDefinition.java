package com.melnevo.index.testimpact.suggestion;

import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * What counts as risk for a test suggestion: the methods below the covering path changed since the baseline (only the
 * untested ones if {@code testGapsOnly}), and those changed for the issues the issue query selects; the coverage of
 * the partitions (of the coverage sources) counts.
 */
public class RisksDefinition extends TgaCoverageSourceQueryParameters {

	/** The baseline ({@code null}: no changes since a baseline count). */
	private @Nullable UnresolvedCommitDescriptor baselineCommit;

	/** Whether only the untested changes count. */
	private boolean testGapsOnly;

	/** The path below which methods count. */
	private UniformPath coveringPath = UniformPath.codeRoot();

	/** The issue query ({@code null} or empty: no issues count). */
	private @Nullable String issueQuery;

	/** Returns the baseline. */
	public @Nullable UnresolvedCommitDescriptor getBaselineCommit() {
		// With null, only the methods changed for the issues of the issue query count as risk.
		return baselineCommit;
	}

	/** Returns whether only the untested changes count. */
	public boolean isTestGapsOnly() {
		return testGapsOnly;
	}

	/** Returns the path below which methods count. */
	public UniformPath getCoveringPath() {
		// Defaults to the code root, so all methods count unless the path is narrowed.
		return coveringPath;
	}

	/** Returns whether the coverage of all partitions counts (no partition is named). */
	public boolean useAllPartitions() {
		// The partitions come from the coverage sources, and naming none means all: an empty list
		// gives true.
		return getPartitions().isEmpty();
	}

	/** Returns the issue query. */
	public @Nullable String getIssueQuery() {
		// Both null and empty mean no issues count, so then only the changes since the baseline
		// add risks.
		return issueQuery;
	}
}
