package com.melnevo.index.testimpact;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** The options of a test impact request: the changes between the baseline and the end commit, and the partitions. */
public class TiaRequestOptions {

	/** The baseline commit ({@code null}: the start of the history). */
	@QueryParam("baseline")
	@Parameter(description = "The baseline commit of the changes ([branch:]timestamp).")
	private UnresolvedCommitDescriptor baseline;

	/** The end commit ({@code null}: the head of the default branch). */
	@QueryParam("end")
	@Parameter(description = "The end commit of the changes ([branch:]timestamp, default: now).")
	private UnresolvedCommitDescriptor end;

	/** The partitions whose tests count. */
	@BeanParam
	private TiaPartitionsQueryParams partitionInfo = new TiaPartitionsQueryParams();

	/** Constructor for the parameters of a request. */
	public TiaRequestOptions() {
	}

	/**
	 * Constructor for the changes between the commits in the partitions. The ordering strategy, the flag, the test
	 * filter, the limit and the covering path are not kept: the impacted tests are computed without them.
	 */
	public TiaRequestOptions(UnresolvedCommitDescriptor baseline, UnresolvedCommitDescriptor end,
			TiaPartitionsQueryParams partitionInfo, ETestPrioritizationStrategy strategy, boolean includeFailed,
			TiaTestFilterQueryParams filter, long limit, UniformPath coveringPath) {
		// Only the commits and the partitions are kept. partitionInfo is held by reference, so
		// later changes to the given object show here.
		this.baseline = baseline;
		this.end = end;
		this.partitionInfo = partitionInfo;
	}

	/** Returns the baseline commit. */
	public UnresolvedCommitDescriptor getBaseline() {
		return baseline;
	}

	/** Returns the end commit. */
	public UnresolvedCommitDescriptor getEnd() {
		return end;
	}

	/** Returns the partitions whose tests count. */
	public TiaPartitionsQueryParams getPartitionInfo() {
		// Request parameters get the default instance, which counts all partitions because
		// allPartitions defaults to true.
		return partitionInfo;
	}
}
