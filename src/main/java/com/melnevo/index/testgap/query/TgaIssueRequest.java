package com.melnevo.index.testgap.query;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A test gap request for the changes of an issue: the methods that the issue's commits changed
 * ({@link MethodIssueIndex}), assessed from just before its first commit up to the end timestamp (so that tests
 * executed after the issue's last commit count), on the branch of the issue parameters.
 */
public class TgaIssueRequest implements ITgaRequest {

	/** The request over the issue's interval. */
	private final TgaPathRequest pathRequest;

	/** The locations of the methods that the issue's commits changed, at the end commit. */
	private final Set<MethodLocation> issueMethods;

	private TgaIssueRequest(TgaPathRequest pathRequest, Set<MethodLocation> issueMethods) {
		this.pathRequest = pathRequest;
		this.issueMethods = issueMethods;
	}

	/** Creates the request; the issue must have commits in the cache. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, TgaCoverageSourceQueryParameters coverageSources,
			IssueTgaParameters issueParameters, ETgaAssessmentType assessmentType, long endTimestamp,
			PublicProjectId projectId, IndexLayer indexLayer, RepositoryCommitIssueMappingIndexCache cache)
			throws StorageException {
		// The issue must be in the cache; its first commit sets the baseline.
		FirstLastCommit commits = cache.getValue(issueId);
		String branch = issueParameters.getBranchName();
		// End first, baseline second. The baseline is one before the first commit, because changes
		// must lie strictly after it: a first commit at 1000 gives a baseline of 999, so that
		// commit's changes count.
		TimeIntervalBasedServiceQueryOptions interval = new TimeIntervalBasedServiceQueryOptions(
				new UnresolvedCommitDescriptor(branch, endTimestamp),
				new UnresolvedCommitDescriptor(branch, commits.firstCommit.getTimestamp() - 1));
		TgaPathRequest pathRequest = TgaPathRequest.createRequest(coverageSources, interval,
				new TgaRequestQueryOptions(), assessmentType, indexLayer, projectId);
		// The issue's methods are read at the same resolved end commit as the path request, so
		// their locations compare equal to those it returns; a single issue is asked for, hence
		// the first map.
		return new TgaIssueRequest(pathRequest, indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(MethodIssueIndex.class, HistoryAccessOption.readCommit(pathRequest.getIndexAccessCommit()))
				.getMappingsForIssueIds(List.of(issueId)).getFirst().keySet());
	}

	/** Fetches and assesses the issue's methods that the filter keeps. */
	public AssessedTgaData fetchAndAssessData(MethodInfoFilter filter) throws StorageException {
		// Only methods whose exact location, path and region, the issue's commits changed are
		// kept.
		return new AssessedTgaData(pathRequest.fetchAndAssessData(filter).getMethods().stream()
				.filter(method -> issueMethods.contains(method.getLocation())).toList());
	}

	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		// Test code is assessed unless a filter says otherwise.
		return fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS);
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return pathRequest.getIndexAccessCommit();
	}

	@Override
	public ETgaAssessmentType getTgaAssessmentType() {
		return pathRequest.getTgaAssessmentType();
	}
}
