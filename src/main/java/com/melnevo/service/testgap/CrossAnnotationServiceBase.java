package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Base of the test gap services, whose coverage may come from further projects (cross annotation) that the user must
 * be allowed to view.
 */
public abstract class CrossAnnotationServiceBase extends ApiBase {

	/** Checks that the user may view each further project whose coverage is requested. */
	protected void checkCrossAnnotationPermissions(TgaCoverageSourceQueryParameters coverageSources)
			throws StorageException {
		// Each listed project is checked by its public id. An empty list checks nothing.
		for (String project : coverageSources.getCrossAnnotationProjects()) {
			getPermissions().checkProjectPermission(new PublicProjectId(project), EProjectPermission.VIEW);
		}
	}

	/**
	 * Creates the test gap request of the parameters: for an issue, that of its changes up to the end of the time
	 * interval ({@link TgaIssueRequest}); a malformed issue id fails with a {@link BadRequestException}, an issue that
	 * is unknown or has no linked commit with a {@link NotFoundException}.
	 */
	protected ITgaRequest createTgaRequest(TgaCoverageSourceQueryParameters coverageSources,
			TimeIntervalBasedServiceQueryOptions timeInterval, TgaRequestQueryOptions requestOptions,
			IssueTgaParameters issueParameters, TgaRequestAssessmentQueryOptions assessmentOptions)
			throws StorageException {
		// An issue id takes precedence. The path request below is built only when no issue id is
		// given.
		if (issueParameters.getIssueId() != null) {
			MelnevoIssueId issueId;
			try {
				// A malformed id surfaces as a client error carrying the parse message, not as a
				// server error.
				issueId = MelnevoIssueId.fromInternalId(issueParameters.getIssueId());
			} catch (IllegalArgumentException e) {
				throw new BadRequestException(e.getMessage(), e);
			}
			// The cache is loaded here for this single issue and then handed to the request, so
			// the mapping is not loaded a second time.
			RepositoryCommitIssueMappingIndexCache cache = TgaRequestUtils
					.createAndPreloadIssueMappingCache(List.of(issueId), getProjectStorageSystem());
			// No value in the cache means the id has no commit mapping. This is reported as not
			// found before any request is built.
			if (cache.getValue(issueId) == null) {
				throw new NotFoundException("Found no issue for the provided id.");
			}
			// The end of the time interval is resolved to a commit, and its timestamp bounds which
			// of the issue's changes are considered.
			return TgaIssueRequest.createRequest(issueId, coverageSources, issueParameters,
					assessmentOptions.getAssessmentType(), timeInterval.resolveEndCommit(this::getProjectStorageSystem)
							.getTimestamp(), serviceInfo.getPrimaryPublicId(), getIndexLayer(), cache);
		}
		return TgaPathRequest.createRequest(coverageSources, timeInterval, requestOptions,
				assessmentOptions.getAssessmentType(), getIndexLayer(), serviceInfo.getPrimaryPublicId());
	}
}
