/*
 * Exposes endpoints under api/external-storage/migrate-uploads that start migrating a project's
 * internally stored uploads to a named external storage backend and report how far that migration
 * has got. The two trigger endpoints first check the EDIT and EXTERNAL_UPLOADS permissions for
 * each project. They then look up the backend for each project and record the project as migrating
 * in the global migrations index. A maintenance job carrying the project and backend is scheduled
 * only when that record is newly written. The progress endpoints read the project's external
 * analysis status index. Among the uploads that have a storage migration step, they count how many
 * also have a STORED step.
 */
package com.melnevo.service.external.input.external_storage.migration;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Service for migrating previously uploaded reports to the external storage backend.
 */
@NullMarked
@Path("api/external-storage/migrate-uploads/")
public class ExternalStorageMigrationService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both permissions are needed per project: the trigger and single-project progress endpoints
	 * check them through throwIfMissingPermissions, while the all-projects progress endpoint only
	 * uses them to filter projects out.
	 */
	private static final EnumSet<EProjectPermission> REQUIRED_PERMISSIONS = EnumSet
			.of(EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS);

	/** Triggers a migration for all given projects. */
	@POST
	@Path("{target}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = "Triggers a migration of all uploads in the given projects that were stored internally in Melnevo to the respective external storage backend for the project. If no project IDs are provided, all projects are migrated.",
			tags = { "External Storage Backends" }
	)
	public void triggerMigrations(@PathParam("target") String targetStorageName,
								  @RequestBody List<PublicProjectId> projectIds) throws StorageException {
		// A null or empty body widens the request to every primary public project ID, so the
		// permission checks below then cover all of those projects.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}

		// All permission checks run before the loop, so no project is migrated until every ID has
		// passed them.
		throwIfMissingPermissions(projectIds);

		// Projects are handled one by one, so a NotFoundException or BadRequestException for one
		// project leaves earlier projects already triggered and later ones untouched.
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName);
		}
	}

	/** Triggers a migration for the given project. */
	@POST
	@Path("{target}/{projectId}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project ID.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = "Triggers a migration of all uploads in the given project that were stored internally in Melnevo to the respective external storage backend for the project.",
			responses = @ApiResponse(responseCode = "404", description = "If no external storage is found for the given name."),
			tags = { "External Storage Backends" }
	)
	public void triggerMigration(@PathParam("projectId") PublicProjectId projectId,
								 @PathParam("target") String targetStorageName) throws StorageException {
		throwIfMissingPermissions(List.of(projectId));
		migrateProject(projectId, targetStorageName);
	}

	/**
	 * Builds "stored/migrated (percent%)" for one project, where migrated counts uploads with a
	 * storage migration step and stored counts those among them that also have a STORED step.
	 */
	@GET
	@Path("progress/{project}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project ID.")
	@Operation(
			summary = "Get a short progress report of the currently running migration.",
			tags = { "External Storage Backends" }
	)
	public String getProgress(@PathParam("project") PublicProjectId projectId) throws StorageException {
		throwIfMissingPermissions(Collections.singletonList(projectId));
		List<ExternalAnalysisStatusInfo> allStatuses = getAllMigratedStatuses(getIndexLayer(), projectId);

		// This early return avoids dividing by zero when no upload of the project has a storage
		// migration step.
		if (allStatuses.isEmpty()) {
			return "0/0 (0%)";
		}

		List<ExternalAnalysisStatusInfo> storedStatuses = filterStoredStatuses(allStatuses);

		// Integer division truncates the percentage: 3 stored out of 8 migrated gives 300 / 8 =
		// 37, so the result is "3/8 (37%)". Because stored is a subset of migrated, the value
		// never exceeds 100.
		return "%s/%s (%s%%)".formatted(storedStatuses.size(), allStatuses.size(),
				(storedStatuses.size() * 100) / allStatuses.size());
	}

	/**
	 * Unlike the single-project endpoint, this one skips projects where the user lacks either
	 * permission instead of failing. It returns one "projectId: stored/migrated (percent%)" line
	 * per remaining project, joined by newlines, or an empty string if none remain.
	 */
	@GET
	@Path("progress")
	@RequiresNoPermission(description = "Only shows projects on which the user has \"Edit Project\" and \"Perform External Uploads\" permissions.")
	@Operation(
			summary = "Get short progress reports for all projects currently running migrations.",
			tags = { "External Storage Backends" }
	)
	public String getAllMigrationProgress() throws StorageException {
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects(false, true);

		return IStreamWithException.wrap(visibleProjects.stream()).withException(StorageException.class)
				.map(ProjectInfo::getPrimaryPublicId).filter(this::userHasRequiredPermissions)
				.map(this::getProjectProgressInfo)
				.collect(Collectors.joining("\n"));
	}

	/**
	 * getProgress checks the permissions again here, which pass because the caller has already
	 * filtered for them.
	 */
	private String getProjectProgressInfo(PublicProjectId projectId) throws StorageException {
		return "%s: %s".formatted(projectId, getProgress(projectId));
	}

	/**
	 * Returns all statuses for external analysis uploads that were stored on the external storage
	 * (i.e. which have a {@link ExternalAnalysisProcessingStepInfo} {@link ExternalAnalysisProcessingStepInfo#isStorageMigrationStep()}).
	 */
	public static List<ExternalAnalysisStatusInfo> getAllMigratedStatuses(
			IndexLayer indexLayer, PublicProjectId projectId) throws StorageException {
		// The detailed statuses are read under the index lock, and the filtering runs on the
		// returned list after computeWithLock has returned.
		return indexLayer.openProjectIndex(projectId, ExternalAnalysisStatusIndex.class, null)
				.computeWithLock(index -> index.getAllDetailedStatuses()).stream()
				.filter(info -> info.getProcessingSteps().stream()
						.anyMatch(ExternalAnalysisProcessingStepInfo::isStorageMigrationStep)).toList();
	}

	/**
	 * Keeps a status if any of its processing steps is STORED; the result is always a subset of
	 * the input list.
	 */
	private static List<ExternalAnalysisStatusInfo> filterStoredStatuses(
			List<ExternalAnalysisStatusInfo> allStatuses) {
		return allStatuses.stream().filter(status -> status.getProcessingSteps().stream()
				.anyMatch(step -> step.getStatus() == EExternalAnalysisProcessingStatus.STORED)).toList();
	}

	/**
	 * Resolves the named backend for the project from the global backend index, answers with 404
	 * if there is none, and schedules the job only if migration mode was newly enabled.
	 */
	private void migrateProject(PublicProjectId projectId, String targetStorageName)
			throws StorageException, NotFoundException {
		ExternalStorageBackend externalStorageBackend =
				ExternalStorageLookup.getStorageBackend(
						getIndexLayer().resolveToInternalProjectId(projectId), targetStorageName,
						openGlobalIndex(ExternalStorageBackendIndex.class)).orElseThrow(
						() -> new NotFoundException("No external storage backend was found for " + targetStorageName));

		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);

		// When the project already migrates to this same backend, nothing is written and no second
		// job is scheduled, so repeating a trigger request is harmless.
		if (enableMigrationModeForProject(internalProjectId, externalStorageBackend)) {
			scheduleMigrationTrigger(internalProjectId, externalStorageBackend);
		}
	}

	private void scheduleMigrationTrigger(InternalProjectId internalProjectId,
										  ExternalStorageBackend externalStorageBackend) throws StorageException {
		// The job parameter carries the internal project ID and the backend, so the scheduled
		// trigger knows both the project and its target.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.createMaintenanceTriggerWithParameter(StorageBackendMigrationTrigger.class,
						new StorageBackendMigrationTrigger.JobParameter(internalProjectId, externalStorageBackend),
						"Upload migration scheduled by user service call."));
	}

	/**
	 * Being synchronized keeps calls on the same instance from interleaving between the read of
	 * the existing target and setMigrating.
	 */
	private synchronized boolean enableMigrationModeForProject(InternalProjectId internalProjectId,
															   ExternalStorageBackend externalStorageBackend)
			throws StorageException {
		ExternalStorageMigrationsIndex externalStorageMigrationsIndex = openGlobalIndex(
				ExternalStorageMigrationsIndex.class);

		Optional<String> existingTarget = externalStorageMigrationsIndex.getMigrationTarget(internalProjectId);

		if (existingTarget.isPresent()) {
			// Targets are compared only by backend name.
			if (existingTarget.get().equals(externalStorageBackend.externalStorageBackendName())) {
				LOGGER.info("Migration is already enabled. Nothing to do.");
				return false;
			} else {
				// A project can have only one migration target at a time, so asking for a second
				// backend while one is recorded is rejected with 400 and the existing target's
				// name.
				throw new BadRequestException(
						"Migration is already enabled for external storage '%s'. A project can only migrate to one external storage at a time.".formatted(existingTarget.get()));
			}
		}

		// Recording the target is what makes later calls for this project take one of the branches
		// above.
		externalStorageMigrationsIndex.setMigrating(internalProjectId, externalStorageBackend);

		return true;
	}

	/**
	 * Checks every required permission for every ID, with no catch, so anything a check throws
	 * ends the request.
	 */
	private void throwIfMissingPermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			for (EProjectPermission requiredPermission : REQUIRED_PERMISSIONS) {
				permissions.checkProjectPermission(projectId, requiredPermission);
			}
		}
	}

	private boolean userHasRequiredPermissions(PublicProjectId projectId) throws StorageException {
		ServicePermissions permissions = getPermissions();
		// Returns a boolean instead of throwing; allMatch stops at the first permission the user
		// lacks.
		return IStreamWithException.wrap(REQUIRED_PERMISSIONS.stream()).withException(StorageException.class)
				.allMatch(requiredPermission -> permissions.userHasProjectPermission(projectId, requiredPermission));
	}

}
