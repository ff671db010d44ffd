/*
 * Declares the REST contract for the portfolio overview. One GET builds overview results for
 * projects within a time range. Four endpoints under manuals/{project}/{entryId} read, add, remove
 * and select manual quality-goal assessments for one portfolio entry of one project. The
 * annotations carry both the HTTP routing and the generated API documentation, and the
 * authorization annotations state what each call demands. The manual-assessment endpoints address
 * an entry by the project id plus the entry UUID, which is the entryId a PortfolioEntryOption
 * carries and each overview result reports.
 */
package com.melnevo.service.portfolio;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.portfolio.QualityGoalManualAssessment;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.UUID;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;

public interface IPortfolioOverviewService {

	@GET
	@Operation(summary = "Get portfolio overview", description = """
			Retrieves the portfolio overview for projects within a specified time range""", tags = {
			"Reporting"
	})
	@RequiresNoPermission(description = "Only projects visible to the user are shown in the overview")
	List<PortfolioOverviewService.ProjectPortfolioResult> getPortfolioOverview(
			@Parameter(description = "Time range including the start and end commits.") @BeanParam TimeIntervalBasedServiceQueryOptions timeRange)
			throws StorageException;

	/**
	 * Differs from add and remove only by the trailing /selected segment. It changes which
	 * assessment is reported as selected, and like the other manual-assessment endpoints it asks
	 * only for VIEW permission on the project.
	 */
	@POST
	@Path("manuals/{project}/{entryId}/selected")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Updates the selected manual assessment", tags = "Project", description = """
			Updates the currently selected manual assessment for a given project's portfolio entry in the portfolio overview.""")
	void updatePortfolioSelectedManualAssessment(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId,
			@Parameter(description = "The selected manual assessment") @RequestBody QualityGoalManualAssessment manualAssessment)
			throws StorageException;

	@GET
	@Path("manuals/{project}/{entryId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns portfolio manual assessments", tags = "Project", description = """
			Returns portfolio quality goal manual assessments for a given project's portfolio entry.""")
	List<QualityGoalManualAssessment> getPortfolioManualAssessments(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId)
			throws StorageException;

	/**
	 * PUT and DELETE share the path of the GET, so the HTTP method alone picks the operation. Both
	 * require a request body naming the assessment.
	 */
	@PUT
	@Path("manuals/{project}/{entryId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Adds new manual assessment", tags = "Project", description = """
			Adds a new manual assessment to the list of manual assessments for a given project's portfolio entry in the portfolio overview.""")
	void addPortfolioManualAssessment(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId,
			@Parameter(description = "The new manual assessment") @RequestBody(required = true) QualityGoalManualAssessment manualAssessment)
			throws StorageException;

	@DELETE
	@Path("manuals/{project}/{entryId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Removes a manual assessment", tags = "Project", description = """
			Removes a manual assessment from the list of assessments that belong to a project's portfolio entry.""")
	void removePortfolioManualAssessment(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId,
			@Parameter(description = "The assessment to be removed") @RequestBody(required = true) QualityGoalManualAssessment manualAssessment)
			throws StorageException;
}
