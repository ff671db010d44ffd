/*
 * Declares a GET endpoint returning the public IDs of projects whose ServiceNow vulnerability
 * export is enabled. It carries no permission check; the implementation limits the answer to
 * projects visible to the caller.
 */
package com.melnevo.service.servicenow;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import java.util.List;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;

/** API listing the projects for which the ServiceNow export is enabled. */
public interface IServiceNowExportInfoService {

	@GET
	@RequiresNoPermission(description = "Only information for projects visible to the user are returned.")
	@Operation(summary = "Get projects subject to ServiceNow export ", tags = "Miscellaneous", description = "Returns the IDs of the project for which the export to ServiceNow's Application Vulnerability Response (AVR) feature is currently enabled.")
	List<PublicProjectId> getProjectsWithServiceNowExportEnabled() throws StorageException;

}
