/*
 * Lets callers put projects into migration mode toward an external storage backend, stop that
 * mode, and read how far the migration has got. Each trigger endpoint first validates its
 * projects, then picks a target backend, either by name or, for GCS, as a freshly built S3
 * configuration. It then calls migrateProject, which enables migration mode in the global
 * migrations index and schedules a StorageBackendMigrationTrigger only when that index reports
 * success. The progress and listing endpoints scan each project's status index and upload-session
 * index for migration-related entries. The instance-wide report also checks the maintenance
 * project's job queue for a queued or assigned migration trigger.
 */
package com.melnevo.service.external.input.external_storage.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.s3.S3UriParser;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.upload.ExternalStorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Allows starting and inspecting migrations of external uploads.
 */
@Path("api/external-storage/migrate-uploads/")
public class ExternalStorageMigrationService extends ApiBase {

	/** We use this custom external storage name internally for GCS migrations. */
	@VisibleForTesting
	static final String GCS_MIGRATION_EXTERNAL_STORAGE_NAME = "##gcs-external-storage-migration##";

	/**
	 * {@link EProjectPermission}s required to migrate the given projects.
	 */
	private static final EnumSet<EProjectPermission> REQUIRED_PERMISSIONS =
			EnumSet.of(EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS);

	/**
	 * Opened on the first get() and reused afterwards. Only stopMigration and isMigrating read
	 * through it; migrateProject opens the same index again through openGlobalIndex.
	 */
	private final SupplierWithException<ExternalStorageMigrationsIndex, StorageException> migrationsIndex = SupplierWithException
			.memoize(() -> getIndexLayer().openGlobalIndex(ExternalStorageMigrationsIndex.class));

