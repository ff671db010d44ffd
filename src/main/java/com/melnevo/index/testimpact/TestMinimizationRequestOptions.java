package com.melnevo.index.testimpact;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * The options of a test minimization job: the commit whose coverage counts, the path below which executed methods
 * count and the time budget of the selected tests.
 */
public class TestMinimizationRequestOptions implements Serializable {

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
