package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.NotFoundException;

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
		for (String project : coverageSources.getCrossAnnotationProjects()) {
			getPermissions().checkProjectPermission(new PublicProjectId(project), EProjectPermission.VIEW);
		}
	}

	/**
	 * Creates the test gap request of the parameters. Requests for an issue fail with a {@link NotFoundException},
	 * since no issues are known to the project.
	 */
	protected ITgaRequest createTgaRequest(TgaCoverageSourceQueryParameters coverageSources,
			TimeIntervalBasedServiceQueryOptions timeInterval, TgaRequestQueryOptions requestOptions,
			IssueTgaParameters issueParameters, TgaRequestAssessmentQueryOptions assessmentOptions)
			throws StorageException {
		if (issueParameters.getIssueId() != null) {
			throw new NotFoundException("Found no issue for the provided id.");
		}
		return TgaPathRequest.createRequest(coverageSources, timeInterval, requestOptions,
				assessmentOptions.getAssessmentType(), getIndexLayer(), serviceInfo.getPrimaryPublicId());
	}
}