	/**
	 * The annotation demands no permission because validatePermissions checks EDIT and
	 * EXTERNAL_UPLOADS for every listed project inside the method.
	 */
	@POST
	@Path("{target}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = "Triggers a migration of all uploads in the given projects that were stored internally in " +
					"Melnevo to the respective external storage backend for the project. If no project IDs are " +
					"provided, all projects are migrated.",
			tags = "External Storage Backends"
	)
	public void triggerMigrations(
			@PathParam("target") String targetStorageName,
			@RequestBody List<PublicProjectId> projectIds) throws StorageException {
		// A null or empty body widens the call to every primary project, and each of those
		// projects still has to pass the permission check.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}
		// Both checks cover the whole list before the loop, so a permission or revision failure
		// enables nothing. A backend that cannot be found during the loop, however, leaves the
		// projects handled before it already in migration mode.
		validatePermissions(projectIds);
		validateChangeRetrieversRan(projectIds);
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName);
		}
	}

	/**
	 * Guarded only by the global administrative permission; there is no per-project permission
	 * check here.
	 */
	@POST
	@Path("gcs")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Migrate internally stored uploads to Google cloud storage",
			description = "Triggers a migration of all Melnevo projects to the given " +
					"Google cloud storage URI (S3). Only call this endpoint once.",
			tags = "External Storage Backends"
	)
	public void triggerMigrationsToGcs(@RequestBody String gcsUri) throws StorageException {
		List<PublicProjectId> projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		validateChangeRetrieversRan(projectIds);
		// Built once from the URI and shared by every project, so all projects get the same target
		// configuration.
		S3ExternalStorageConfiguration targetStorage = createTargetStorageForGcsMigration(gcsUri);
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorage);
		}
	}

	@POST
	@Path("{target}/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description = "Triggers a migration of all uploads in the given project that were stored internally in " +
					"Melnevo to the respective external storage backend for the project.",
			responses = {
					@ApiResponse(responseCode = "403", description = "If the user does not have the required " +
							"permissions."),
					@ApiResponse(responseCode = "404", description = "If external storage or projects is not found.")
			},
			tags = "External Storage Backends"
	)
	public void triggerMigration(
			@PathParam("project") PublicProjectId projectId,
			@PathParam("target") String targetStorageName) throws StorageException {
		// Permissions come from the annotation, so only the revision check runs here before
		// migrating this single project.
		validateChangeRetrieversRan(Collections.singletonList(projectId));
		migrateProject(projectId, targetStorageName);
	}

	@DELETE
	@Path("{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(
			summary = "Stop continuous migration for a project",
			description = "Removes the project from the migration index, stopping continuous migration. " +
					"This does not cancel any migration trigger that is already queued or running — uploads " +
					"being processed at the time of this call may still complete.",
			responses = @ApiResponse(responseCode = "404", description = "If the project is not currently migrating."),
			tags = "External Storage Backends"
	)
	public void stopMigration(
			@PathParam("project") PublicProjectId projectId) throws StorageException {
		// Uses the index's own isMigrating, so an unknown or idle project gets a 404 instead of a
		// silent no-op.
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		if (!migrationsIndex.get().isMigrating(internalProjectId)) {
			throw new NotFoundException("Migration is not running for project '%s'.".formatted(projectId));
		}
		migrationsIndex.get().stopMigration(internalProjectId);
	}

	@GET
	@Path("progress/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(
			summary = "Get a short progress report of the currently running migration.",
			responses = @ApiResponse(
					responseCode = "404",
					description = "If migration is not running for the given project ID."
			),
			tags = "External Storage Backends"
	)
	public ProjectMigrationProgress getProgress(
			@PathParam("project") PublicProjectId projectId) throws NotFoundException, StorageException {
		// A project without a migration target in the index counts as not migrating.
		if (!isMigrating(projectId)) {
			throw new NotFoundException("Migration is not running for project '%s'.".formatted(projectId));
		}
		// migrated counts statuses with any migration-done step, pending counts migration
		// sessions, and errors counts statuses whose last migration step failed. Each figure
		// reopens and rescans its index separately.
		return new ProjectMigrationProgress(projectId,
				streamMigrationDoneStatuses(projectId).count(),
				streamMigrationSessions(projectId).count(),
				streamMigrationErrors(projectId).count());
	}

	@GET
	@Path("progress")
	@RequiresNoPermission(description = "Only shows projects on which the user has \"Edit Project\"" +
			" and \"Perform External Uploads\" permissions.")
	@Operation(
			summary = "Get short progress reports for all projects currently running migrations.",
			responses = @ApiResponse(
					responseCode = "404",
					description = "If no projects with active migrations were found."
			),
			tags = "External Storage Backends"
	)
	public InstanceMigrationProgress getAllMigrationProgress() throws StorageException {
		// Projects the user lacks EDIT or EXTERNAL_UPLOADS on, or that are not migrating, are
		// dropped rather than causing a 403 or 404. getProgress runs only on the projects that
		// remain.
		List<ProjectMigrationProgress> projectMigrationInfos =
				IStreamWithException.wrap(getPermissions().getVisibleProjects(false, true).stream())
						.withException(StorageException.class)
						.map(ProjectInfo::getPrimaryPublicId)
						.filter(this::userHasRequiredPermissions)
						.filter(this::isMigrating)
						.map(this::getProgress)
						.collect(Collectors.toList());
		// The flag is instance-wide: it is true while any migration trigger is queued or assigned,
		// whichever project it belongs to.
		return new InstanceMigrationProgress(isMigrationTriggerQueuedOrRunning(), projectMigrationInfos);
	}

	@GET
	@Path("pending-sessions/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(
			summary = "Get all pending sessions on the project.",
			tags = "External Storage Backends"
	)
	public List<ExternalAnalysisSessionInfoDto> getPendingSessions(
			@PathParam("project") PublicProjectId projectId,
			@QueryParam("limit") @DefaultValue("100000") int limit) throws StorageException {
		// limit cuts the stream before mapping to DTOs, so only up to limit sessions are
		// converted. A negative limit makes Stream.limit throw IllegalArgumentException.
		return streamMigrationSessions(projectId).limit(limit).map(ExternalAnalysisSessionInfoDto::fromInternalObject).toList();
	}

	@GET
	@Path("migration-errors/{project}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Get errors during migration",
			description = "Lists statuses of migration sessions with errors.",
			responses = @ApiResponse(responseCode = "404", description = "If the project is not found."),
			tags = {"External Storage Backends", "Debugging"}
	)
	public List<ExternalAnalysisStatusInfo> getMigrationErrors(
			@PathParam("project") PublicProjectId project,
			@QueryParam("limit") @DefaultValue("100000") int limit) throws NotFoundException, StorageException {
		// Same limit rule as for pending sessions; the order is whatever the status index returns.
		return streamMigrationErrors(project).limit(limit).toList();
	}

	private Stream<ExternalAnalysisStatusInfo> streamMigrationErrors(
			PublicProjectId project) throws NotFoundException, StorageException {
		// Only reading the statuses happens under the index lock; the error filter then runs on
		// the returned collection after the lock is released.
		return openNonHistorizedIndex(project, ExternalAnalysisStatusIndex.class).computeWithLock(
				lockedAccess -> lockedAccess.getAllDetailedStatuses()).stream().filter(ExternalStorageMigrationService::hasMigrationError);
	}

	/**
	 * Walks the processing steps from the end of the list, so only the last migration step
	 * decides. For example, steps [migration failed, migration succeeded] give false, and a status
	 * with no migration step also gives false.
	 */
	private static boolean hasMigrationError(ExternalAnalysisStatusInfo status) {
		return status.getProcessingSteps().reversed().stream()
				.filter(step -> step.getStatus().isMigrationStep()).findFirst()
				.map(step -> !step.isSuccessful())
				.orElse(false);
	}

	/**
	 * Any migration-done step qualifies, wherever it sits in the list. So a status whose later
	 * migration step failed can be counted as both migrated and erroneous.
	 */
	private Stream<ExternalAnalysisStatusInfo> streamMigrationDoneStatuses(
			PublicProjectId projectId) throws StorageException {
		return openNonHistorizedIndex(projectId, ExternalAnalysisStatusIndex.class).computeWithLock(
				lockedAccess -> lockedAccess.getAllDetailedStatuses()).stream()
				.filter(status -> status.getProcessingSteps().stream()
						.anyMatch(step -> step.getStatus().isMigrationDone()));
	}

	/**
	 * The target is read from the memoized migrations index after resolving the public ID to the
	 * internal one.
	 */
	private boolean isMigrating(PublicProjectId publicProjectId) throws StorageException {
		return migrationsIndex.get().getMigrationTarget(getIndexLayer().resolveToInternalProjectId(publicProjectId)).isPresent();
	}

	/**
	 * Only the second list of the pair from getAllSessionInfos is searched, keeping sessions
	 * flagged as migrations.
	 */
	private Stream<ExternalAnalysisSessionInfo> streamMigrationSessions(PublicProjectId projectId) throws StorageException {
		return openNonHistorizedIndex(projectId, ExternalAnalysisImportSessionIndex.class).getAllSessionInfos().getSecondList().stream()
				.filter(ExternalAnalysisSessionInfo::isMigration);
	}

	/**
	 * Turns a StorageException while opening the index into a 404 naming the project, so callers
	 * see an unknown project as not found.
	 */
	private <T extends IProjectIndex> T openNonHistorizedIndex(
			PublicProjectId projectId,
			Class<T> index) throws NotFoundException {
		try {
			return getIndexLayer().openNonHistorizedProjectIndex(index, projectId);
		} catch (StorageException e) {
			throw new NotFoundException("Project '%s' not found.".formatted(projectId), e);
		}
	}

	/**
	 * Migration triggers are scheduled under the maintenance project, so its progress index is
	 * consulted. A trigger is detected whether it is still waiting in the queue or already
	 * assigned to a worker.
	 */
	private boolean isMigrationTriggerQueuedOrRunning() throws StorageException {
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(
				getIndexLayer(),
				SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		return progressIndex.createJobQueueSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger) ||
				progressIndex.createAssignedJobsSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger);
	}

	@VisibleForTesting
	static boolean isMigrationTrigger(ScheduledJob job) {
		// Compares against the privileged trigger ID of the StorageBackendMigrationTrigger class,
		// so jobs of any other trigger type never match.
		return TriggerId.ofPrivilegedTrigger(StorageBackendMigrationTrigger.class).equals(job.getTriggerId());
	}

	/**
	 * The backend name is resolved within the project's scope. When nothing matches, a
	 * StorageException naming the target is thrown, which stops the calling loop at this project.
	 */
	private void migrateProject(PublicProjectId projectId, String targetStorageName) throws StorageException, NotFoundException {
		IExternalStorageConfiguration externalStorageBackend =
				ExternalStorageLookup.getInstance().<IExternalStorageConfiguration>getStorageBackend(
						getIndexLayer().resolveToInternalProjectId(projectId),
						targetStorageName,
						openGlobalIndex(ExternalStorageBackendIndex.class))
				.orElseThrow(() -> new StorageException("No external storage backend was found for " + targetStorageName));
		migrateProject(projectId, externalStorageBackend);
	}

	private void migrateProject(PublicProjectId projectId, IExternalStorageConfiguration externalStorageBackend)
			throws StorageException {
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The trigger is scheduled only when the migrations index returns true for enabling
		// migration mode; a false result skips scheduling entirely.
		if (openGlobalIndex(ExternalStorageMigrationsIndex.class)
				.enableMigrationModeForProject(internalProjectId, externalStorageBackend)) {
			scheduleMigrationTrigger(internalProjectId, externalStorageBackend);
		}
	}

	private void scheduleMigrationTrigger(
			InternalProjectId internalProjectId, IExternalStorageConfiguration externalStorageBackend) throws StorageException {
		StorageBackendMigrationTrigger.schedule(getIndexLayer(), internalProjectId, externalStorageBackend);
	}

	/**
	 * Each of the two required permissions is checked for each project, and what happens on a
	 * missing permission is left to checkProjectPermission.
	 */
	private void validatePermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			for (EProjectPermission requiredPermission : REQUIRED_PERMISSIONS) {
				permissions.checkProjectPermission(projectId, requiredPermission);
			}
		}
	}

	/**
	 * Validates that revisions have been uploaded for all given projects by verifying that (at least some) revisions
	 * exist. Projects without revision source connectors are skipped.
	 *
	 * @throws BadRequestException if there are no revisions to the given projects.
	 */
	private void validateChangeRetrieversRan(List<PublicProjectId> projectIds) throws StorageException {
		// Offending projects are collected first so that a single BadRequestException lists all of
		// them together.
		Set<PublicProjectId> projectsWithNoKnownRevisions = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			// The && short-circuits, so the project configuration is read only for projects with
			// no known revisions. A project fails only when it also has a revision-source
			// connector.
			if (openNonHistorizedIndex(projectId, RepositoryRevisionIndex.class).hasNoKnownRevisions() &&
					hasRevisionSourceConnectors(projectId)) {
				projectsWithNoKnownRevisions.add(projectId);
			}
		}
		if (!projectsWithNoKnownRevisions.isEmpty()) {
			throw new BadRequestException("No revisions for project(s) " + projectsWithNoKnownRevisions +
					" are known to Melnevo. " +
					"Please try again when all change retrievers have executed successfully.");
		}
	}

	private boolean hasRevisionSourceConnectors(
			PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(openNonHistorizedIndex(projectId, MetaIndex.class));
		// A project without a stored configuration is treated as having no revision-source
		// connectors and passes validation.
		if (projectConfiguration == null) {
			return false;
		}
		return projectConfiguration.getConnectors().stream().anyMatch(ExternalStorageMigrationService::isRevisionSource);
	}

	private static boolean isRevisionSource(ConnectorConfiguration connector) {
		// Repository connectors count, except those that are also artifact store connectors.
		return connector.isRepositoryConnector() && !connector.isArtifactStoreConnector();
	}

	/**
	 * Boolean counterpart of validatePermissions, used as a filter. It is true only if the user
	 * holds both EDIT and EXTERNAL_UPLOADS.
	 */
	private boolean userHasRequiredPermissions(PublicProjectId projectId) throws StorageException {
		ServicePermissions permissions = getPermissions();
		return IStreamWithException.wrap(REQUIRED_PERMISSIONS.stream()).withException(StorageException.class).allMatch(
				projectPermission -> permissions.userHasProjectPermission(projectId, projectPermission)
		);
	}

	/**
	 * The name is the fixed internal constant and the bucket is parsed from the same URI; the
	 * empty string and false are passed unchanged. A malformed URI string makes URI.create throw
	 * IllegalArgumentException.
	 */
	private static S3ExternalStorageConfiguration createTargetStorageForGcsMigration(String gcsUri) {
		return new S3ExternalStorageConfiguration(GCS_MIGRATION_EXTERNAL_STORAGE_NAME, gcsUri,
				S3UriParser.parseUri(URI.create(gcsUri)).bucket(), "", false);
	}

	/**
	 * JSON body for the instance-wide report: the trigger-activity flag plus one entry per visible
	 * migrating project.
	 */
	public record InstanceMigrationProgress(@JsonProperty boolean collectingOldUploads,
											@JsonProperty List<ProjectMigrationProgress> projectMigrationProgress) {
	}

	/**
	 * Counts computed by getProgress; they are independent scans and need not add up to a total.
	 */
	public record ProjectMigrationProgress(@JsonProperty PublicProjectId projectId,
										   @JsonProperty long migrated,
										   @JsonProperty long pending,
										   @JsonProperty long errors) {
	}

	/**
	 * JSON view of an upload session in which absent optional values appear as null fields.
	 */
	public record ExternalAnalysisSessionInfoDto(@JsonProperty String sessionId,
												 @JsonProperty CommitDescriptor commit,
												 @JsonProperty String username, @JsonProperty String message,
												 @JsonProperty String partition, @JsonProperty boolean open,
												 @JsonProperty long uploadTimestamp, @JsonProperty @Nullable String revision,
												 @JsonProperty @Nullable String repository,
												 @JsonProperty ExternalStorageService.@Nullable ExternalStorageBackendData targetStorage,
												 @JsonProperty boolean isMigration) {

		/**
		 * Unwraps revision, repository and target storage Optionals to null, converting the target
		 * storage through ExternalStorageBackendData.fromInternalObject.
		 */
		public static ExternalAnalysisSessionInfoDto fromInternalObject(ExternalAnalysisSessionInfo session) {
			return new ExternalAnalysisSessionInfoDto(
					session.getSessionId(),
					session.getCommit(),
					session.getUsername(),
					session.getMessage(),
					session.getPartition(),
					session.isOpen(),
					session.getUploadTimestamp(),
					session.getRevision().orElse(null),
					session.getRepository().orElse(null),
					session.getTargetStorage().map(ExternalStorageService.ExternalStorageBackendData::fromInternalObject).orElse(null),
					session.isMigration()
			);
		}
	}
}
