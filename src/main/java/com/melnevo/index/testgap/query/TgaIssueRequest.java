package com.melnevo.index.testgap.query;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.wia.MelnevoIssueId;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * A test gap request for the changes of an issue: the methods changed from just before its first commit up to its
 * last commit (at most up to the end timestamp), on the branch of the issue parameters.
 */
public class TgaIssueRequest {

	/** The request over the issue's interval. */
	private final TgaPathRequest pathRequest;

	private TgaIssueRequest(TgaPathRequest pathRequest) {
		this.pathRequest = pathRequest;
	}

	/** Creates the request; the issue must have commits in the cache. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, TgaCoverageSourceQueryParameters coverageSources,
			IssueTgaParameters issueParameters, ETgaAssessmentType assessmentType, long endTimestamp,
			PublicProjectId projectId, IndexLayer indexLayer, RepositoryCommitIssueMappingIndexCache cache)
			throws StorageException {
		FirstLastCommit commits = cache.getValue(issueId);
		String branch = issueParameters.getBranchName();
		TimeIntervalBasedServiceQueryOptions interval = new TimeIntervalBasedServiceQueryOptions(
				new UnresolvedCommitDescriptor(branch, Math.min(commits.lastCommit.getTimestamp(), endTimestamp)),
				new UnresolvedCommitDescriptor(branch, commits.firstCommit.getTimestamp() - 1));
		return new TgaIssueRequest(TgaPathRequest.createRequest(coverageSources, interval,
				new TgaRequestQueryOptions(), assessmentType, indexLayer, projectId));
	}

	/** Fetches and assesses the methods that the filter keeps. */
	public AssessedTgaData fetchAndAssessData(MethodInfoFilter filter) throws StorageException {
		return pathRequest.fetchAndAssessData(filter);
	}
}
