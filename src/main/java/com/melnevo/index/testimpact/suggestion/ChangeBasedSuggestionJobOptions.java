package com.melnevo.index.testimpact.suggestion;

import java.io.Serializable;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * The options of a change-based test suggestion job: the tests covering the risks (see {@link RisksDefinition}) at
 * the end commit and the test implementations related to them, among the tests the test query selects.
 */
public final class ChangeBasedSuggestionJobOptions implements ITestSuggestionJobOptions, Serializable {

	/**
	 * Stored with Java serialization in TestSuggestionJobOptionsIndex; changing this value makes
	 * stored options unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The end commit. */
	private UnresolvedCommitDescriptor endCommit;

	/** What counts as risk. */
	private RisksDefinition risksDefinition = new RisksDefinition();

	/** The query selecting the tests ({@code null} or empty: all). */
	private @Nullable String testQuery;

	/** Whether only tests with stored testwise coverage count. */
	private boolean onlyWithCoverage;

	@Override
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns what counts as risk. */
	public RisksDefinition getRisksDefinition() {
		// Returns the object itself; changes to it change these options.
		return risksDefinition;
	}

	/** Returns the query selecting the tests. */
	public @Nullable String getTestQuery() {
		return testQuery;
	}

	/** Returns whether only tests with stored testwise coverage count. */
	public boolean isOnlyWithCoverage() {
		return onlyWithCoverage;
	}
}
