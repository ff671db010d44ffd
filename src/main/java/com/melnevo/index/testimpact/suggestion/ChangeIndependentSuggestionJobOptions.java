package com.melnevo.index.testimpact.suggestion;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.index.PartitionAndPath;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The options of a change-independent test suggestion job: the job's listed tests are minimized by the methods below
 * the covering path that they execute at the end commit.
 */
public non-sealed class ChangeIndependentSuggestionJobOptions implements ITestSuggestionJobOptions, Serializable {

	// non-sealed lets EmbeddingClusteringSuggestionJobOptions extend this class although
	// ITestSuggestionJobOptions is sealed. Changing this value makes stored options unreadable,
	// those of the subclass too.
	private static final long serialVersionUID = 1;

	/** The end commit. */
	@QueryParam("end")
	@Parameter(description = "The commit whose test coverage counts ([branch:]timestamp, default: now).")
	private UnresolvedCommitDescriptor endCommit;

	/** The path below which executed methods count. */
	@QueryParam("covering-path")
	@DefaultValue("")
	@Parameter(description = "Only methods below this path count.")
	private UniformPath coveringPath = UniformPath.codeRoot();

	/** The tests to minimize (set by the trigger from the job's test list). */
	private Set<PartitionAndPath> tests = new HashSet<>();

	@Override
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns the path below which executed methods count. */
	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/** Returns the tests to minimize. */
	public Set<PartitionAndPath> getTests() {
		// This is the set itself; changes to it change these options.
		return tests;
	}

	/** Sets the tests to minimize. */
	public void setTests(Set<PartitionAndPath> tests) {
		// Copying into a HashSet keeps out later changes of the caller's set but drops its order.
		this.tests = new HashSet<>(tests);
	}
}
