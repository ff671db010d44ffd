package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import org.conqat.engine.persistence.store.StorageException;

/** REST contract for ranking tests by textual similarity to a requirement's text. */
public interface IRequirementRelatedTestSearchService {

	/** Ranks the tests by the words of the requirement text (the request body) as the code-delta search does. */
	@POST
	@Path("requirement")
	@Consumes(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Get the set of tests that are related to the given requirement text.", tags = "Test Intelligence")
	RelatedTestsResult getRequirementRelatedTests(@BeanParam RelatedTestsRequestOptionsBase relatedTestsRequestOptions,
			String requirementText) throws StorageException;
}
