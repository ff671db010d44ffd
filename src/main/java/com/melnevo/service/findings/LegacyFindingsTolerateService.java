/*
 * Deprecated PUT endpoint that flags or unflags the request body's findings as tolerated. It works
 * by calling the inherited blacklisting operation with the type fixed to `TOLERATION`. Apart from
 * that fixed type, the parameters match the general flagging endpoint.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Legacy service to mark findings as tolerated.
 */
@Path("api/projects/{project}/findings/tolerated")
public class LegacyFindingsTolerateService extends FindingsBlacklistServiceBase {

	/**
	 * @summary Mark/unmark tolerated findings.
	 * @description Marks/unmarks the given findings as tolerated.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0, deprecatedSince = EMelnevoVersion.VERSION_8_5_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Mark/unmark tolerated findings.", description = "Marks/unmarks the given findings as tolerated.", responses = {
			@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to tolerated findings.")
	}, tags = {
			"Findings"
	})
	public void markFindingsTolerated(@Parameter(description = "This parameter can be used to pass a "
			+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Request operation to perform (e.g. add or remove flagging information).", required = true) @QueryParam("operation") EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException {

		// Passing `TOLERATION` explicitly means an unflag here never receives a null type, unlike
		// the general endpoint.
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody, EFindingBlacklistType.TOLERATION);
	}

}
