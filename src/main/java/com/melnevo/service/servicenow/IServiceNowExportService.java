/*
 * Declares a two-step export protocol. requestExport prepares an export and answers with the
 * project id, an export id and the number of parts. getVulnerabilities is then called repeatedly
 * with that export id, and each call hands out one part. Both endpoints require VIEW permission on
 * the project. VulnerabilityItemsResponse unwraps ServiceNowExportInfo, so "projectInfo" and
 * "results" appear at top level next to "remaining". A caller can therefore keep requesting until
 * "remaining" reaches zero.
 */
package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;

/** API initially preparing a ServiceNow export. */
public interface IServiceNowExportService {

	/** Request a ServiceNow export. Call the '{exportId}' endpoints for the retrieval of the export data. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Request export of findings and violations for ServiceNow import", tags = "Miscellaneous", description = "Initiates an export of security-relevant findings and composition violations. The export is split into multiple parts to comply with ServiceNow's payload size limits. Returns an export ID and the number of parts the export is split into.")
	VulnerabilitiesExportRequestResponse requestExport() throws StorageException;

	/**
	 * The export id in the path is the one returned by requestExport. Each call consumes one part,
	 * and "remaining" counts the parts still to fetch after this one.
	 */
	@GET
	@Path("{exportId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get one part of the exported findings and violations", tags = "Miscellaneous", description = "Retrieves the next batch of vulnerability items for the specified export ID. Each response contains a subset of the total vulnerabilities and will not exceed 10 MiB in size. The response includes a 'remaining' field indicating how many more parts are available. Once retrieved, each part is cannot be accessed again. The response data formatted to be directly imported into ServiceNow's Application Vulnerability Response (AVR) feature.")
	VulnerabilityItemsResponse getVulnerabilities(@PathParam("exportId") String exportId)
			throws StorageException;

	/** Header returned by #requestExport */
	record VulnerabilitiesExportRequestResponse(@JsonProperty("projectId") PublicProjectId projectId,
												@JsonProperty("exportId") String exportId,
												@JsonProperty("numberOfParts") int numberOfParts) {

	}

	/** Body returned in the subsequent calls to #getVulnerabilities */
	record VulnerabilityItemsResponse(@JsonUnwrapped ServiceNowExportInfo vulnerabilitiesInfo,
									  @JsonProperty("remaining") int remaining) {

	}

}
