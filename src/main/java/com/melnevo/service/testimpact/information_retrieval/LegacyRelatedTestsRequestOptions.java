package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The options of the related-test search of the earlier API versions, whose baseline is a plain timestamp on the
 * branch of the end commit.
 */
public class LegacyRelatedTestsRequestOptions extends RelatedTestsRequestOptionsBase {

	/** The baseline timestamp in milliseconds, on the branch of the end commit. */
	@QueryParam("baseline")
	@Parameter(description = "The baseline timestamp (milliseconds) on the branch of the end commit.")
	public Long baseline;

	/** The issue whose changed methods form the delta. */
	@QueryParam("issue-id")
	@Parameter(description = "The issue whose changed methods form the delta.")
	public String issueId;

	/** Whether the end commit must be processed (else 412). */
	@QueryParam("ensure-processed")
	@Parameter(description = "Whether to answer 412 if the end commit has not been processed yet.")
	public boolean ensureProcessed;

	/** Returns the end commit. */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns the options of the current API, the baseline placed on the resolved branch of the end commit. */
	public RelatedTestsRequestOptions toRelatedTestsRequestOptions(CommitResolvingStorageSystem storageSystem)
			throws StorageException {
		// Every base and shared field is copied one by one. A field added to either options class
		// must be added here, or legacy requests drop it.
		RelatedTestsRequestOptions options = new RelatedTestsRequestOptions();
		options.endCommit = endCommit;
		options.query = query;
		options.limit = limit;
		options.scoringOperator = scoringOperator;
		options.provideTopContributingTerms = provideTopContributingTerms;
		options.issueId = issueId;
		options.ensureProcessed = ensureProcessed;
		// The bare timestamp is placed on the branch that the end commit resolves to. Without a
		// baseline, the field stays null and the end commit is not resolved.
		if (baseline != null) {
			CommitDescriptor end = UnresolvedCommitDescriptorUtils.resolve(endCommit, () -> storageSystem);
			options.baselineCommit = new UnresolvedCommitDescriptor(end.getBranchName(), baseline);
		}
		return options;
	}
}
